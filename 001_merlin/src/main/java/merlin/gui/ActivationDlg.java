/*
 * Configures the library activation dialog for Pathfinder. It passes the product name, a 40×40
 * icon, the app's preferences, the preference keys for license directory and server, and an accent
 * colour.
 */
package merlin.gui;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.MerlinApp;
import merlin.PathfinderLM;

@SuppressWarnings("serial")
public class ActivationDlg extends melvotra.license3.ActivationDlg {

	public ActivationDlg(JFrame parent, PathfinderLM lm) {
		super(	parent, 
				lm,
				"Pathfinder",
				guiUtil.loadMerlinIcon("pathfinder_40x40.png"),
				MerlinApp.getApp().getPrefs(),
				"LicenseDir",
				"LicenseServer",
				new Color(0.61f, 0.93f, 0.76f)
			);
	}

}
