package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.IGeomSource;

import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;

public class SubtractAction
{

public static void subtract(MerlinApp app, MerlinData data, EgressRoom... comps)
{
	subtract(app, data, true, comps);
}

public static void subtract(MerlinApp app, MerlinData data, boolean transform, EgressRoom... comps)
{
	subtract(app, data, transform, Arrays.asList(comps));
}

/**
 * This method will perform the subtract action but attempts to be a little faster than iterating over
 * all rooms for each of the rooms passed to this method.
 * <br><br>
 * It is meant to be run on a small subset of rooms, typically the ones comprising a moved object.
 * <br><br>
 * The passed rooms are subtracted only from nearby rooms that are not in the passed set.
 * @param app
 * @param data
 * @param comps
 */
public static void subtract(MerlinApp app, MerlinData data, Collection<EgressRoom> comps)
{
	subtract(app, data, true, comps);
}

/**
 * This method will perform the subtract action but attempts to be a little faster than iterating over
 * all rooms for each of the rooms passed to this method.
 * <br><br>
 * It is meant to be run on a small subset of rooms, typically the ones comprising a moved object.
 * <br><br>
 * The passed rooms are subtracted only from nearby rooms that are not in the passed set.
 * @param app
 * @param data
 * @param transform True to separate any rooms that are modified as a result of this action.  This
 * should generally always be true.
 * @param comps
 */
public static void subtract(MerlinApp app, MerlinData data, boolean transform, Collection<EgressRoom> comps)
{
	// Membership is by identity when a new set is built; a passed-in Set keeps its own equality.
	// Rooms in this set are never subtracted from each other, only from rooms outside it.
	Set<EgressRoom> compSet = comps instanceof Set ? (Set<EgressRoom>)comps : new IdentityHashSet<EgressRoom>(comps);

	// map each nearby room to the rooms that are subtracted from it
	Map<EgressRoom, List<EgressRoom>> allPairs = new LinkedIdentityHashMap<EgressRoom, List<EgressRoom>>();
	
	for (EgressRoom room : comps)
	{
		List<EgressRoom> nearbyComps = findNearComponents(data, room, compSet);
		for (EgressRoom otherRoom : nearbyComps)
		{
			List<EgressRoom> pairs = allPairs.get(otherRoom);
			if (pairs == null)
			{
				pairs = new ArrayList<EgressRoom>();
				allPairs.put(otherRoom, pairs);
			}
			pairs.add(room);
		}
	}
	// Nothing overlaps, so no undo group is opened and updates are never paused.
	if (allPairs.isEmpty()) return;
	
	data.pauseUpdates();
	Undo.begin(Intl.__("Subtract"));
	
	for (Map.Entry<EgressRoom, List<EgressRoom>> entry : allPairs.entrySet())
	{
		EgressRoom key = entry.getKey();
		// The restore state must be captured before any sub call, since it is what undo puts back.
		Object restoreObj = key.getRestoreObj();
		boolean modified = false;
		// Every sub call runs even after one reports a change; the flags are OR-ed so one change
		// is enough to record undo.
		for (EgressRoom value : entry.getValue())
			modified |= key.sub(value);
		
		if (modified)
		{
			Undo.insertUndoEntry_restore(data, key, restoreObj, false);
			// Only modified rooms are separated, so untouched neighbours keep their geometry as
			// is.
			if (transform)
				SeparateGeom.separate(data, Arrays.asList(key));
		}
	}
	// Undo is closed before updates resume, so listeners see the whole subtraction as one step.
	Undo.end(data);
	data.resumeUpdates();
}

private static List<EgressRoom> findNearComponents(MerlinData data, final IEgressComp comp, final Set<EgressRoom> exclCompSet)
{
	// The 1e-6 tolerance widens the box so rooms that only touch the bounds are still found.
	ITest test = new AABoxTest(comp.getBounds(), 1e-6);
	final List<EgressRoom> nearComps = new ArrayList<>();
	IResult result = new IResult<IGeomSource>()
	{	
		@Override
		public void mark(IGeomSource entity, Containment cntrmnt)
		{
			// The room itself and every room in the excluded set are skipped, so a moved group
			// never subtracts from its own members.
			if (entity instanceof EgressRoom && entity != comp && 
					!exclCompSet.contains((EgressRoom)entity))
			{
				nearComps.add((EgressRoom)entity);
			}
		}
	};
	data.geomLocation.getLocator().find(test, result, true);
	return nearComps;
}

}
