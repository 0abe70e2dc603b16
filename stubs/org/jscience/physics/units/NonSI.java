// Stand-in for the old JScience units API: the non-SI units this program uses (JScience 4.3 behind).
package org.jscience.physics.units;

public final class NonSI {
	public static final Unit FOOT = Unit.wrap(javax.measure.unit.NonSI.FOOT);
	public static final Unit INCH = Unit.wrap(javax.measure.unit.NonSI.INCH);
	public static final Unit YARD = Unit.wrap(javax.measure.unit.NonSI.YARD);
	public static final Unit DEGREE_ANGLE = Unit.wrap(javax.measure.unit.NonSI.DEGREE_ANGLE);

	private NonSI() {
	}
}
