package merlin.actions;

import java.beans.PropertyChangeListener;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation on the model that a UIHook runs; enablement changes are sent to the listeners as
 * "ENABLED_CHANGED" events.
 */
public interface MerlinOp {
	void run(MerlinApp app, MerlinData data);

	boolean isEnabled();

	void setEnabled(boolean enable);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
