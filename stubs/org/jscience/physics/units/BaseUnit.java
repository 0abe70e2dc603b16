// Stand-in for the old JScience units API: a unit of the system that no other unit is made from.
package org.jscience.physics.units;

public class BaseUnit<Q> extends Unit<Q> {
	private static final long serialVersionUID = 1L;

	BaseUnit(javax.measure.unit.Unit unit) {
		super(unit);
	}
}
