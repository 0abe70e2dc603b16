package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import merlin.Intl;

/**
 * A button that drops down a menu of actions, e.g. the kinds of behavior action that can be added.
 */
@SuppressWarnings("serial")
public class DropDownButton extends JButton {
    private final JPopupMenu d_menu = new JPopupMenu();

    public DropDownButton(Action... actions) {
        super(Intl.__("Add Action") + " \u25be");
        setHorizontalTextPosition(SwingConstants.LEADING);
        // Each action becomes a menu item, in the order given.
        for (Action a : actions)
            d_menu.add(a);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A second click while the menu is open closes it.
                if (d_menu.isVisible())
                    d_menu.setVisible(false);
                else
                    d_menu.show(DropDownButton.this, 0, getHeight());
            }
        });
    }
}
