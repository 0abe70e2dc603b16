/*
 * Stop button and menu action that cancels the data's worker operations. It enables itself when a
 * worker starts and disables itself when one finishes, through a listener registered when the
 * single hook instance is built.
 */
package merlin.actions;

import java.util.concurrent.Future;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class CancelWorkers extends AMerlinOp {
	public static final Icon ICON = UIHook.loadIcon("merlin/icons/stop.png");
	public static final UIHook UI_HOOK = new UIHook(new CancelWorkers(), Intl.__("&Cancel Current Operations"), ICON, false, false);
	
	public CancelWorkers() {
		MerlinApp.getApp().getData().addWorkerListener( new MerlinData.IWorkerListener() {
			public void workerDone(Future worker) {
				CancelWorkers.UI_HOOK.setEnabled(false);
			}
		
			public void workerStarted(Future worker) {
				CancelWorkers.UI_HOOK.setEnabled(true);
			}
		});
	}
	
	public void run(MerlinApp ctl, MerlinData md) {
		md.cancelWorkerOps();
	}
}
