package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.util.Global;

/**
 * An immutable double value carrying its unit, e.g. 3.5 s or 12 ft. Values of compatible units
 * convert into one another; comparison and arithmetic convert the other value to this value's
 * unit, while equality asks for the same unit and value.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable {
	
	static final long serialVersionUID = 1L;
	
	private final double d_value;
	private final Unit d_unit;
	
	//-------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------
	
	/** A value in the given unit; a null unit stands for a plain number ({@link Unit#ONE}). */
	public UnitDouble(double value, Unit unit) {
		d_value = value;
		// d_unit is never null, which equals, hashCode and the conversions rely on.
		d_unit = unit != null ? unit : Unit.ONE;
	}
	
	//-------------------------------------------------------------------------
	// Factories and conversions
	//-------------------------------------------------------------------------
	
	/**
	 * @return value, given in fromUnit, expressed in toUnit.
	 *         A runtime exception is thrown when the units measure different quantities.
	 */
	public static double convert(double value, Unit fromUnit, Unit toUnit) {
		// Same units return the value unchanged, with no rounding and no converter. A null
		// fromUnit throws unless toUnit is null too.
		if (fromUnit == toUnit || fromUnit.equals(toUnit))
			return value;
		// E.g. 12 ft to metres gives 3.6576.
		return fromUnit.getConverterTo(toUnit).convert(value);
	}
	
	/** @return value, given in fromUnit, as a UnitDouble in toUnit. */
	public static UnitDouble from(double value, Unit fromUnit, Unit toUnit) {
		return new UnitDouble(convert(value, fromUnit, toUnit), toUnit);
	}
	
	/** @return true if the two units measure the same kind of quantity, so convert between them. */
	public static boolean areCompatible(Unit u1, Unit u2) {
		if (u1 == null || u2 == null)
			return false;
		// Compatible when both reduce to one system unit; e.g. ft and m both reduce to m. A null
		// unit is never compatible.
		return u1.equals(u2) || u1.getSystemUnit().equals(u2.getSystemUnit());
	}
	
	/** @return the largest value, in the given unit. */
	public static UnitDouble maxValue(Unit unit) {
		// Finite, so isInfinite is false for it.
		return new UnitDouble(Double.MAX_VALUE, unit);
	}
	
	/** @return the most negative value, in the given unit. */
	public static UnitDouble maxNegValue(Unit unit) {
		// Negated MAX_VALUE; Double.MIN_VALUE is the smallest positive value instead.
		return new UnitDouble(-Double.MAX_VALUE, unit);
	}
	
	//-------------------------------------------------------------------------
	// Accessors
	//-------------------------------------------------------------------------
	
	/** @return the value in its own unit, see {@link #getUnit}. */
	public double getValueNoUnit() {
		return d_value;
	}
	
	/** @return the value converted to the given unit. */
	public double getValue(Unit unit) {
		return convert(d_value, d_unit, unit);
	}
	
	public Unit getUnit() {
		return d_unit;
	}
	
	/** @return this value expressed in the given unit. */
	public UnitDouble convert(Unit unit) {
		// The instance is immutable, so returning it is the same as a copy.
		if (unit.equals(d_unit))
			return this;
		return new UnitDouble(getValue(unit), unit);
	}
	
	/**
	 * @return this value in the given unit: converted when the units are compatible, otherwise the
	 *         same number taken as a value of the given unit.
	 */
	public UnitDouble reinterpret(Unit unit) {
		// Incompatible units keep the number only; e.g. a plain 3 reinterpreted in ft gives 3 ft.
		if (areCompatible(d_unit, unit))
			return convert(unit);
		return new UnitDouble(d_value, unit);
	}
	
	/** @return true if the value is infinite, e.g. an unlimited area per occupant. */
	public boolean isInfinite() {
		return Double.isInfinite(d_value);
	}
	
	//-------------------------------------------------------------------------
	// Arithmetic (results are in this value's unit)
	//-------------------------------------------------------------------------
	
	/** @return this + ud, in this value's unit. */
	public UnitDouble add(UnitDouble ud) {
		// E.g. 1 m add 50 cm gives 1.5 m; the reverse gives 150 cm.
		return new UnitDouble(d_value + ud.getValue(d_unit), d_unit);
	}
	
	/** @return this - ud, in this value's unit. */
	public UnitDouble sub(UnitDouble ud) {
		return new UnitDouble(d_value - ud.getValue(d_unit), d_unit);
	}
	
	/**
	 * @return this * ud, ud expressed in this value's unit; the result keeps this value's unit (the
	 *         units are not multiplied), e.g. a fraction of a range of lengths.
	 */
	public UnitDouble mul(UnitDouble ud) {
		// ud's unit must convert to this one; e.g. 10 m mul 50 cm gives 5 m.
		return new UnitDouble(d_value * ud.getValue(d_unit), d_unit);
	}
	
	/** @return |this - ud|, the distance between the values, in this value's unit. */
	public UnitDouble diff(UnitDouble ud) {
		return new UnitDouble(Math.abs(d_value - ud.getValue(d_unit)), d_unit);
	}
	
	/** @return -this. */
	public UnitDouble negate() {
		return new UnitDouble(-d_value, d_unit);
	}
	
	/** @return |this|; this value itself when it is not negative. */
	public UnitDouble abs() {
		return d_value < 0 ? negate() : this;
	}
	
	//-------------------------------------------------------------------------
	// Comparison
	//-------------------------------------------------------------------------
	
	/**
	 * @return true if the values differ by no more than epsilon, given in this value's unit, the
	 *         other value converted to this value's unit.
	 */
	public boolean epsilonEquals(UnitDouble ud, double epsilon) {
		// Epsilon is in this value's unit, not ud's.
		return Math.abs(d_value - ud.getValue(d_unit)) <= epsilon;
	}
	
	/** Compares the values, the other one converted to this one's unit. */
	public int compareTo(UnitDouble o) {
		// Double.compare puts NaN above every value and -0.0 below 0.0.
		return Double.compare(d_value, o.getValue(d_unit));
	}
	
	/**
	 * Equal if the units and the values are the same; the same quantity in another unit is not
	 * equal (compareTo gives 0 for it), as conversion may round.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof UnitDouble))
			return false;
		UnitDouble ud = (UnitDouble) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, in line with the
		// bits hashCode uses.
		return Double.compare(d_value, ud.d_value) == 0 && d_unit.equals(ud.d_unit);
	}
	
	public int hashCode() {
		long bits = Double.doubleToLongBits(d_value);
		// Built from the same value bits and unit that equals compares.
		return (int) (bits ^ (bits >>> 32)) * 31 + d_unit.hashCode();
	}
	
	/** @return the value and its unit, e.g. "3.5 s", as {@link Global#parseUnitDouble} reads it. */
	public String toString() {
		return Global.format(this);
	}
}
