/*
 * Combo box bound to a Command: every action event it fires executes the Command, and
 * updateEnabled refreshes the Command's status before copying its enabled flag onto the box.
 */
package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class CmdComboBox extends JComboBox
{
    private Command d_command;

    public CmdComboBox(Command cmd)
    {
        super();
        d_command = cmd;

        addActionListener(new CmdListener());
    }

    public void updateEnabled()
    {
        d_command.updateStatus();
        setEnabled(d_command.isEnabled());
    }

    class CmdListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            CmdComboBox item = (CmdComboBox) (e.getSource());
            item.d_command.execute();
        }
    }
}
