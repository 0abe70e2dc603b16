/*
 * Menu action that is enabled only while the selection holds a Composite somewhere in its depth;
 * the selection observer calls update to recompute this.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Replaces the selection with all the deep members of the selected groups.
 */
public class SelectChildren extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SelectChildren(), Intl.__("Select Children"));

	public SelectChildren() {
		SelectionObserver.add(this, Composite.class);
		update();
	}

	public void update(Events evts) {
		update();
	}

	private void update() {
		MerlinApp app = MerlinApp.getApp();
		setEnabled(!app.getData().selection.isDeepEmpty(Composite.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData d) {
		d.beginWrite();
		try {
			// The selected composites are read before the selection is cleared. The new selection
			// is the union of all their deep members; the composites themselves stay selected only
			// if they appear among those members.
			Collection<Composite> comps = d.selection.getSelected(Composite.class);
			d.selection.clear();
			for (Composite comp : comps) {
				d.selection.selectAll(comp.getDeepMembers());
			}
		} finally {
			d.endWrite();
		}
	}
}
