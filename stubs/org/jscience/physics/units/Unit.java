// Stand-in for the old JScience units API (org.jscience.physics.units), which no registry serves:
// only the members this program calls, each handing the work on to JScience 4.3 (javax.measure.unit).
package org.jscience.physics.units;

import java.io.Serializable;

public class Unit<Q> implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final Unit ONE = new Unit(javax.measure.unit.Unit.ONE);

	final javax.measure.unit.Unit d_unit;

	Unit(javax.measure.unit.Unit unit) {
		d_unit = unit;
	}

	static Unit wrap(javax.measure.unit.Unit unit) {
		return unit instanceof javax.measure.unit.BaseUnit ? new BaseUnit(unit) : new Unit(unit);
	}

	/** Parses a unit from its symbol, as toString() writes it. */
	public static Unit valueOf(CharSequence symbol) {
		return wrap(javax.measure.unit.Unit.valueOf(symbol));
	}

	public Unit pow(int n) {
		return wrap(d_unit.pow(n));
	}

	public Unit divide(Unit that) {
		return wrap(d_unit.divide(that.d_unit));
	}

	/** The product of this unit and that one, e.g. m * m = m². */
	public Unit multiply(Unit that) {
		return wrap(d_unit.times(that.d_unit));
	}

	/** This unit scaled by a factor: multiply(0.3048) of a metre is a foot. */
	public Unit multiply(double factor) {
		return wrap(d_unit.times(factor));
	}

	/** Lets the unit also be parsed under the given name; returns this unit. */
	public Unit alias(String name) {
		javax.measure.unit.UnitFormat.getInstance().alias(d_unit, name);
		return this;
	}

	/** A unit of the same dimension as this one, told apart by its own symbol. */
	public Unit alternate(String symbol) {
		return wrap(d_unit.alternate(symbol));
	}

	public Unit getSystemUnit() {
		return wrap(d_unit.getStandardUnit());
	}

	public Converter getConverterTo(Unit that) {
		return new Converter(d_unit.getConverterTo(that.d_unit));
	}

	public boolean equals(Object o) {
		return o instanceof Unit && d_unit.equals(((Unit)o).d_unit);
	}

	public int hashCode() {
		return d_unit.hashCode();
	}

	public String toString() {
		return d_unit.toString();
	}
}
