/*
 * Holds optional minimum and maximum bounds, each inclusive or exclusive, and uses them to test,
 * clamp and describe values. A bound applies only when its check flag is set. The flags and
 * inclusivity are fixed at construction, while the bound values can be replaced through the
 * setters. Subclasses supply getDataType and format, which describeRange uses to build the text
 * that describeError wraps in a translated sentence.
 */
package melvotra.util;

import java.util.Locale;

import melvotra.Intl;

/**
 * Base class for value ranges with optional, inclusive or exclusive, minimum and maximum bounds.
 * Subclasses supply the data type name and value formatting used to describe the range, and may
 * override the clamp methods.
 * 
 * @param <T>
 */
public abstract class AbstractValueRange<T extends Comparable> implements ValueRange<T> {
	
	private T d_min;
	private T d_max;
	private boolean d_minInclusive;
	private boolean d_maxInclusive;
	private boolean d_checkMin = false;
	private boolean d_checkMax = false;
	
	public abstract String getDataType();
	
	public abstract String format(Object value);

	
	protected AbstractValueRange(T min, T max, boolean checkMin, boolean checkMax, boolean minInclusive, boolean maxInclusive) {
		d_min = min;
		d_max = max;
		d_minInclusive = minInclusive;
		d_maxInclusive = maxInclusive;
		d_checkMin = checkMin;
		d_checkMax = checkMax;
	}
	
	public boolean isMinInclusive() {
		return d_minInclusive;
	}
	
	public boolean isMaxInclusive() {
		return d_maxInclusive;
	}
	
	public T getMinValue() {
		return d_min;
	}
	
	public void setMinValue(T min) {
		d_min = min;
	}
	
	public T getMaxValue() {
		return d_max;
	}
	
	public void setMaxValue(T max) {
		d_max = max;
	}
	
	public boolean checksMin() {
		return d_checkMin;
	}
	
	public boolean checksMax() {
		return d_checkMax;
	}
	
	/**
	 * A disabled bound counts as passed, so with neither flag set every value passes. For example,
	 * with min 0 exclusive and max 10 inclusive, 0 fails and 10 passes.
	 */
	public boolean checkValue(T valueObj) {
		boolean minOk = true;
		boolean maxOk = true;

		if (d_checkMin)
			minOk = (d_minInclusive)? valueObj.compareTo(d_min) >= 0 : valueObj.compareTo(d_min) > 0;
		if (d_checkMax)
			maxOk = (d_maxInclusive)? valueObj.compareTo(d_max) <= 0 : valueObj.compareTo(d_max) < 0;

		if (minOk && maxOk)
			return true;
		else
			return false;
	}
	

	/**
	 * Default clamps: the inclusive ones return the bound itself, and the exclusive ones return
	 * null. Subclasses may override them to supply a value inside the range.
	 */
	protected T clampMinIncl(T val) {
		return d_min;
	}
	
	protected T clampMinUnincl(T val) {
		return null;
	}
	
	protected T clampMaxIncl(T val) {
		return d_max;
	}
	
	protected T clampMaxUnincl(T val) {
		return null;
	}
	
	/**
	 * The minimum is tested first, so a value that fails both bounds gets the minimum clamp. An
	 * exclusive bound treats a value equal to it as out of range. For example, with min 0
	 * exclusive, 0 goes to clampMinUnincl and by default yields null.
	 */
	public T clampValue(T value) {
		if (d_checkMin) {
			int comp = value.compareTo(d_min);
			if (d_minInclusive && comp < 0) {
				return clampMinIncl(value);
			}
			else if (!d_minInclusive && comp <= 0) {
				return clampMinUnincl(value);
			}
		}
		if (d_checkMax) {
			int comp = value.compareTo(d_max);
			if (d_maxInclusive && comp > 0) {
				return clampMaxIncl(value);
			}
			else if (!d_maxInclusive && comp >= 0) {
				return clampMaxUnincl(value);
			}
		}
		return value;
	}

	public String describeError(String name) {
		return String.format(Intl.__("%s must be %s"), name, describeRange());
	}
	
	
	public String describeRange() {
		String error;
		String dt = getDataType();

		String valType;
		// Chooses "an" or "a" from the first letter of the type name, checking lowercase vowels
		// only.
		char letter = dt.charAt(0);
		if (letter == 'a' || letter == 'e' || letter == 'i' || letter == 'o' || letter == 'u')
			valType = "an";
		else
			valType = "a";
		
		// For a Japanese default locale the bounds come before the type name, joined by translated
		// pieces. Otherwise, with type name integer and bounds formatted as 0 and 10, the text
		// reads "an integer >= 0 and < 10".
		if (Locale.getDefault().getLanguage().equals("ja")) {
			error = "";
			if (d_checkMin)
				error += format(d_min) + ((d_minInclusive)? Intl.__(">= ") : Intl.__("> "));
			if (d_checkMin && d_checkMax)
				error += Intl.__("and");
			if (d_checkMax)
				error += format(d_max) + ((d_maxInclusive)? Intl.__("<= ") : Intl.__("< ")) ;
			if (d_checkMax || d_checkMin)
				error += Intl.__("connector"); 
			error += dt;
		}
		else {
			error = valType + " " + dt;
			if (d_checkMin)
				error += ((d_minInclusive)? " >= " : " > ") + format(d_min);
			if (d_checkMin && d_checkMax)
				error += " and";
			if (d_checkMax)
				error += ((d_maxInclusive)? " <= " : " < ") + format(d_max);
		}
		
		return error;
	}
}
