/*
 * Exposes a menu hook that opens the modal About dialog over the main frame and passes it the
 * license manager.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

public class AboutAction extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.__("&About"));	
	
	public void run(MerlinApp ctl, MerlinData data) {
		new AboutDlg(ctl.getMainFrame(), ctl.getLicenseMgr()).doModal();
	}
}
