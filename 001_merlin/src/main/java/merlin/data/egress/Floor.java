package merlin.data.egress;

import java.text.DecimalFormat;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import melvotra.units.UnitDouble;
import melvotra.util.Sets;

/**
 * One floor (level) of the model: the group of egress components at a working height. Its z
 * filters bound the slice of imported geometry shown with it; by default the slice runs from its
 * own height up to the next floor.
 */
public class Floor extends GeomComposite<ICompElement>
{
	static final long serialVersionUID = 1L;

	/**
	 * Keys for changedEvt and get/setProperty. They are compared by identity.
	 */
	public static final Object WORKING_Z = "Floor.WORKING_Z";
	public static final Object ZMIN_FILTER = "Floor.ZMIN_FILTER";
	public static final Object ZMAX_FILTER = "Floor.ZMAX_FILTER";
	/** event raised when the group that new components go into changes */
	public static final Object WORKING_GROUP_CHANGED = "Floor.WORKING_GROUP_CHANGED";

	/** z min filter value that stands for this floor's own working height */
	public static final UnitDouble CURR_FLOOR = new UnitDouble(Double.NEGATIVE_INFINITY, Geometry.LENGTH_UNIT);
	/** z max filter value that stands for the working height of the floor above */
	public static final UnitDouble NEXT_FLOOR = new UnitDouble(Double.POSITIVE_INFINITY, Geometry.LENGTH_UNIT);

	public static final Set<Object> PROP_TYPES = Sets.appendHS(GeomComposite.PROP_TYPES, new Object[] {
		WORKING_Z, ZMIN_FILTER, ZMAX_FILTER});

	private UnitDouble d_workingZ;
	private UnitDouble d_zMin = CURR_FLOOR;
	private UnitDouble d_zMax = NEXT_FLOOR;
	/** the group new components go into: this floor or a group in it */
	private GeomComposite<?> d_workingGroup = this;

	/**
	 * A new floor has no name of its own: it is shown as "Floor" with its working height.
	 */
	public Floor(UnitDouble workingZ)
	{
		// An empty name makes getName build one from the height.
		super("");
		d_workingZ = workingZ;
	}

	/** @return the name given to the floor, empty if it has none */
	public String getBaseName()
	{ return getSetName(); }

	/** @return the name given to the floor, or for a floor without one "Floor" and its height */
	@Override
	public String getName()
	{
		String base = getSetName();
		// A null or empty name falls back to the built one.
		if (base != null && !base.isEmpty())
			return base;
		return Intl.__("Floor") + " " + formatZ(d_workingZ);
	}

	/** Formats a height in the application's units, or in meters without an application. */
	private static String formatZ(UnitDouble z)
	{
		if (MerlinApp.getApp() != null)
			return guiUtil.format(z);
		// For example, 3 gives "3.0 m" and 3.12345 gives "3.123 m".
		return new DecimalFormat("0.0##").format(z.getValue(Geometry.LENGTH_UNIT)) + " m";
	}

	public UnitDouble getWorkingZ()
	{ return d_workingZ; }

	public void setWorkingZ(UnitDouble z)
	{
		d_workingZ = z;
		// Fires even when the height is unchanged.
		changedEvt(WORKING_Z);
	}

	/** @return the z min filter, {@link #CURR_FLOOR} for this floor's own height */
	public UnitDouble getZMinFilter()
	{ return d_zMin; }

	public void setZMinFilter(UnitDouble z)
	{
		d_zMin = z;
		changedEvt(ZMIN_FILTER);
	}

	/** @return the z max filter, {@link #NEXT_FLOOR} for the height of the floor above */
	public UnitDouble getZMaxFilter()
	{ return d_zMax; }

	public void setZMaxFilter(UnitDouble z)
	{
		d_zMax = z;
		changedEvt(ZMAX_FILTER);
	}

	/** @return the group new components go into, this floor itself unless another was chosen */
	public GeomComposite<?> getWorkingGeomGroup()
	{ return d_workingGroup; }

	/**
	 * @param group a geometry group of this floor, or null (or any other group) for the floor
	 *        itself
	 */
	public void setWorkingGeomGroup(Composite<?> group)
	{
		// The group is not checked against this floor's contents. Anything other than a
		// GeomComposite means the floor itself.
		d_workingGroup = (group instanceof GeomComposite) ? (GeomComposite<?>)group : this;
		changedEvt(WORKING_GROUP_CHANGED);
	}

	@Override
	public Object getProperty(Object propType)
	{
		// Keys are matched by identity, so only the constants themselves work.
		if (propType == WORKING_Z)
			return d_workingZ;
		if (propType == ZMIN_FILTER)
			return d_zMin;
		if (propType == ZMAX_FILTER)
			return d_zMax;
		return super.getProperty(propType);
	}

	@Override
	public <T> void setProperty(Object propType, T val)
	{
		if (propType == WORKING_Z)
			setWorkingZ((UnitDouble)val);
		else if (propType == ZMIN_FILTER)
			setZMinFilter((UnitDouble)val);
		else if (propType == ZMAX_FILTER)
			setZMaxFilter((UnitDouble)val);
		else
			super.setProperty(propType, val);
	}

	@Override
	protected Set<Object> getCompositePropTypes()
	{ return PROP_TYPES; }

	@Override
	public void restoreFrom(Object obj)
	{
		pauseUpdates();
		super.restoreFrom(obj);
		if (obj instanceof Floor)
		{
			Floor other = (Floor)obj;
			// The values are taken as they are in the memento.
			d_workingZ = other.d_workingZ;
			d_zMin = other.d_zMin;
			d_zMax = other.d_zMax;
			// A copy made by getRestoreObj points at itself as working group; that means this
			// floor.
			d_workingGroup = (other.d_workingGroup == other) ? this : other.d_workingGroup;
			// All four events fire on every restore from a Floor, whether or not values changed.
			changedEvt(WORKING_Z, ZMIN_FILTER, ZMAX_FILTER, WORKING_GROUP_CHANGED);
		}
		resumeUpdates();
	}

	@Override
	public Object clone()
	{
		// A plain clone would keep the original as its working group. A clone of a floor that is
		// its own working group is re-pointed at itself, while any other group stays shared.
		Floor clone = (Floor)super.clone();
		if (d_workingGroup == this)
			clone.d_workingGroup = clone;
		return clone;
	}
}
