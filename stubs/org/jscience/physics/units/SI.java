// Stand-in for the old JScience units API: the SI units and prefixes this program uses (JScience 4.3 behind).
package org.jscience.physics.units;

/**
 * Exposes JScience 4.3 SI units and prefixes, each prefixed result rewrapped through Unit.wrap.
 */
public final class SI {
	public static final BaseUnit METER = new BaseUnit(javax.measure.unit.SI.METER);
	public static final BaseUnit SECOND = new BaseUnit(javax.measure.unit.SI.SECOND);
	public static final Unit RADIAN = Unit.wrap(javax.measure.unit.SI.RADIAN);

	private SI() {
	}

	public static Unit MILLI(Unit unit) {
		return Unit.wrap(javax.measure.unit.SI.MILLI(unit.d_unit));
	}

	public static Unit CENTI(Unit unit) {
		return Unit.wrap(javax.measure.unit.SI.CENTI(unit.d_unit));
	}

	public static Unit DECI(Unit unit) {
		return Unit.wrap(javax.measure.unit.SI.DECI(unit.d_unit));
	}

	public static Unit HECTO(Unit unit) {
		return Unit.wrap(javax.measure.unit.SI.HECTO(unit.d_unit));
	}

	public static Unit KILO(Unit unit) {
		return Unit.wrap(javax.measure.unit.SI.KILO(unit.d_unit));
	}
}
