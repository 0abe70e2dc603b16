/*
 * Holds the catalogue of occupant-area types. The catalogue is an infinite-area "Empty" default
 * plus a fixed list of per-occupant areas in square inches. Lookups scan the catalogue by name or
 * by area. An area that matches nothing gets a new Custom entry, which is not added to the
 * catalogue. The min and max queries skip the default, so its infinite area never wins.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;

public class OccAreaMgr implements Serializable
{
	static final long serialVersionUID = 1;
	private final OccArea d_defaultOccType;
	/**
	 * The set is identity-based, so two equal OccArea objects built separately would both be kept.
	 */
	private final Collection<OccArea> d_occTypes = new IdentityHashSet<OccArea>();

	public OccAreaMgr()
	{
		Unit u = NonSI.INCH.pow(2);
		// The infinite area marks this type as having no occupants, which is how OccArea.toString
		// prints it as a bare name.
		d_defaultOccType = new OccArea("Empty", new UnitDouble(Double.POSITIVE_INFINITY, u));
		d_occTypes.add(d_defaultOccType);
		
		for(OccArea spec : getNonEmptySpecs())
			d_occTypes.add(spec);
	}
	
	public static Collection<OccArea> getNonEmptySpecs()
	{
		List<OccArea> occTypes = new ArrayList<OccArea>();
		Unit u = NonSI.INCH.pow(2);
		// Areas are in square inches, with 144 per square foot. For example, 1008 is 7 sq ft, 432
		// is 3 sq ft and 14400 is 100 sq ft.
		occTypes.add(new OccArea(Intl.__("Assembly (Concentrated)"), new UnitDouble(1008, u)));
		occTypes.add(new OccArea(Intl.__("Assembly (Standing)"), new UnitDouble(432, u)));
		occTypes.add(new OccArea(Intl.__("Assembly (Unconcentrated)"), new UnitDouble(2160, u)));
		
		occTypes.add(new OccArea(Intl.__("Business (gross)"), new UnitDouble(14400, u)));
		occTypes.add(new OccArea(Intl.__("Courtrooms"), new UnitDouble(5760, u)));
		occTypes.add(new OccArea(Intl.__("Industrial (gross)"), new UnitDouble(14400, u)));
		occTypes.add(new OccArea(Intl.__("Institutional (Inpatient)"), new UnitDouble(34560, u)));
		occTypes.add(new OccArea(Intl.__("Institutional (OutPatient)"), new UnitDouble(14400, u)));
		occTypes.add(new OccArea(Intl.__("Institutional (Sleeping)"), new UnitDouble(17280, u)));
		occTypes.add(new OccArea(Intl.__("Library (Reading Room)"), new UnitDouble(7200, u)));
		occTypes.add(new OccArea(Intl.__("Library (Stacks)"), new UnitDouble(14400, u)));
		occTypes.add(new OccArea(Intl.__("Mercantile (grade)"), new UnitDouble(4320, u)));
		occTypes.add(new OccArea(Intl.__("Mercantile (public/other)"), new UnitDouble(8640, u)));
		occTypes.add(new OccArea(Intl.__("Mercantile (Storage)"), new UnitDouble(43200, u)));
		occTypes.add(new OccArea(Intl.__("Parking Garage"), new UnitDouble(28800, u)));
		occTypes.add(new OccArea(Intl.__("Residential"), new UnitDouble(28800, u)));
		occTypes.add(new OccArea(Intl.__("Restaurant"), new UnitDouble(2160, u)));
		occTypes.add(new OccArea(Intl.__("Mechanical/Storage"), new UnitDouble(43200, u)));
		// Returns a new list on each call, with names passed through Intl.__ at the time of the
		// call.
		return occTypes;
	}

	public OccArea get(String name)
	{
		for(OccArea t : d_occTypes)
			if(t.getName().equals(name))
				return t;
		// Returns null if no type has that name. This includes "Custom", which is never stored.
		return null;
	}
	
	public OccArea get(UnitDouble massDensity)
	{
		// Several types share an area (14400 is used three times), and iteration order of the
		// identity set is not fixed. So which of them is returned for such an area is not fixed
		// either.
		for(OccArea t : d_occTypes)
			if(t.getArea().equals(massDensity))
				return t;
		return new OccArea(massDensity);
	}

	public OccArea getDefault()
	{
		return d_defaultOccType;
	}

	public boolean isDefault(OccArea t)
	{
		// Uses equals rather than identity, so any OccArea named "Empty" with the same infinite
		// area also counts as the default.
		return d_defaultOccType.equals(t);
	}
	public boolean isCustom(OccArea t)
	{
		return t != null && t.getName().equals(OccArea.CUSTOM_NAME);
	}
	
	public Collection<OccArea> getTypes()
	{
		return Collections.unmodifiableCollection(d_occTypes);
	}
	
	/**
	 * Returns the smallest per-occupant area among the non-default types. With the standard list
	 * this is the 432 in² entry. It starts from the largest value of SIUS.unit(2) so that the
	 * first real entry replaces it.
	 */
	public UnitDouble getMinDensity()
	{
		UnitDouble min = UnitDouble.maxValue(SIUS.unit(2));
		for(OccArea type : d_occTypes)
		{
			if(isDefault(type))
				continue;
			UnitDouble compMin = type.getArea();
			if(compMin.compareTo(min) < 0)
				min = compMin;
		}
		return min;
	}

	public UnitDouble getMaxDensity()
	{
		// Mirrors getMinDensity, starting from the most negative value. With the standard list the
		// result is 43200 in².
		UnitDouble max = UnitDouble.maxNegValue(SIUS.unit(2));
		for(OccArea type : d_occTypes)
		{
			if(isDefault(type))
				continue;
			UnitDouble compMax = type.getArea();
			if(compMax.compareTo(max) > 0)
				max = compMax;
		}
		return max;
	}
}
