package melvotra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Allows easy storing/retrieving values from a properties file.
 * Also simplifies individual property defaults.
 * Conversions are done using {@link #s_parsers}
 * 
 */
public class TeciProps extends Properties
{
 /**
  * Keyed by exact boxed class; get looks up the default value's class, so a subclass default finds
  * no parser.
  */
 private static final Map<Class, IParser> s_parsers = new HashMap<>();
 static
 {
	s_parsers.put(Boolean.class, new IParser<Boolean>()
	{
		public Boolean parse(String val)
		{
			return Boolean.valueOf(val);
		}
	});

	s_parsers.put(Integer.class, new IParser<Integer>()
	{
		public Integer parse(String val)
		{
			return Integer.parseInt(val);
		}
	});

	s_parsers.put(Long.class, new IParser<Long>()
	{
		public Long parse(String val)
		{
			return Long.parseLong(val);
		}
	});

	s_parsers.put(Float.class, new IParser<Float>()
	{
		public Float parse(String val)
		{
			return Float.parseFloat(val);
		}
	});

	s_parsers.put(Double.class, new IParser<Double>()
	{
		public Double parse(String val)
		{
			return Double.parseDouble(val);
		}
	});

	s_parsers.put(String.class, new IParser<String>()
	{
		public String parse(String val)
		{
			return val;
		}
	});
 }

 public TeciProps()
 {
	super();
 }

 public TeciProps(Properties parent)
 {
	super(parent);
 }

 /**
  * Retrieves a property and converts it with the parser registered for the default value's class
  * @param prop The property name
  * @param dval The default value if the property is not set, no parser exists or parsing fails
  * @return The property at prop, or the default at dval if prop is not set
  */
 protected <T>T get(String prop, T dval)
 {
	String sval = getProperty(prop);
	if (sval == null)
		return dval;

	// A null dval throws here once the property is set.
	IParser<T> parser = s_parsers.get(dval.getClass());
	if (parser == null)
		return dval;

	try
	{
		// Any parse failure is logged and gives the default, so a bad value never reaches the
		// caller.
		return parser.parse(sval);
	}
	catch (Throwable t)
	{
		t.printStackTrace();
		return dval;
	}
 }

 /**
  * Retrieves a property and converts it with the parser registered for the default value's class
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 protected <T>T get(Prop<T> prop)
 {
	return get(prop.key, prop.defVal);
 }

 /**
  * Retrieves a property and converts it to a boolean via {@link Boolean#valueOf(String)}
  * @param prop The property name
  * @param dval The default value if the property is not set
  * @return The property at prop, or the default at dval if prop is not set
  */
 public boolean getBoolean(String prop, boolean dval)
 {
	// The primitive default is boxed to Boolean, which picks the Boolean parser; the same holds
	// for the other typed getters.
	return get(prop, dval);
 }

 /**
  * Retrieves a property and converts it to a boolean via {@link Boolean#valueOf(String)}
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public boolean getBoolean(Prop<Boolean> prop)
 {
	return get(prop);
 }

 /**
  * Retrieves a property and converts it to an int via {@link Integer#parseInt(String)}
  * @param prop The property name
  * @param dval The default value if the property is not set
  * @return The property at prop, or the default at dval if prop is not set
  */
 public int getInt(String prop, int dval)
 {
	return get(prop, dval);
 }

 /**
  * Retrieves a property and converts it to an int via {@link Integer#parseInt(String)}
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public int getInt(Prop<Integer> prop)
 {
	return get(prop);
 }

 /**
  * Retrieves a property and converts it to a long via {@link Long#parseLong(String)}
  * @param prop The property name
  * @param dval The default value if the property is not set
  * @return The property at prop, or the default at dval if prop is not set
  */
 public long getLong(String prop, long dval)
 {
	return get(prop, dval);
 }

 /**
  * Retrieves a property and converts it to a long via {@link Long#parseLong(String)}
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public long getLong(Prop<Long> prop)
 {
	return get(prop);
 }

 /**
  * Retrieves a property and converts it to a float via {@link Float#parseFloat(String)}
  * @param prop The property name
  * @param dval The default value if the property is not set
  * @return The property at prop, or the default at dval if prop is not set
  */
 public float getFloat(String prop, float dval)
 {
	return get(prop, dval);
 }

 /**
  * Retrieves a property and converts it to a float via {@link Float#parseFloat(String)}
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public float getFloat(Prop<Float> prop)
 {
	return get(prop);
 }

 /**
  * Retrieves a property and converts it to a double via {@link Double#parseDouble(String)}
  * @param prop The property name
  * @param dval The default value if the property is not set
  * @return The property at prop, or the default at dval if prop is not set
  */
 public double getDouble(String prop, double dval)
 {
	return get(prop, dval);
 }

 /**
  * Retrieves a property and converts it to a double via {@link Double#parseDouble(String)}
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public double getDouble(Prop<Double> prop)
 {
	return get(prop);
 }

 /**
  * Retrieves a string property
  * @param prop The property name
  * @param dval The default value if the property is not set
  * @return The property at prop, or the default at dval if prop is not set
  */
 public String getString(String prop, String dval)
 {
	return get(prop, dval);
 }

 /**
  * Retrieves a string property
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public String getString(Prop<String> prop)
 {
	return get(prop);
 }

 public Object getObject(String prop, Object dval)
 {
	// Only defaults of a registered class get converted; anything else returns dval even when the
	// property is set.
	return get(prop, dval);
 }

 /**
  * Retrieves a property and converts it with the parser registered for the default value's class
  * @param prop The property and default
  * @return The property at prop.key, or the default at prop.defVal if prop.key is not set
  */
 public Object getObject(Prop<?> prop)
 {
	return get(prop);
 }

 /**
  * Sets a string property at name to the string representation of val
  * @param prop The property name
  * @param val The value to set.  The toString() method is called on this object to convert it to a string
  * @see #setProperty(String, String)
  */
 public void set(String prop, Object val)
 {
	// A null value passes null to setProperty, which Properties rejects with a
	// NullPointerException.
	setProperty(prop, val == null ? null : val.toString());
 }

 private static interface IParser<T>
 {
	public T parse(String val);
 }

 /**
  * Pairs a key with its typed default so both are declared together.
  */
 public static class Prop<T>
 {
	public final String key;
	public final T defVal;

	public Prop(String key, T defVal)
	{
		this.key = key;
		this.defVal = defVal;
	}
 }
}
