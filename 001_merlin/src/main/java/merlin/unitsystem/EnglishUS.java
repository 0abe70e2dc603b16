/*
 * US customary unit system that registers a foot, inch and second based unit for each quantity
 * type defined in UnitSystem, with degrees for angles and a dimensionless "pers" unit for people.
 * One shared instance backs the static unit and newud helpers, which wrap a value with the unit
 * registered for a type.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class EnglishUS extends UnitSystem
{

	/**
	 * Created when the class loads, so loading it also fills UnitSystem's shared unit-to-type map.
	 */
	private static final EnglishUS s_fdsSystem = new EnglishUS();

	public EnglishUS()
	{
 		super(Intl.__("EN"));
 		addUnit(LENGTH, NonSI.FOOT, true);
 		// Added without its system unit, so the meter, which the foot maps to LENGTH, is not
 		// remapped to SHORT_LENGTH in the shared lookup.
 		addUnit(SHORT_LENGTH, NonSI.INCH, false);
 		addUnit(TIME, SI.SECOND, true);
 		addUnit(AREA, NonSI.FOOT.pow(2), true);
 		addUnit(OCC_DENSITY, NonSI.FOOT.pow(2).divide(Unit.ONE.alternate(Intl.__("pers"))), true);
 		addUnit(INV_OCC_DENSITY, Unit.ONE.alternate(Intl.__("pers")).divide(NonSI.FOOT.pow(2)), true);
 		addUnit(VELOCITY, NonSI.FOOT.divide(SI.SECOND), true);
 		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
 		addUnit(ACCEL, NonSI.FOOT.divide(SI.SECOND.pow(2)), true);
 		addUnit(PERSONS, Unit.ONE.alternate(Intl.__("pers")), true);
	}

	public static EnglishUS getInstance()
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
