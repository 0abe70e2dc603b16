package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.util.AbstractValueRange;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

/**
 * Value range for values with units; values of any unit compatible with the bounds' are compared
 * through conversion.
 */
public final class UnitDoubleVR extends AbstractValueRange<UnitDouble> implements Serializable {
	
	/**
	 * Must stay unchanged for values serialized earlier to still read back.
	 */
	static final long serialVersionUID = 1L;
	
	/** Unbounded value range, which accepts everything */
	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, false, false, false, false);
	
	//-------------------------------------------------------------------------
	// Constructor and factories
	//-------------------------------------------------------------------------
	
	private UnitDoubleVR(UnitDouble min, UnitDouble max, boolean checkMin, boolean checkMax,
			boolean minInclusive, boolean maxInclusive) {
		super(min, max, checkMin, checkMax, minInclusive, maxInclusive);
	}
	
	/** @return immutable {@link #UNBOUNDED} */
	public static UnitDoubleVR unbounded() {
		return UNBOUNDED;
	}
	
	/** @return the range of values above min. */
	public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
		return new UnitDoubleVR(min, null, true, false, inclusive, false);
	}
	
	/** @return the range of values above min, given in the unit. */
	public static UnitDoubleVR above(double min, Unit unit, boolean inclusive) {
		return above(new UnitDouble(min, unit), inclusive);
	}
	
	/** @return the range of the plain range's bounds, taken in the unit. */
	public static UnitDoubleVR from(DoubleVR vr, Unit unit) {
		// A null range, or one that checks neither bound, gives the shared UNBOUNDED instance
		// instead of a new range.
		if (vr == null || (!vr.checksMin() && !vr.checksMax()))
			return UNBOUNDED;
		// A bound that is not checked is left null. The check flags and inclusiveness are copied
		// from vr as they are.
		return new UnitDoubleVR(vr.checksMin() ? new UnitDouble(vr.getMinValue(), unit) : null,
			vr.checksMax() ? new UnitDouble(vr.getMaxValue(), unit) : null,
			vr.checksMin(), vr.checksMax(), vr.isMinInclusive(), vr.isMaxInclusive());
	}
	
	//-------------------------------------------------------------------------
	// Additional methods from AbstractValueRange
	//-------------------------------------------------------------------------
	
	/** Gives the localised name "value" */
	public String getDataType() {
		return Intl.__("value");
	}
	
	/** @return the value and its unit, e.g. "0.0 m". */
	public String format(Object value) {
		return Global.format((UnitDouble) value);
	}
	
	/** Clamps an inclusive minimum to the bound, expressed in the value's unit. */
	protected UnitDouble clampMinIncl(UnitDouble val) {
		// The bound is converted to the value's unit, so the clamped result keeps the unit the
		// caller used.
		return getMinValue().convert(val.getUnit());
	}
	
	/** Clamps an inclusive maximum to the bound, expressed in the value's unit. */
	protected UnitDouble clampMaxIncl(UnitDouble val) {
		return getMaxValue().convert(val.getUnit());
	}
	
	/**
	 * Values at or below an exclusive minimum move just above it, in the value's unit: by a
	 * millionth of the width of a two-sided range, or by 0.01 (as {@link DoubleVR} does).
	 */
	protected UnitDouble clampMinUnincl(UnitDouble val) {
		Unit u = val.getUnit();
		double min = getMinValue().getValue(u);
		// If both bounds are equal in this unit, the exclusive range holds no value, so null is
		// returned.
		if (checksMax() && min == getMaxValue().getValue(u))
			return null;
		return new UnitDouble(min + getClampOffset(u), u);
	}
	
	/** Values at or above an exclusive maximum move just below it, in the value's unit. */
	protected UnitDouble clampMaxUnincl(UnitDouble val) {
		Unit u = val.getUnit();
		double max = getMaxValue().getValue(u);
		if (checksMin() && max == getMinValue().getValue(u))
			return null;
		return new UnitDouble(max - getClampOffset(u), u);
	}
	
	/**
	 * With bounds 0 m and 10 m, taken in metres, the offset is 0.00001 m. A one-sided range always
	 * steps by 0.01 in whatever unit the value has, so the absolute step size depends on that
	 * unit.
	 */
	private double getClampOffset(Unit u) {
		if (checksMin() && checksMax())
			return (getMaxValue().getValue(u) - getMinValue().getValue(u)) * 0.000001;
		return 0.01;
	}
}
