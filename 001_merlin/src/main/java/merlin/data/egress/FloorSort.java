package merlin.data.egress;

import java.io.Serializable;

import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.geom.Geometry;

import melvotra.gui.ADomainObject;
import melvotra.units.UnitDouble;

/**
 * The model's options for sorting egress components into floors by height.
 */
public class FloorSort extends ADomainObject<MerlinData> implements Serializable, IRestorable
{
	static final long serialVersionUID = 1L;

	/** Key of one option; its type parameter is the type of the option's value. */
	public static final class Prop<T>
	{
		private final String d_name;

		private Prop(String name)
		{ d_name = name; }

		public String toString()
		{ return d_name; }
	}

	/** Put new and changed egress components on the floor that matches their height. */
	public static final Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<Boolean>("FloorSort.AUTO_SELECT_FLOOR");
	/** Create a floor when a component is higher than any floor by the floor height or more. */
	public static final Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<Boolean>("FloorSort.AUTO_CREATE_FLOOR");
	/** The floor height: the least distance between floors that are created automatically. */
	public static final Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<UnitDouble>("FloorSort.MIN_AUTO_FLOOR_DIST");

	private static final boolean DEF_AUTO_SELECT = true;
	private static final boolean DEF_AUTO_CREATE = true;
	private static final UnitDouble DEF_MIN_DIST = new UnitDouble(2.5, Geometry.LENGTH_UNIT);

	// The values are kept in fields rather than a map keyed by Prop, since a Prop read back from a
	// file would not be the same object as the constant.
	private boolean d_autoSelect = DEF_AUTO_SELECT;
	private boolean d_autoCreate = DEF_AUTO_CREATE;
	private UnitDouble d_minDist = DEF_MIN_DIST;

	/**
	 * Options are matched by identity against the three constants; any other Prop throws
	 * IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
	{
		if (prop == AUTO_SELECT_FLOOR)
			return (T)Boolean.valueOf(d_autoSelect);
		if (prop == AUTO_CREATE_FLOOR)
			return (T)Boolean.valueOf(d_autoCreate);
		if (prop == MIN_AUTO_FLOOR_DIST)
			return (T)d_minDist;
		throw new IllegalArgumentException("Unknown floor sort option: " + prop);
	}

	/**
	 * A null value for either Boolean option throws NullPointerException on unboxing. An unknown
	 * option throws before any field changes or an event is sent.
	 */
	public <T> void set(Prop<T> prop, T value)
	{
		if (prop == AUTO_SELECT_FLOOR)
			d_autoSelect = (Boolean)value;
		else if (prop == AUTO_CREATE_FLOOR)
			d_autoCreate = (Boolean)value;
		else if (prop == MIN_AUTO_FLOOR_DIST)
			d_minDist = (UnitDouble)value;
		else
			throw new IllegalArgumentException("Unknown floor sort option: " + prop);
		// The event names the option that changed, and it is sent only after the new value is
		// stored.
		changedEvt(prop);
	}

	/** Sets every option back to its default. */
	public void reset()
	{
		d_autoSelect = DEF_AUTO_SELECT;
		d_autoCreate = DEF_AUTO_CREATE;
		d_minDist = DEF_MIN_DIST;
		// One event covers all three options, so it names none of them.
		changedEvt();
	}

	public Object getRestoreObj()
	{ return clone(); }

	public void restoreFrom(Object restoreObj)
	{
		// Expects a FloorSort, such as the one from getRestoreObj; any other object throws
		// ClassCastException.
		FloorSort other = (FloorSort)restoreObj;
		d_autoSelect = other.d_autoSelect;
		d_autoCreate = other.d_autoCreate;
		d_minDist = other.d_minDist;
		changedEvt();
	}
}
