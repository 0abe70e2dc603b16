/*
 * Menu action that opens a license-removal dialog and quits the application if the user confirmed
 * removal.
 */
package melvotra.license2.crypkey;

import static melvotra.Intl.__;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import melvotra.gui.Application;
import melvotra.gui.guiAction;

public class KillLicenseAction extends guiAction {
  private KillLicenseDlg d_dlg;

  public KillLicenseAction(JFrame parent, CrypKeyLM crypKey) {
    super(__("Kill License")+"...");
    d_dlg = new KillLicenseDlg(parent, crypKey);
  }

  public void actionPerformed(ActionEvent e) {
    // The dialog is built once in the constructor and reused on every invocation.
    d_dlg.doModal();
    if (d_dlg.isKilled())
      Application.getApp().quit();
  }
}
