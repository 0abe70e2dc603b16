package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/** A Selection command that selects occupants in the currently selected nodes. */
public class SelectOccupants extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new SelectOccupants(), Intl.__("Select Occupants"));
	
	public SelectOccupants() {
		SelectionObserver.add(this, IEgressOccupiable.class);
		// Sets the initial enabled state before any selection event has arrived; events is
		// ignored, so null is accepted.
		update(null);
	}
	
	/** Selects all occupants that are contained by the currently selected nodes. */
	public void run(MerlinApp app, MerlinData data) {
		Set occs = getOccupantsInNodes(data, data.selection.getDeepSelected(
				IEgressOccupiable.class));
		// The nodes are read before the selection is cleared, so the occupants replace the
		// selection rather than being added to it.
		data.selection.clear();
		data.selection.selectAll(occs);
	}
	
	public static Set<EgressAgent> getOccupantsInNodes(MerlinData data, Set<IEgressOccupiable> nodes) {
		// An identity-based linked set keeps one entry per occupant object even when two nodes
		// report the same occupant, and preserves the order in which nodes were visited.
		final Set occs = new LinkedIdentityHashSet();
		for (IEgressOccupiable n : nodes) {
			occs.addAll(n.getOccupants());
		}
		return occs;
	}
	
	/** Enables if any occupiable node is selected. */
	public void update(Events events) {
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(
				IEgressOccupiable.class));
	}
}
