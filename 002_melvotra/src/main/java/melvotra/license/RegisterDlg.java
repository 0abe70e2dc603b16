/*
 * Builds a registration dialog that shows the current license summary and this machine's site
 * code, and accepts a site key typed or pasted by the user. When the dialog validates, the key is
 * handed to the license manager's saveSiteKey. A rejected key makes validation fail and, when
 * warnings are requested, shows the library's explanation of the error code.
 */
package melvotra.license;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;
import melvotra.license2.ClipboardTextArea;

/**
 *  The dialog displayed to allow user to enter a license key.
 */

public class RegisterDlg extends guiDialog
{
    private guiTFWithButton d_siteCodeField;
    private guiTFWithButton d_siteKeyField;
    /**
     * Supplies the summary text and site code, and stores the key entered by the user.
     */
    private LicenseManager d_ck;

    public RegisterDlg(LicenseManager ck)
    {
	// 9 is always passed as the style flags; 32 is OR'd in only when the application has an open
	// document.
	super(null, Intl.__("Register"),
	      9 |
	      ((Application.getApp().getDocument() == null) ? 0 :
	       32));
	setHelpIDString("site_key");

	d_ck = ck;
    }

    public int doModal()
    {
	Container c = getDialogPane();
	final int H18 = 18;

	c.setLayout(new GridBagLayout());
	// row advances after each full-width line; the site key row is last, so row is not advanced
	// after it.
	int row = 0;
	GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()),
			0, row++, 3, 1, 6,
			0, 0, 0);
	GridBagUtil.add(c, new guiLabel("To Register PyroSim:"), 0, row++, 3, 1,
			12, 0, 0, 0);
	GridBagUtil.add(c, new guiLabel("1) Contact Thunderhead Engineering with the Site Code shown below."),
			0, row++, 3, 1, 6,
			H18, 0, 0);
	GridBagUtil.add(c, new guiLabel("2) Enter the provided Site Key."),
			0, row++, 3, 1, 6,
			H18, 0, 0);
	GridBagUtil.add(c, new guiLabel("3) Click OK to activate the license."),
			0, row++, 3, 1, 6,
			H18, 0, 0);
	GridBagUtil.add(c, new guiLabel(Intl.__("Site Code")), 0, row, 1, 1,
			12, 0, 0, 0,
			0, 0.0, 0.0, GridBagConstraints.WEST);
	// The site code is fetched once, when the dialog is built, and shown read-only with a copy
	// button.
	d_siteCodeField = new guiTFWithButton(new ClipboardTextArea(
		d_ck.getSiteCode()));
	d_siteCodeField.getTextField().setEditable(false);
	d_siteCodeField.setButtonCommand(
		    new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));
	GridBagUtil.add(c, d_siteCodeField, 1, row++, 2, 1,
			12, 12, 0, 0,
			GridBagConstraints.HORIZONTAL, 1.0, 1.0);

	GridBagUtil.add(c, new guiLabel(Intl.__("Site Key")),
			0, row, 1, 1, 12, 0, 0, 0,
			0, 0.0, 0.0, GridBagConstraints.WEST);
	// The key field starts empty and gets a paste button instead of a copy button.
	d_siteKeyField = new guiTFWithButton(new ClipboardTextArea());

	d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(
		   d_siteKeyField.getTextField()));
	GridBagUtil.add(c, d_siteKeyField, 1, row, 1, 1,
			12, 12, 0, 0,
			GridBagConstraints.HORIZONTAL, 1.0, 1.0, GridBagConstraints.WEST);

	// pack runs after every component is added so the dialog is sized to fit them.
	pack();

	return super.doModal();
    }

    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The base class result is discarded; the return value depends only on whether saveSiteKey
        // accepts the key.
        super.validateData(showWarn, allowModify);

	// The key is saved on every validation call, even when showWarn is false.
	int err = d_ck.saveSiteKey(d_siteKeyField.getTextField().getValue());
	if(err != LicenseManager.SITE_KEY_OK)
	{
	    if(showWarn)
	    {
		// EXP_SAVE_SITEKEY_ERR tells explainErr to read err as a site-key status code.
		String crypError = d_ck.explainErr(LicenseManager.EXP_SAVE_SITEKEY_ERR, err);

		// Show error message
		JOptionPane.showMessageDialog(null, 
				  "Software Licensing Error (" + err + ").\n" +
				  crypError,
				  "Access Denied",
				  JOptionPane.ERROR_MESSAGE);
	    }
	
	    return false;
	}
	
	return true;
    }
}
