package melvotra.license2.crypkey;

import static melvotra.Intl.__;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

public class KillLicenseDlg extends guiDialog {
  private CrypKeyLM d_ck;
  private guiTFWithButton d_confCode;
  private String d_confirmationCode;
  private boolean d_killed;

  public KillLicenseDlg(JFrame parentFrame, CrypKeyLM ck) {
    // The dialog shows the current license, a warning, the 'Remove Now' button and a read-only
    // confirmation code that can be copied.
    super(parentFrame, __("Remove License"), 16);
    d_ck = ck;

    Container c = getDialogPane();
    c.setLayout(new GridBagLayout());

    int row = 0;

    // a label showing information about the license
    GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()),
        0, row++, 2, 1, 6, 0, 0, 0);

    // add the message about what this does
    MultiLineLabel msg = new MultiLineLabel(__("ATTENTION! Clicking 'Remove Now' will destroy the license on this computer.  You will not be able to run the program again until you obtain a new license from Thunderhead Engineering Consultants. You MUST provide Thunderhead with the Confirmation Code (shown after removing the license) to receive a new Site Key."));
    GridBagUtil.add(c, msg, 0, row++, 2, 1, 12, 0, 0, 0);

    // add the 'Remove Now' button
    JButton killButton = new JButton(__("Remove Now")+"...");
    killButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Confirming disables the button even when the removal fails, so removal can be tried once
        // per dialog.
        d_killed = killPressed();
        if (d_killed) {
          // make the kill button disabled
          ((JButton)e.getSource()).setEnabled(false);
        }
      }
    });

    GridBagUtil.add(c, killButton, 0, row++, 3, 1,
        18, 0, 0, 0, 0, 0.0, 0.0, 10);

    // make a label and a text field to hold the confirmation code
    GridBagUtil.add(c, new guiLabel(__("Confirmation Code")),
        0, row, 1, 1, 18, 0, 0, 0, 3, 0.0, 1.0, 17);

    d_confCode = new guiTFWithButton(new ClipboardTextArea());
    // The code can only be copied with the button, not edited.
    d_confCode.getTextField().setEditable(false);
    d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(
          d_confCode.getTextField()));
    // Keeps the field's natural height and widens it to fit the code.
    int h = (int) d_confCode.getPreferredSize().getHeight();
    d_confCode.setPreferredSize(new Dimension(300, h));
    GridBagUtil.add(c, d_confCode, 1, row, 1, 1,
        18, 12, 0, 0, 2, 1.0, 0.0, 17);

    pack();
    pack();
  }

  /**
   * Returns the user's answer, not whether the removal succeeded.
   */
  private boolean killPressed() {
    // returns 'true' if the user confirmed removing the license

    // bring up Are You Sure? Dialog describing what terminating the
    // license will do and let user cancel
    boolean really = JOptionPane.showConfirmDialog(this,
        __("Are you sure you want to terminate this license and Exit?"),
        __("Remove License"),
        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;

    if (really) {
      // terminate the license
      LMReturn ret = CrypKeyAPI.killLicense();

      // refresh the authorization state after the kill
      CrypKeyAPI.getAuthorization2(0);

      if (ret.success() && ret.getMessage() != null) {
        // get the confirmation code and show it to the user (and
        // write it to disk too)
        d_confirmationCode = ret.getMessage();
        d_confCode.getTextField().setText(d_confirmationCode);
        try {
          // Appends to KillConf.txt in the working directory, so codes from earlier removals are
          // kept.
          FileWriter w = new FileWriter("KillConf.txt", true);
          w.write("License Killed. Date: "+
              DateFormat.getDateInstance(DateFormat.SHORT)
              .format(new Date())
              +" Confirmation Code: "
              +d_confirmationCode+"\n");
          w.close();
        } catch (IOException ee) {
          // tell the user to be sure to save the confirmation code
          JOptionPane.showMessageDialog(this,
              __("WARNING: Failed to write Confirmation Code to a file, so BE\n"
                +"SURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\n"
                +"you a replacement Site Key if you don't provide the correct\n"
                +"Confirmation Number.\n\nConfirmation Code:")+d_confirmationCode,
                __("Important"), JOptionPane.WARNING_MESSAGE);
        }
      } else {
        // kill license was not successful. Bring up a dialog
        JOptionPane.showMessageDialog(this, __("Error removing license")+" ("+
          ret.getError()+")\n"+ret.getMessage(),
          __("Couldn't Kill License"), JOptionPane.ERROR_MESSAGE);
      }
    }

    // A failed removal still returns true, so callers treat the license as removed and quit.
    return really;
  }

  // returns 'true' once the user has confirmed removing the license
  public boolean isKilled() {
    return d_killed;
  }
}
