/*
 * Common base for application operations. It holds progress counters, an indeterminate flag, a
 * cancel flag and an enabled flag, and tells registered property listeners when the enabled flag
 * changes. The progress and cancel fields are volatile, so a running operation can update them
 * while other threads poll them. setCancelled only raises the flag; a long operation must call
 * checkCancelled at its own checkpoints to stop.
 */
package merlin.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

public abstract class AMerlinOp implements MerlinOp, INamedTrackable {
	/**
	 * Current and total both start at 100, so an operation that never reports progress reads as
	 * complete.
	 */
	private volatile int d_totalProg = 100;
	private volatile int d_currProg = 100;
	private volatile boolean d_indeterminate = false;
	private boolean d_enabled;
	private Set<PropertyChangeListener> d_listeners;
	private volatile boolean d_cancelled = false;

	public AMerlinOp() {
		d_enabled = true;
		d_listeners = new LinkedIdentityHashSet<PropertyChangeListener>();
	}

	public String getMessage() {
		return "";
	}

	public String getNote() {
		return "";
	}

	public void setCancelled(boolean cancel) {
		d_cancelled = cancel;
		// Cancelling also clears indeterminate progress, so a display polling isIndeterminate
		// stops showing a busy state.
		if (cancel)
			endIndeterminateProgress();
	}
	
	public void checkCancelled() throws CancelledException {
		if (d_cancelled)
			throw new CancelledException();
	}

	public int getCurrent() {
		return d_currProg;
	}
	
	public int getTotal() {
		return d_totalProg;
	}

	protected void setCurrent(int curr) {
		d_currProg = curr;
	}
	
	protected void setTotal(int total) {
		d_totalProg = total;
	}
	
	public boolean isIndeterminate() {
		return d_indeterminate;
	}

	protected void setIndeterminate(boolean ind) {
		d_indeterminate = ind;
	}

	protected void beginIndeterminateProgress() {
		setIndeterminate(true);
	}

	protected void endIndeterminateProgress() {
		setIndeterminate(false);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		d_listeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		d_listeners.remove(listener);
	}

	public void setEnabled(boolean enable) {
		// Setting the same value again returns here without firing an event.
		if (d_enabled == enable)
			return;
		boolean old = d_enabled;
		d_enabled = enable;

		fireEvt("ENABLED_CHANGED", old, d_enabled);	
	}

	public boolean isEnabled() {
		return d_enabled;
	}

	protected void fireEvt(String evt, Object oldval, Object newval) {
		// One event object is built and passed to each listener in turn, on the calling thread.
		PropertyChangeEvent pce = new PropertyChangeEvent(this, evt, oldval, newval);
		for (PropertyChangeListener l : d_listeners)
			l.propertyChange(pce);
	}
}
