/*
 * Shows a modal registration dialog with the current license description, a read-only site code
 * that has a copy button, and an editable site key field that has a paste button. It then saves
 * the entered key through CrypKeyAPI and reports the outcome in message boxes. doModal builds the
 * layout and runs the base dialog. On status 1 it calls register, whose boolean result picks
 * between returning 1 and 8.
 */
package melvotra.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

public class RegisterDlg extends guiDialog
{
    private guiTFWithButton d_siteCodeField;
    private guiTFWithButton d_siteKeyField;

    /**
     * License manager that supplies the description shown at the top, plus the authorization check
     * and error text read after the key is saved.
     */
    private CrypKeyLM d_ck;

    public RegisterDlg(JFrame parentFrame, CrypKeyLM mgr)
    {
        super(parentFrame, Intl.__("Register"), 9);
        d_ck = mgr;
    }

    @Override
    public int doModal()
    {
        Container c = getDialogPane();
        c.setLayout(new GridBagLayout());
        // Row counter: the description and site code rows advance it, while the site key row
        // reuses the last value, so the grid has rows 0, 1 and 2.
        int row = 0;
        GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 3, 1,
            6, 0, 0, 0);
        GridBagUtil.add(c, new guiLabel(Intl.__("Site Code:")), 0, row, 1, 1, 12, 0,
            0, 0, 0, 0.0, 0.0, 17);
        // The site code is read from CrypKeyAPI once, when the dialog is built, and the user
        // cannot edit it; its button only copies the text out.
        d_siteCodeField = new guiTFWithButton(new ClipboardTextArea(CrypKeyAPI.getSiteCode2()));
        d_siteCodeField.getTextField().setEditable(false);
        d_siteCodeField.setButtonCommand(new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));
        // Sets the width to 300 pixels and keeps the field's own preferred height.
        d_siteCodeField.setPreferredSize(new Dimension(300, d_siteCodeField.getPreferredSize().height));
        GridBagUtil.add(c, d_siteCodeField, 1, row++, 2, 1, 12,
            12, 0, 0, 2, 1.0, 1.0);
        GridBagUtil.add(c, new guiLabel(Intl.__("Site Key:")), 0, row, 1, 1, 12, 0,
            0, 0, 0, 0.0, 0.0, 17);
        d_siteKeyField = new guiTFWithButton(new ClipboardTextArea());
        d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(d_siteKeyField.getTextField()));
        GridBagUtil.add(c, d_siteKeyField, 1, row, 1, 1, 12, 12,
            0, 0, 2, 1.0, 1.0, 17);
        
        // The layout must be complete before this call, because the base dialog blocks here until
        // it is closed and then returns its status.
        int status = super.doModal();

        // Only status 1 triggers registration, and a failed registration returns 8 instead of 1;
        // any other status is returned unchanged.
        if( status == 1 ) {
            // call code to register
            if( register() ) {
                return 1;
            } else {
                return 8;
            }
        }
        
        return status;
    }

    /**
     * Register using the entered site key
     * @return true if the product is authorized afterwards
     */
    public boolean register()
    {
        // Runs the base dialog's validation before the site key text is read.
        super.validateData(true, true);
        // A nonzero result from saving the key counts as failure and is shown with its code and
        // CrypKeyAPI's explanation. Zero goes on to ask the license manager whether the product is
        // now authorized.
        int err = CrypKeyAPI.saveSiteKey(d_siteKeyField.getTextField().getValue());
        if( err != 0 ) {
            String crypError = CrypKeyAPI.explainErr(3, err);
            JOptionPane.showMessageDialog(null, "Software Licensing Error (" + err + ").\n" + crypError,
                "Access Denied", JOptionPane.ERROR_MESSAGE);
            return false;
        } else if( d_ck.isAuthorized() ) {
            String message = Intl.__("Registration Successful.") + "\n\n" + d_ck.getLicenseDesc();
            JOptionPane.showMessageDialog(null, message, Intl.__("Thank You"), JOptionPane.INFORMATION_MESSAGE);
            return true;
        } else {
            // The key was saved but the product is still not authorized, so the manager's error
            // text is shown and false is returned.
            String message = d_ck.getError();
            JOptionPane.showMessageDialog(this, message, "Access Denied", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
    }
}
