package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A CmdButton is a JButton bound to a Command. It takes its text, icon and
 * enabled state from the Command, and executes the Command when pressed.
 */
public class CmdButton extends JButton {
	private Command d_command;

	/**
	 * Text, icon and enabled state are read once. Later changes show only after updateEnabled().
	 */
	public CmdButton(Command cmd) {

		d_command = cmd;
		setText(cmd.name());
		setIcon(cmd.icon());
		setEnabled(d_command.isEnabled());

		addActionListener(new CmdListener());
		addChangeListener(new HelpListener());
	}

	/**
	 * Updates the status of the Command and sets the enabled state of the
	 * button accordingly.
	 */
	public void updateEnabled() {
		d_command.updateStatus();
		setEnabled(d_command.isEnabled());
	}

	class CmdListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			CmdButton item = (CmdButton) (e.getSource());
			item.d_command.execute();
		}
	}

	class HelpListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Currently does nothing.
			CmdButton item = (CmdButton) (e.getSource());
		}
	}
}
