package melvotra.gui;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

//===========================================================================

/**
 * Field holding a value with a unit, with optional range check. The value is shown in the
 * field's display unit (that of the initial value, or the one set with setUnit, e.g. from the
 * user's unit system) as number and unit, e.g. "1.5 m". Typed text is read in the display unit
 * when it has no unit ("1.5"), or in the unit given ("5 ft"), which must be compatible; the value
 * read is converted to the display unit.
 */
public class guiUnitDoubleField extends guiValueField <UnitDouble>
{
	// Unit the value is shown and read in
	private Unit d_unit;

	/** Field for 0 in the given unit, unchecked */
	public guiUnitDoubleField(Unit unit)
	{
		this(new UnitDouble(0.0, unit));
	}

	public guiUnitDoubleField(double value, Unit unit)
	{
		this(new UnitDouble(value, unit));
	}

	/** Field for the value in the unit, with the range given in that unit */
	public guiUnitDoubleField(double value, DoubleVR range, Unit unit)
	{
		this(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit));
	}

	public guiUnitDoubleField(UnitDouble value)
	{
		this(value, null);
	}

	/** Construct with range and initial value; the value's unit becomes the display unit */
	public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range)
	{
		super();
		// A null value gives a dimensionless display unit.
		d_unit = value != null ? value.getUnit() : Unit.ONE;
		// The display unit is set before init so that format and parse already read it.
		init(value, range);
	}

	/** Returns the display unit */
	public Unit getUnit()
	{
		return d_unit;
	}

	/**
	 * Changes the display unit (e.g. when the user changes unit system): the value is kept and
	 * shown converted to the new unit.
	 */
	public void setUnit(Unit unit)
	{
		if (unit == null || unit.equals(d_unit))
			return;
		// A unit change is not an edit by the user, so the modified flag is saved and restored.
		boolean modified = isModified();
		// The value is taken while d_unit is still the old unit.
		UnitDouble value = getValue();
		d_unit = unit;
		// the text is rebuilt in the new unit; a special value keeps its text
		setValue(value);
		setModified(modified);
	}

	/** Returns the value in the given unit; the value must be set (not an empty field) */
	public double getValue(Unit unit)
	{
		return getValue().getValue(unit);
	}

	/** Sets the value given in the display unit */
	public void setValue(double value)
	{
		setValue(new UnitDouble(value, d_unit));
	}

	/** Return formatted string for field: number and unit in the display unit */
	protected String format(UnitDouble value)
	{
		UnitDouble shown = value;
		// A value of an incompatible unit is shown in its own unit rather than converted.
		if (d_unit != null && !d_unit.equals(value.getUnit()) && UnitDouble.areCompatible(value.getUnit(), d_unit))
			shown = value.convert(d_unit);
		return Global.format(shown);
	}

	/**
	 * Return value of string, converted to the display unit. "1.5" is 1.5 in the display unit;
	 * "5 ft" in a metre field is 1.524 m; an incompatible unit ("5 s" in a length field) or a
	 * non-number is refused.
	 */
	public UnitDouble parse(String text)
			throws ParseException
	{
		UnitDouble value;
		try
		{
			// Text without a unit is read in the display unit.
			value = Global.parseUnitDouble(text, d_unit);
		}
		catch (ParseException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other exception while parsing becomes the field's usual number error.
			throw getDefaultNumParseException();
		}
		if (value == null)
			throw getDefaultNumParseException();
		// The result is always in the display unit, so format shows it without another conversion.
		if (d_unit != null && !d_unit.equals(value.getUnit()))
			value = value.convert(d_unit);
		return value;
	}

	/** Return unchecked range for value */
	protected UnitDoubleVR getUncheckedRange(UnitDouble value)
	{
		return UnitDoubleVR.unbounded();
	}
}
