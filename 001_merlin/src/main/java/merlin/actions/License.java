/*
 * Opens the activation dialog on the active frame with the app's license manager; a return of 1
 * leads to no further action here.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

public class License extends AMerlinOp {
  public static final UIHook UI_HOOK = new UIHook(new License( ), Intl.__("&License...,-,Pathfinder License,Edit license settings"));

  public void run(MerlinApp app, MerlinData data) {
    ActivationDlg dlg = new ActivationDlg(app.getActiveFrame(), app.getLicenseMgr());
    if (dlg.doModal( ) == 1) {
    }
  }
}
