package merlin.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/** 
 * An action that sets one and only one {@link Floor} object as the
 * active floor with respect to 3D rendering.
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new SetActiveFloor(), Intl.__("Set as Active Floor"));
	
	public SetActiveFloor() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	/** Enables if there is exactly one floor selected. */
	public void update(Events events) {
		final Set selection = MerlinApp.getApp().getData().selection.getSelected(Object.class);
		// Requires the whole selection to be one floor; a floor plus any other object leaves the
		// action disabled.
		setEnabled(selection.size() == 1 && selection.iterator().next() instanceof Floor);
	}

	/** Sets the selected floor as the active floor. */
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			Collection<Floor> fl = data.selection.getSelected(Floor.class);
			// Guards against the selection having changed after enabling; nothing happens then,
			// though the lock is still released in finally.
			if (fl.isEmpty()) return;
			Floor floorToBe = fl.iterator().next();
			setActiveFloor2(data, floorToBe);
		} finally {
			data.endWrite();
		}
	}
	
	/** Same as {@link #run(MerlinApp, MerlinData)}, but uses a specific floor object. This also will
	 * set all objects which live outside of the floor to be invisible.
	 * 
	 * This method automatically acquires a write lock.
	 */
	public static void setActiveFloor(final Floor floor) {
		final MerlinData md = MerlinApp.getApp().getData();
		// Runs on the worker queue, so the floor becomes active after this method returns.
		md.pushWorkerOp(new Runnable() { public void run() {
			md.beginWrite();
			try {
				setActiveFloor2(md, floor);
			} finally {
				md.endWrite();
			}
		}});
	}
	
	/** Same function as {@link #setActiveFloor(Floor)}, but this is not executed
	 * in a worker thread.
	 * 
	 * This method does *not* acquire any locks on the model. The caller is responsible
	 * for ensuring the write lock is acquired.
	 */
	public static void setActiveFloor2(MerlinData data, Floor floor) {
		Undo.begin(Intl.__("Change Floor"));
		// The composite and every floor member are both recorded so undo restores the previous
		// active floor and each floor's visibility.
		Undo.insertUndoEntry_restore(data, data.floors);
		Undo.insertUndoEntry_restore(data, new LinkedIdentityHashSet(
				data.floors.getMembers(Floor.class)));
		data.floors.setActive(floor);
		Collection<Composite> roots = Arrays.asList(data.agents, data.floors);
		// Makes only the given floor visible within the agents and floors roots; objects outside
		// it are hidden.
		Visibility.setVisibility(data, Arrays.asList(floor), roots, true);
		Undo.end(data);
	}
}
