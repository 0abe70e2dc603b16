/*
 * Shows the access-denied dialog with a caller-supplied message and three buttons wired to the
 * given LicenseManager. Register runs the manager's registration and closes the dialog on success.
 * Details shows the manager's current error. Quit ends the manager and exits the JVM.
 */
package melvotra.license2;

import static melvotra.Intl.__;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

public class AuthFailedDlg extends guiDialog {
  private LicenseManager d_lm;

  private JButton d_registerBtn, d_detailsBtn, d_quitBtn;

  public AuthFailedDlg(JFrame parent, LicenseManager lm, String message) {
    super (parent, "Access Denied");
    d_lm = lm;

    d_registerBtn = new JButton(__("Register")+"...");
    d_registerBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only a successful registration closes the dialog; on failure it stays open so the user
        // can retry, see details or quit.
        if (d_lm.register()) {
          // registration was successful, so set return status to OK
          // and close dialog
          d_status = 1;
          setVisible(false);
        }
      }
    });

    d_detailsBtn = new JButton(__("Details")+"...");
    d_detailsBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean auth = d_lm.isAuthorized();
        // If the license has become valid, nothing is shown. Note that isAuthorized may itself
        // rewrite the error text that getError returns.
        if (!auth) {
          String authMsg = d_lm.getError();
          JOptionPane.showMessageDialog(null, authMsg,
              "License Details", JOptionPane.INFORMATION_MESSAGE);
        }
      }
    });

    d_quitBtn = new JButton(__("Quit"));
    d_quitBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Shut the license manager down before exit so any checked-out license is released.
        d_lm.endLicenseManager();
        System.exit(0);
      }
    });

    JComponent[] btns = { d_registerBtn, d_detailsBtn, d_quitBtn };
    setButtons(btns);

    MultiLineLabel l = new MultiLineLabel(message);
    l.setPreferredSize(new Dimension(200,50));
    getDialogPane().add(l);
  }
}
