package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

/**
 * Puts newly made egress components (rooms, doors, stairs, ramps) into the model, each into the
 * group chosen for it on its floor, undoably, and selects them. Callers hold the write lock and an
 * open Undo.begin().
 */
public class NewCompUtil
{
	public static void addEgressComp(MerlinData data, IEgressComp comp)
	{
		// Adds a single component by the same path as a batch.
		addEgressComps(data, Arrays.asList(comp));
	}

	@SuppressWarnings("unchecked")
	public static void addEgressComps(MerlinData data, Collection<? extends IEgressComp> comps)
	{
		// With nothing to add, the model and the selection are left untouched.
		if (comps.isEmpty()) return;
		List<IEgressComp> added = new ArrayList<IEgressComp>(comps.size());
		for (IEgressComp comp : comps)
		{
			Composite group = FloorSortActions.chooseGroup(data, comp);
			// A component for which no group is chosen goes onto the active floor.
			if (group == null) group = data.activeFloor();
			// recorded before the add, so undoing deletes the comp from the same group
			Undo.insertUndoEntry_delete(data, group, comp);
			group.add((ICompElement) comp);
			added.add(comp);
		}
		// The selection becomes exactly the new components, in the order given.
		data.selection.set(added);
	}
}
