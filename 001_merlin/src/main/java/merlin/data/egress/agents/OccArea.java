/*
 * Names a floor area allotted to each occupant. An infinite area stands for "no occupants", and
 * toString then shows only the name. Two OccArea values are equal when both name and area match.
 */
package merlin.data.egress.agents;

import melvotra.units.UnitDouble;

public class OccArea implements IOccCount
{
	public static final long serialVersionUID = 1L;
	public static final String CUSTOM_NAME = "Custom";

	private final String d_name;
	private final UnitDouble d_area;
	
	/**
	 * The single value given is stored as the area, under the CUSTOM_NAME label that
	 * OccAreaMgr.isCustom checks for.
	 */
	public OccArea(UnitDouble massDensity)
	{
		this(CUSTOM_NAME, massDensity);
	}
	public OccArea(String name, UnitDouble area)
	{
		d_name = name;
		d_area = area;
	}
	
	public String getName()
	{
		return d_name;
	}
	
	public UnitDouble getArea() { return d_area; }
	
	public String toString()
	{
		if (Double.isInfinite(d_area.getValueNoUnit()))
			return d_name;
		else 
			return d_name + " -- " + d_area + "/occupant";
	}
	
	public boolean equals(Object o)
	{
		if(!(o instanceof OccArea))
			return false;

		OccArea compareTo = (OccArea)o;
		return compareTo == this
			|| (compareTo.d_name.equals(d_name)
			&& compareTo.d_area.equals(d_area));
	}
}
