package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Implements a command that sets an object visible.*/
public class Show extends AVisibilityAction {
	public static final UIHook UI_HOOK = new UIHook(
			new Show(), Intl.__("Show"));
	
	/** Entry point for UI, uses existing selection as input. */
	public void run(MerlinApp app, MerlinData data) {
		// Hands over the whole selection; Visibility decides what in it can be shown.
		show(app, data, (Collection<?>) data.selection.getSelected(Object.class));
	}
	
	/** Command for showing a series of objects. */
	public static void show(MerlinApp app, MerlinData data, Collection<?> objs) {
		data.beginWrite();
		try {
			Undo.begin(Intl.__("Show"));
			// An empty root set places no restriction, so only the given objects are made visible.
			Visibility.setVisibility(data, objs, Collections.EMPTY_SET, true);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
