/*
 * Menu action that extends the selection along component connections. It asks whether to add only
 * the direct neighbours or everything reachable, and remembers the choice as the default for next
 * time. It is enabled while any IEgressComp is selected.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;

public class SelectConnectedComps extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SelectConnectedComps(),
			Intl.__("Select Connected Components"));

	private static final String ADJACENT = Intl.__("Immediately adjacent");
	private static final String ALL = Intl.__("Entire graph");

	private String d_defOption;

	public SelectConnectedComps() {
		d_defOption = ADJACENT;
		SelectionObserver.add(this, IEgressComp.class);
		update(null);
	}

	public void update(Events evts) {
		MerlinApp app = MerlinApp.getApp();
		setEnabled(!app.getData().selection.isDeepEmpty(IEgressComp.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String[] opts = { ADJACENT, ALL };

		Object rslt = JOptionPane
				.showInputDialog(app.getActiveFrame(), Intl.__("Which connected components should be selected?"),
						Intl.__("Select Connected Components"), JOptionPane.QUESTION_MESSAGE, null, opts, d_defOption);

		Set<IEgressComp> sel = data.selection.getDeepSelected(IEgressComp.class);
		Set<IEgressComp> nxt;
		// showInputDialog returns the chosen element of opts itself, or null on cancel, so
		// identity comparison is enough.
		if (rslt == ADJACENT) {
			nxt = getAdjacentComps(data, sel);
		} else if (rslt == ALL) {
			nxt = getConnectedComps(data, sel);
		} else {
			// cancelled
			return;
		}

		// remember the default for next time
		d_defOption = (String) rslt;

		data.selection.selectAll(nxt);

	}

	/**
	 * Adds only direct neighbours that are components; the input components are not included
	 * unless they neighbour one another. For a chain A-B-C, input {A} gives {B}.
	 */
	public static Set<IEgressComp> getAdjacentComps(MerlinData data, Collection<? extends IEgressComp> comps) {
		Set<IEgressComp> rescs = new IdentityHashSet<IEgressComp>();
		for (IEgressComp comp : comps) {
			for (IEgressObj n : comp.getConnections())
				if (n instanceof IEgressComp) {
					rescs.add((IEgressComp) n);
				}
		}
		return rescs;
	}

	/**
	 * Flood fill from the input components, which are included in the result. For a chain A-B-C,
	 * input {A} gives {A, B, C}.
	 */
	public static Set<IEgressComp> getConnectedComps(MerlinData data, Collection<? extends IEgressComp> comps) {
		Set<IEgressComp> rescs = new IdentityHashSet<IEgressComp>(comps);

		Deque<IEgressComp> work = new ArrayDeque<IEgressComp>(comps);
		while (!work.isEmpty()) {
			IEgressComp current = work.pop();

			for (IEgressObj n : current.getConnections())
				if (n instanceof IEgressComp) {
					// add is true only for a component not yet seen, so each one is pushed at most
					// once and cycles in the graph terminate.
					if (rescs.add((IEgressComp) n)) {
						work.push((IEgressComp) n);
					}
				}
		}

		return rescs;
	}
}
