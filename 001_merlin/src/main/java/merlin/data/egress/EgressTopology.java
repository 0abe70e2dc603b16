package merlin.data.egress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;

import melvotra.geometry.AABox;
import melvotra.geometry.search.CollResult;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Keeps the links of the egress network (rooms, doors, stairs, occupants, waypoints) in step with
 * the model. On each model notification, objects that were added or raised
 * {@link MerlinData#TOPOLOGY}, and the objects near them that can link to them, recompute their
 * links; objects that link to them are told of links made and lost, and objects removed from the
 * model are unlinked from everything.
 */
public class EgressTopology
{
	/** how far beyond an object's bounds its neighbours are looked for, in length units */
	private static final double NEIGHBOUR_TOL = 1e-3;

	private final MerlinData d_data;

	public EgressTopology(MerlinData data)
	{
		d_data = data;
	}

	/** Brings the links up to date with the events of one model notification. */
	public void update(Events events)
	{
		// Identity sets keep each object once and in event order, even when objects compare equal.
		Set<IEgressObj> removed = new LinkedIdentityHashSet<IEgressObj>();
		Set<IEgressObj> dirty = new LinkedIdentityHashSet<IEgressObj>();
		for (EventChannel<? extends IEgressObj> channel : events.getAffectedChannels(IEgressObj.class))
		{
			removed.addAll(channel.getRemovedObjs());
			dirty.addAll(channel.getAddedObjs());
			dirty.addAll(channel.getChangedObjs(MerlinData.TOPOLOGY));
		}
		if (removed.isEmpty() && dirty.isEmpty())
			return;

		// Removed objects are unlinked before any relink, so the objects redone below no longer
		// hold links to them.
		for (IEgressObj obj : removed)
			unlinkAll(obj);

		// Objects near a dirty one may now link to it or must drop it, so they are redone too.
		Set<IEgressObj> toUpdate = new LinkedIdentityHashSet<IEgressObj>();
		for (IEgressObj obj : dirty)
		{
			// An object that was added or changed and then left the model in the same notification
			// is skipped.
			if (!inModel(obj))
				continue;
			toUpdate.add(obj);
			// Its current partners are redone, since they may have to drop it.
			for (IEgressObj conn : obj.getConnections())
				if (inModel(conn))
					toUpdate.add(conn);
			toUpdate.addAll(findNeighbours(obj));
		}

		for (IEgressObj obj : toUpdate)
			if (inModel(obj))
				relink(obj);
	}

	private boolean inModel(IEgressObj obj)
	{
		// In the model means belonging to this data. null never is.
		return obj != null && obj.getDomain() == d_data;
	}

	/** Drops every link between a removed object and the rest of the model. */
	private void unlinkAll(IEgressObj obj)
	{
		// Walks a copy, because disconnectFrom changes the connections being walked.
		for (IEgressObj conn : new ArrayList<IEgressObj>(obj.getConnections()))
		{
			if (conn == null)
				continue;
			conn.disconnectFrom(obj);
			obj.disconnectFrom(conn);
		}
	}

	/**
	 * Lets the object recompute its own links, then tells the objects it gained and lost.
	 */
	private void relink(IEgressObj obj)
	{
		Set<IEgressObj> before = new IdentityHashSet<IEgressObj>();
		// Snapshot taken before updateTopo rewrites the connections.
		before.addAll(obj.getConnections());
		// An object whose links are kept by the objects linking to it (a room) has nothing to do.
		if (!obj.updateTopo())
			return;
		Set<IEgressObj> after = new IdentityHashSet<IEgressObj>();
		after.addAll(obj.getConnections());

		for (IEgressObj conn : before)
			if (conn != null && !after.contains(conn))
				conn.disconnectFrom(obj);
		// connectTo is also called for links that already existed, so it must accept a repeat.
		for (IEgressObj conn : after)
			if (conn != null && inModel(conn))
				conn.connectTo(obj);
	}

	/**
	 * @return the objects of the types the given one links to, whose bounds touch its bounds
	 */
	private Collection<IEgressObj> findNeighbours(IEgressObj obj)
	{
		Class<? extends IEgressObj>[] types = obj.getTopoTypes();
		if (types == null || types.length == 0)
			return new ArrayList<IEgressObj>(0);
		AABox bounds = obj.getBounds();
		if (bounds == null || !bounds.isValid())
			return new ArrayList<IEgressObj>(0);
		// Bounds are grown by 1e-3 on every side, so objects that only touch, such as a door on a
		// room's wall, are found.
		AABox range = new AABox(bounds.getMinX() - NEIGHBOUR_TOL, bounds.getMinY() - NEIGHBOUR_TOL,
			bounds.getMinZ() - NEIGHBOUR_TOL, bounds.getMaxX() + NEIGHBOUR_TOL,
			bounds.getMaxY() + NEIGHBOUR_TOL, bounds.getMaxZ() + NEIGHBOUR_TOL);

		List<IEgressObj> found = new ArrayList<IEgressObj>();
		d_data.geomLocation.getLocator().find(range, new CollResult<Object, IEgressObj>(found, IEgressObj.class), true);

		List<IEgressObj> neighbours = new ArrayList<IEgressObj>(found.size());
		for (IEgressObj other : found)
		{
			// The object is never its own neighbour.
			if (other == obj)
				continue;
			for (Class<? extends IEgressObj> type : types)
			{
				// An object matching several types is added once.
				if (type.isInstance(other))
				{
					neighbours.add(other);
					break;
				}
			}
		}
		return neighbours;
	}
}
