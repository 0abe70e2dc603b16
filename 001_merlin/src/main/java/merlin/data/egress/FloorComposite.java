package merlin.data.egress;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;

/**
 * The model's floors, one of which is active: new components go onto the active floor.
 */
public class FloorComposite extends GeomComposite<Floor>
{
	static final long serialVersionUID = 1L;

	/** event raised when another floor becomes the active one */
	public static final Object ACTIVE_FLOOR_CHANGED = "FloorComposite.ACTIVE_FLOOR_CHANGED";

	/** heights closer than this are the same height, in length units */
	private static final double Z_TOL = 1e-6;

	private Floor d_active;

	public FloorComposite()
	{
		super(Intl.__("Floors"));
		// The composite starts with exactly one floor, at height 0, which is active.
		addDefault();
	}

	/** Adds the floor at height 0 and makes it active. */
	private void addDefault()
	{
		Floor floor = new Floor(new UnitDouble(0, Geometry.LENGTH_UNIT));
		add(floor);
		// Set directly, so a new default floor replaces whatever was active before, as in reset.
		d_active = floor;
	}

	/** Drops every floor, leaving a single empty floor at height 0 as the active one. */
	public void reset()
	{
		pauseUpdates();
		clear();
		addDefault();
		// The default floor is always a new object, so the active floor has always changed here.
		changedEvt(ACTIVE_FLOOR_CHANGED);
		resumeUpdates();
	}

	@Override
	public boolean accept(ICompElement item)
	{ return item instanceof Floor; }

	@Override
	public void add(ICompElement item)
	{
		super.add(item);
		// The first floor becomes the active one.
		if (d_active == null && item instanceof Floor)
		{
			d_active = (Floor)item;
			changedEvt(ACTIVE_FLOOR_CHANGED);
		}
	}

	public Floor getActive()
	{ return d_active; }

	public void setActive(Floor floor)
	{
		// null leaves no floor active.
		assert floor == null || contains(floor);
		if (floor == d_active)
			return;
		d_active = floor;
		changedEvt(ACTIVE_FLOOR_CHANGED);
	}

	@Override
	public void restoreFrom(Object obj)
	{
		pauseUpdates();
		super.restoreFrom(obj);
		if (obj instanceof FloorComposite)
		{
			// The memento's active floor is taken by identity.
			Floor active = ((FloorComposite)obj).d_active;
			if (active != d_active)
			{
				d_active = active;
				changedEvt(ACTIVE_FLOOR_CHANGED);
			}
		}
		resumeUpdates();
	}

	/** @return the floors in their order */
	public List<Floor> getFloors()
	{ return new ArrayList<Floor>(getMembers(Floor.class)); }

	/** @return the floor whose working height is z, or null if there is none */
	public Floor getFloor(UnitDouble z)
	{
		double zval = z.getValue(Geometry.LENGTH_UNIT);
		for (Floor floor : getMembers(Floor.class))
			if (Math.abs(floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) - zval) <= Z_TOL)
				return floor;
		return null;
	}

	/**
	 * @return the floor at or just below the height and the floor just above it, either of which
	 *         may be null
	 */
	public Floor[] getSurroundingFloors(UnitDouble z)
	{ return getSurroundingFloors(z, Z_TOL); }

	/**
	 * @param tol a floor up to this far above the height counts as at the height
	 * @return the highest floor at or below z (+tol) and the lowest floor above it, either of which
	 *         may be null
	 */
	public Floor[] getSurroundingFloors(UnitDouble z, double tol)
	{
		// For example, with floors at 0, 3 and 6, z 3 gives {3, 6} and z 2.9999999 also gives {3,
		// 6}, since the tolerance lifts it to the floor at 3.
		double zval = z.getValue(Geometry.LENGTH_UNIT) + tol;
		Floor below = null, above = null;
		double belowZ = Double.NEGATIVE_INFINITY, aboveZ = Double.POSITIVE_INFINITY;
		for (Floor floor : getMembers(Floor.class))
		{
			double fz = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
			// Of floors at the same height the first one in order wins.
			if (fz <= zval)
			{
				// Strict comparisons keep the first of several floors at the same height.
				if (below == null || fz > belowZ)
				{
					below = floor;
					belowZ = fz;
				}
			}
			else if (above == null || fz < aboveZ)
			{
				above = floor;
				aboveZ = fz;
			}
		}
		return new Floor[] { below, above };
	}

	/**
	 * @return the region of space shown with the floor: from its z min filter up to its z max
	 *         filter, by default from its own height up to the floor above (unbounded on top for
	 *         the highest floor)
	 */
	public ConvexHull getClippingRegion(Floor floor)
	{
		UnitDouble zMin = floor.getZMinFilter();
		UnitDouble zMax = floor.getZMaxFilter();
		// A null filter also means the floor's own height.
		double min = (zMin == null || zMin.equals(Floor.CURR_FLOOR)) ? floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT)
			: zMin.getValue(Geometry.LENGTH_UNIT);
		double max;
		if (zMax == null || zMax.equals(Floor.NEXT_FLOOR))
		{
			// A floor within 1e-6 of this one counts as at its height, not above it.
			Floor next = getSurroundingFloors(floor.getWorkingZ())[1];
			max = (next != null) ? next.getWorkingZ().getValue(Geometry.LENGTH_UNIT) : Double.POSITIVE_INFINITY;
		}
		else
			max = zMax.getValue(Geometry.LENGTH_UNIT);

		// Inside the hull is behind every plane: the lower plane keeps z > min, the upper z < max.
		// The lower bound sits a little below the floor so geometry lying on it is kept.
		List<Plane3d> planes = new ArrayList<Plane3d>(2);
		// For example, floors at 0 and 3 give a region for the lower floor with z from -1e-6 up to
		// just under 3 - 1e-6, so geometry lying at height 3 belongs to the upper floor only.
		if (!Double.isInfinite(min))
			planes.add(new Plane3d(0, 0, -1, min - Z_TOL));
		if (!Double.isInfinite(max))
			planes.add(new Plane3d(0, 0, 1, -max + Z_TOL));
		if (planes.isEmpty())
			// A plane no point is in front of: everything is inside.
			planes.add(new Plane3d(0, 0, 1, Double.NEGATIVE_INFINITY));
		return new ConvexHull(planes);
	}

	/** @return the clipping region of each floor, in the order given */
	public ConvexHull[] getClippingRegions(Floor... floors)
	{
		ConvexHull[] regions = new ConvexHull[floors.length];
		for (int i = 0; i < floors.length; i++)
			regions[i] = getClippingRegion(floors[i]);
		return regions;
	}
}
