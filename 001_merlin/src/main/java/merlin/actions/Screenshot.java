/*
 * Opens a modal snapshot dialog for the current model view, run as an operation handed to
 * data.pushEventOp.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.SnapshotDialog;

/**
 * Shows the snapshot dialog for the current model view.
 */
public class Screenshot extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl
			.__("Screenshot...,-,Take a screenshot of the current model"));

	@Override
	public void run(final MerlinApp app, final MerlinData data) {
		data.pushEventOp(false, new Runnable() {
			@Override
			public void run() {
				// The read lock is held for as long as the modal dialog stays open and is released
				// even if the dialog throws.
				data.beginRead();
				try {
					SnapshotDialog dlg = new SnapshotDialog(app.getMainFrame(), app.getModelView());
					dlg.doModal();
				} finally {
					data.endRead();
				}
			}
		});
	}
}
