/*
 * Metric unit system built on meter, centimeter and second, with degrees for angles and a
 * dimensionless "pers" unit for people. One shared instance backs the static unit and newud
 * helpers, which wrap a value with the unit registered for a quantity type.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class SIUS extends UnitSystem
{

	/**
	 * Created when the class loads, so loading it also registers these units in UnitSystem's
	 * shared lookup.
	 */
	private static final SIUS s_fdsSystem = new SIUS();

	public SIUS()
	{
		super(Intl.__("SI"));
		addUnit(LENGTH, SI.METER, true);
		// Added without its system unit so the meter keeps mapping to LENGTH rather than being
		// overwritten with SHORT_LENGTH.
		addUnit(SHORT_LENGTH, SI.CENTI(SI.METER), false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, SI.METER.pow(2), true);
		addUnit(OCC_DENSITY, SI.METER.pow(2).divide(Unit.ONE
				.alternate(Intl.__("pers"))), true);
		addUnit(INV_OCC_DENSITY, Unit.ONE.alternate(Intl.__("pers")).divide(
				SI.METER.pow(2)), true);
		addUnit(VELOCITY, SI.METER.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, SI.METER.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate(Intl.__("pers")), true);
	}

	public static SIUS getInstance()
	{
		return s_fdsSystem;
	}

	public static Unit unit(int unitId)
	{
		return getInstance().getUnit(unitId);
	}

	public static UnitDouble newud(double value, int unitId)
	{
		return new UnitDouble(value, unit(unitId));
	}
}
