/*
 * Base for toggle actions whose new checked state is handed to a subclass's work method, queued
 * either as a worker operation or as an event operation on the shared application data.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.BooleanAction;

public abstract class AMerlinBoolAction extends BooleanAction {
	private final boolean d_workerThread;

	public AMerlinBoolAction(boolean workerOp, String title, boolean checked) {
		super(title, checked);
		d_workerThread = workerOp;
	}
	
	public AMerlinBoolAction(boolean workerOp, String title, boolean checked, Icon icon) {
		super(title, checked, icon);
		d_workerThread = workerOp;
	}
	
	protected void stateChanged() {
		// The state and the data are captured now, so the queued work sees the value from this
		// toggle even if the action changes again before it runs.
		final boolean newState = isSelected();
		final MerlinData md = MerlinApp.getApp().getData();

		Runnable doit = new Runnable() {
			public void run() {
				work(md, newState);
			}
		}; 

		if (d_workerThread)
			md.pushWorkerOp(doit);
		else
			md.pushEventOp(false, doit);
	}

	protected abstract void work(MerlinData md, boolean state);
}
