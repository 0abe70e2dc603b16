package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** A command that makes everything visible. */
public class ShowAll extends AVisibilityAction {
	public static final UIHook UI_HOOK = new UIHook(
			new ShowAll(), Intl.__("Show All"));
	
	public ShowAll() {
		// The true argument keeps the action enabled with an empty selection.
		super(true); // enable even if selection empty, shows everything
	}
	
	/** Makes all objects in the model visible. */
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			Undo.begin(Intl.__("Show All"));
			// Passes every top-level child of the model with no restricting roots, so everything
			// under them is shown.
			Visibility.setVisibility(data, data.getChildren(), Collections.EMPTY_SET, true);
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
