package merlin.actions;

import melvotra.gui.Trackable;

/**
 * A trackable operation that also names what it is doing, can show indeterminate progress and
 * can be asked to cancel.
 */
public interface INamedTrackable extends Trackable {
	String getMessage();

	String getNote();

	/**
	 * When true, progress is shown without a known amount.
	 */
	boolean isIndeterminate();

	void setCancelled(boolean cancel);
}
