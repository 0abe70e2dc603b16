package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A CmdCheckBoxMenuItem is a check box menu item bound to a Command. It takes
 * its text and icon from the Command, executes the Command when triggered,
 * and polls the Command for its enabled and selected state.
 */

public class CmdCheckBoxMenuItem extends JCheckBoxMenuItem implements
		CmdMenuItemInterface {

	private Command d_command;

	/**
	 * Unlike CmdButton, the enabled and selected state stay at their defaults until
	 * updateEnabled() is called.
	 */
	public CmdCheckBoxMenuItem(Command cmd) {

		d_command = cmd;
		setText(cmd.name());
		setIcon(cmd.icon());

		addActionListener(new CmdListener());
		addChangeListener(new HelpListener());
	}

	/**
	 * Updates the status of the Command and sets the enabled and selected
	 * state of the menu item accordingly.
	 */
	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
		setSelected(d_command.isSelected());
	}

	class CmdListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			CmdCheckBoxMenuItem item = (CmdCheckBoxMenuItem) (e.getSource());
			item.d_command.execute();
		}
	}

	class HelpListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			CmdCheckBoxMenuItem item = (CmdCheckBoxMenuItem) (e.getSource());
			// The result is discarded, so this listener has no effect.
			item.isArmed();
		}
	}
}
