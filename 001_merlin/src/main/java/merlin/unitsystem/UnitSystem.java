/*
 * Base for named unit systems that map each quantity type code to the unit a system uses for it.
 * Subclass constructors fill a per-instance type-to-unit map through addUnit, and each addUnit
 * call also writes a static unit-to-type map shared by all systems, so getType can classify a unit
 * registered by any loaded system. A later registration of the same unit overwrites the type
 * stored for it.
 */
package merlin.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

public abstract class UnitSystem
{

	public final static int LENGTH = 0;

	public final static int TIME = 1;

	public final static int OCC_DENSITY = 2;

	public final static int INV_OCC_DENSITY = 3;

	public final static int AREA = 4;

	public final static int VELOCITY = 5;

	public final static int SHORT_LENGTH = 6;

	public final static int ANGLE = 7;

	public final static int ACCEL = 8;

	public final static int PERSONS = 9;

	/**
	 * Shared by all instances and keyed by concrete units and, when requested, their system units,
	 * so a unit at another scale can still be classified.
	 */
	private static final Map<Unit, Integer> s_unitTypeMap;

	static
	{ // static initializer block
		s_unitTypeMap = new HashMap<Unit, Integer>();
	}


	private final String d_name;

	private final Map<Integer, Unit> d_typeUnitMap;

	public UnitSystem(String systemName)
	{
		d_name = systemName;
		d_typeUnitMap = new HashMap<Integer, Unit>();
	}

	protected void addUnit(int type, Unit unit, boolean addSystemUnitAsType)
	{
		d_typeUnitMap.put(type, unit);
		s_unitTypeMap.put(unit, type);
		if (addSystemUnitAsType)
		{
			s_unitTypeMap.put(unit.getSystemUnit(), type);
		}
	}

	public String getSystemName()
	{
		return d_name;
	}

	/**
	 * @param unit The unit in question.
	 * @return -1 if not found, otherwise the UnitSystem type (LENGTH, TIME,
	 *         etc)
	 */
	public static int getType(Unit unit)
	{
		// Exact unit first, then its system unit: for example a kilometer, never registered
		// itself, misses the first lookup but its system unit, the meter, maps to LENGTH once SIUS
		// is loaded.
		Integer type = s_unitTypeMap.get(unit);
		if (type == null)
		{
			type = s_unitTypeMap.get(unit.getSystemUnit());
		}
		if (type == null)
		{
			return -1;
		}
		else
		{
			return type;
		}
	}

	public Unit getUnit(int type)
	{
		// Null for a type this system never registered.
		return d_typeUnitMap.get(type);
	}

	public Unit getLength()
	{
		return getUnit(LENGTH);
	}

	public Unit getTime()
	{
		return getUnit(TIME);
	}

	public Unit getOccDensity()
	{
		return getUnit(OCC_DENSITY);
	}

	public Unit getInvOccDensity()
	{
		return getUnit(INV_OCC_DENSITY);
	}

	public Unit getArea()
	{
		return getUnit(AREA);
	}

	public Unit getAngle()
	{
		return getUnit(ANGLE);
	}

	public Unit getAccel()
	{
		return getUnit(ACCEL);
	}

	public Unit getPersons()
	{
		return getUnit(PERSONS);
	}
}
