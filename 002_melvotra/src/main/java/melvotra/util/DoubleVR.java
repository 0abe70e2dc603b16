/*
 * Describes an allowed range of double values, optionally bounded below, above or both, with each
 * bound inclusive or exclusive; instances come only from the static factories because the
 * constructor is private. It also gives the type name shown to users and a display format. For
 * exclusive bounds it clamps an out-of-range value to just inside the bound, using a small offset.
 */
package melvotra.util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import melvotra.Intl;

/** 
 * Represents a range of double-precision floating-point values.
 */
public final class DoubleVR extends AbstractValueRange<Double> implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	//--------------------------------------------------
	//	Class Variables
	//--------------------------------------------------
	
	public static final DoubleVR UNBOUNDED = new DoubleVR(0.0, 0.0, false, false, false, false);
	
	//--------------------------------------------------
	//	Constructors
	//--------------------------------------------------
	
	private DoubleVR(double minValue, double maxValue, boolean checkMin,
			boolean checkMax, boolean minInclusive, boolean maxInclusive) {
		super(minValue, maxValue, checkMin, checkMax, minInclusive, maxInclusive);
	}
	
	//--------------------------------------------------
	//	Factories
	//--------------------------------------------------
	
	public static DoubleVR unbounded() {
		// Returns the one shared instance instead of a new object, so every caller of unbounded()
		// gets the same range.
		return UNBOUNDED;
	}
	
	public static DoubleVR above(double min, boolean inclusive) {
		// Only the min and its inclusiveness are checked here; the 0.0 max is passed with checkMax
		// false.
		return new DoubleVR(min, 0.0, true, false, inclusive, false);
	}
	
	public static DoubleVR below(double max, boolean inclusive) {
		return new DoubleVR(0.0, max, false, true, false, inclusive);
	}
	
	public static DoubleVR between(double min, double max, boolean minInclusive,
			boolean maxInclusive) {
		return new DoubleVR(min, max, true, true, minInclusive, maxInclusive);
	}
	
	//--------------------------------------------------
	//	Miscellaneous methods
	//--------------------------------------------------
	
	public String getDataType() {
		return Intl.__("floating-point number");
	}
	
	public String format(Object value) {
		Double dVal = (Double) value;
		// Whole numbers print as their int value plus ".0", so 3.0 gives "3.0". Values beyond int
		// range fail this test because intValue saturates, and they take the pattern path below.
		if (dVal.intValue() == dVal.doubleValue()) {
			return "" + dVal.intValue() + ".0";
		}
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		// Non-whole values use scientific notation, with the default locale's number symbols.
		df.applyPattern("##0.0####E0##");
		return df.format(value);
	}

	protected Double clampMaxUnincl(Double val) {
		assert getMaxValue() != null;
		// When both bounds are checked and equal, no value lies strictly below the max, so null is
		// returned. Otherwise null and any value under the max pass through unchanged, and a value
		// at or above the max becomes max minus the offset; for example, between(0, 10) maps 12 to
		// 9.99999.
		if (!checksMin() || !checksMax() || !getMinValue().equals(getMaxValue())) {
			if ((val == null) || !(val >= getMaxValue())) {
				return val;
			} else {
				return getMaxValue() - getClampOffset();
			}
		} else {
			return null;
		}
	}

	protected Double clampMinUnincl(Double val) {
		assert getMinValue() != null;
		if (!checksMin() || !checksMax() || !getMinValue().equals(getMaxValue())) {
			if ((val == null) || !(val <= getMinValue())) {
				return val;
			} else {
				return getMinValue() + getClampOffset();
			}
		} else {
			return null;
		}
	}
	
	private double getClampOffset() {
		// With both bounds checked, the offset is a millionth of the range width, so it stays
		// inside narrow ranges. With a single bound it is a fixed 0.01.
		if (checksMin() && checksMax()) {
			double diff = getMaxValue() - getMinValue();
			return diff * 0.000001;
		} else {
			return 0.01;
		}
	}
}
