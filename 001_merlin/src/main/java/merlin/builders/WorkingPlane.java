package merlin.builders;

import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.geom.Geometry;

import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.theObservable;

/**
 * The horizontal plane (z = zLoc) on which the planar builders draw, shared by them. It follows the
 * working height of the active floor; setZLoc moves it for the tools until the floor next changes.
 * Observers are told of every move.
 */
public class WorkingPlane extends theObservable implements IEventObserver
{
	private final MerlinData d_data;
	private UnitDouble d_zLoc;

	public WorkingPlane(MerlinData data)
	{
		d_data = data;
		// Starts at the active floor's working height.
		d_zLoc = getFloorZ();
		// From here on, update runs on every model notification.
		d_data.getEvents().addObserver(this);
	}

	private UnitDouble getFloorZ()
	{
		Floor floor = d_data.activeFloor();
		UnitDouble z = floor != null ? floor.getWorkingZ() : null;
		// With no active floor, or no working height on it, the height is 0.
		return z != null ? z : new UnitDouble(0.0, Geometry.LENGTH_UNIT);
	}

	public UnitDouble getZLoc()
	{ return d_zLoc; }

	public void setZLoc(UnitDouble zLoc)
	{
		// A null or unchanged height fires nothing, so observers hear only of real moves.
		if (zLoc == null || zLoc.equals(d_zLoc)) return;
		d_zLoc = zLoc;
		setChanged();
		tryFireNotification(null);
	}

	@SuppressWarnings("unchecked")
	public void update(Events events)
	{
		boolean floorChanged = false;
		// The channel set comes back untyped, hence the double cast.
		for (EventChannel chan : (Set<EventChannel>) (Set<?>) events.getAffectedChannels(FloorComposite.class))
		{
			if (chan.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) floorChanged = true;
		}
		Floor active = d_data.activeFloor();
		for (EventChannel chan : (Set<EventChannel>) (Set<?>) events.getAffectedChannels(Floor.class))
		{
			// Only a change to the active floor's own height counts. Changes to other floors are
			// ignored.
			if (active != null && chan.getChangedObjs(Floor.WORKING_Z).contains(active)) floorChanged = true;
		}
		if (floorChanged)
			setZLoc(getFloorZ());
	}
}
