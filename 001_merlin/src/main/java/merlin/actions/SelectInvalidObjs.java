/*
 * Menu action that selects the objects blamed for errors: errors of the selected objects, or of
 * the whole model when nothing is selected. Its enabled state follows the same rule.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Select the objects causing errors in the selection (or in the whole model when nothing is selected).
 */
public class SelectInvalidObjs extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new SelectInvalidObjs(), Intl.__("Select Invalid Objects"));

	public SelectInvalidObjs() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	/**
	 * Casts obj to IMerlinObj, so every object passed here must be one.
	 */
	private static boolean isValid(MerlinData data, Object obj) {
		return EntryPointFactory.get((IMerlinObj) obj).tvEntryPoint.getErrors(data, (IMerlinObj) obj).isEmpty();
	}

	/**
	 * With a selection, enabled if any selected object has errors; the loop stops at the first
	 * invalid one. With an empty selection, enabled if the model itself has errors.
	 */
	public void update(Events evts) {
		MerlinData data = MerlinApp.getApp().getData();

		if (!data.selection.isEmpty()) {
			boolean isAllValid = true;
			for (Object obj : data.selection.getSelected(Object.class)) {
				if (!isValid(data, obj)) {
					isAllValid = false;
					break;
				}
			}
			setEnabled(!isAllValid);
		} else {
			setEnabled(!isValid(data, data));
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<Object> invalid_leaves = new ArrayList<Object>();

		data.beginRead();
		try {
			Set<Object> sel = data.selection.getSelected(Object.class);
			if (sel.isEmpty()) {
				// With nothing selected, the model itself is the one object checked.
				collectInvalidLeaves(data, Arrays.asList(data), invalid_leaves);
			} else {
				collectInvalidLeaves(data, sel, invalid_leaves);
			}

		} finally {
			data.endRead();
		}

		// The selection is left untouched when no cause objects were found, rather than being
		// cleared.
		if (!invalid_leaves.isEmpty()) {
			data.beginWrite();
			try {
				data.selection.set(invalid_leaves);
			} finally {
				data.endWrite();
			}
		}
	}

	/**
	 * Gathers the cause objects of every error reported for each object, in order; duplicates
	 * across errors are kept.
	 */
	private static void collectInvalidLeaves(MerlinData data, Collection<?> objs, List<Object> invalid_leaves) {
		for (Object obj : objs) {
			Collection<? extends SimError> errs = EntryPointFactory.get(obj).tvEntryPoint.getErrors(data, obj);

			// collect the causes of all errors for this object
			for (SimError err : errs) {
				invalid_leaves.addAll(err.causeObjs);
			}
		}
	}
}
