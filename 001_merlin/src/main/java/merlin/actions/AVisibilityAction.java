package merlin.actions;

import merlin.MerlinApp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Base of the visibility commands (Hide, Show, Filter, Show All). Unless made to stay enabled,
 * the command is enabled only while something is selected.
 */
public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver {
	private final boolean d_enableIfEmpty;

	public AVisibilityAction() {
		this(false);
	}

	/**
	 * @param enableIfEmpty true, the command stays enabled with an empty selection
	 */
	public AVisibilityAction(boolean enableIfEmpty) {
		d_enableIfEmpty = enableIfEmpty;
		// A command that stays enabled does not need to watch the selection.
		if (!d_enableIfEmpty)
			SelectionObserver.add(this, Object.class);
		// Sets the enabled state before any selection event arrives.
		update(null);
	}

	public void update(Events events) {
		// A null events argument is accepted; the state comes from the current selection.
		setEnabled(d_enableIfEmpty || !MerlinApp.getApp().getData().selection.isEmpty());
	}
}
