/*
 * Shows an internal-error message in a resizable dialog. A grid-bag layout holds a multi-line
 * label preset to a default message above a horizontal separator, and setMsg replaces the label's
 * text.
 */
package merlin.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import merlin.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiSeparator;

@SuppressWarnings("serial")
public class ActionErrorDialog extends guiDialog {
	private MultiLineLabel d_labMsg;
	
	public ActionErrorDialog(JFrame parentFrame) {
		super(parentFrame, Intl.__("Pathfinder Error"), 1);
		setResizable(true);

		Container p = getDialogPane();
		p.setLayout(new GridBagLayout());
		
		final String DEFAULT_MSG = Intl.__("Pathfinder has encountered an internal error.");

		d_labMsg = new MultiLineLabel(DEFAULT_MSG);
		// Fixes the label's preferred size at 480×180. It fills vertically with weighty 1.0, so
		// resizing gives it the extra height, and a 12-pixel bottom inset keeps it off the
		// separator.
		d_labMsg.setPreferredSize(new Dimension(480, 180));
		GridBagUtil.add(p, d_labMsg, 0, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);
		GridBagUtil.add(p, new guiSeparator(), 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
	}
	
	public void setMsg(String msg) { d_labMsg.setText(msg); }
}
