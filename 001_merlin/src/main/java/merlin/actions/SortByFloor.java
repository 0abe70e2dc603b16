package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/** Implements an action which attempts to place all selected
 * {@link IEgressComp} objects into the proper floor.*/
public class SortByFloor extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new SortByFloor(), Intl.__("&Sort into Floors,-,Sort egress components into appropriate floors."));
	
	public SortByFloor() {
		SelectionObserver.add(this, IEgressComp.class, Composite.class);
		update(null);
	}
	
	public void update(Events events) {
		setEnabled(!getSortableObjs(MerlinApp.getApp().getData()).isEmpty());
	}

    /** Returns all objects that can be sorted by floor. */	
	private static Collection<IEgressComp> getSortableObjs(MerlinData data) {
		// Searches the deep selection, so components inside selected groups count as well.
		return FloorSortActions.getSortableObjs(data, 
				data.selection.getDeepSelected(IEgressComp.class));
	}
	
	/** Updates the {@link Floor} assignment of all selected objects in the UI. */
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			// Get the sortable objects among the selection.
			final Collection<IEgressComp> selected = getSortableObjs(data);
			Undo.begin(Intl.__("Sort by Floor"));
			
			// Run the update with auto-select turned on.
			final boolean auto = data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
			// Forces floors to be chosen automatically for this command regardless of the user's
			// preference.
			data.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR, true);
			FloorSortActions.updateComponentFloors(data, selected);
			data.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR, auto);
			Undo.end(data);
		} finally {
			data.endWrite();
		}

	}
}
