/*
 * Modal dialog shown while a floating network license is unavailable. doModal starts a repeating
 * one-minute Swing timer that rechecks authorization and hides the dialog once it succeeds, then
 * stops the timer after the modal call returns. Retry does the same check on demand and otherwise
 * shows the manager's error. Quit ends the manager and exits.
 */
package melvotra.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

public class NetworkWaitDlg extends guiDialog {
  private LicenseManager d_lm;

  private JButton d_detailsBtn, d_quitBtn;

  public NetworkWaitDlg(JFrame parent, LicenseManager lm) {
    super (parent, "Network License");
    d_lm = lm;

    d_detailsBtn = new JButton("Retry...");
    d_detailsBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Hiding the dialog on success ends the modal wait in doModal.
        boolean auth = d_lm.isAuthorized();
        if (!auth) {
          String authMsg = d_lm.getError();
          JOptionPane.showMessageDialog(null, authMsg,
              "License Details", JOptionPane.INFORMATION_MESSAGE);
        } else {
          // authorized now, so close dialog
          setVisible(false);
        }
      }
    });

    d_quitBtn = new JButton("Quit");
    d_quitBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        d_lm.endLicenseManager();
        System.exit(0);
      }
    });

    JComponent[] btns = { d_detailsBtn, d_quitBtn };
    setButtons(btns);

    String message = "Waiting for network license.\n"
      + "Will retry automatically in 1 minute.";
    MultiLineLabel l = new MultiLineLabel(message);
    l.setPreferredSize(new Dimension(200,50));
    getDialogPane().add(l);
  }

  public int doModal() {
    // set a timer to go off every 1 minute, check the license again,
    // and if it's valid, close the dialog
    Timer timer = new Timer(60000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean auth = d_lm.isAuthorized();
        if (auth)
          setVisible(false);
      }
    });
    timer.setRepeats(true);
    timer.start();

    // call the actual do modal
    int status = super.doModal();

    System.out.println("(@*$)  Stopping timer...  (*&$%");
    // Stop the timer once the modal call returns, so it does not keep polling the license after
    // the dialog is gone.
    timer.stop();
    return status;
  }
}
