/*
 * Asks for the name of a new behavior and, optionally, an existing behavior to base it on. The
 * check box is linked to a combo box listing the existing behaviors, and getBaseBehavior returns
 * the chosen one only while the box is checked.
 */
package merlin.gui;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;

public class NewBehaviorDlg extends guiDialog {

    private final JTextField d_nameFld = new JTextField(Intl.__("Behavior"));
    private final guiCheckBox d_baseBehaviorCheckBox = new guiCheckBox(Intl.__("Based On:"));
    private final MerlinComboBox<Behavior> d_baseBehaviorCB;

    public NewBehaviorDlg(JFrame owner, MerlinData data) {
        super(owner, Intl.__("New Behavior"), 9);

        // The combo box lists every behavior in the data with the default filter and name sorting.
        d_baseBehaviorCB = new MerlinComboBox<Behavior>(data, Behavior.class);

        LinkStatus.link(d_baseBehaviorCheckBox, new Component[] { d_baseBehaviorCB });

        GridBagHelper helper = new GridBagHelper(getDialogPane());
        helper.addRow(new Object[] { Intl.__("Name:"), d_nameFld, 1.0 });
        helper.addRow(new Object[] { d_baseBehaviorCheckBox, d_baseBehaviorCB, 1.0 });
        helper.finalizeRows();

        // Starts with no base behavior chosen; the default name text is preselected in the field.
        d_baseBehaviorCheckBox.setSelected(false);
        d_baseBehaviorCheckBox.requestFocusInWindow();
        d_nameFld.selectAll();
    }

    /**
     * Overrides Component.getName to return the typed name rather than the component's own name.
     */
    public String getName() {
        return d_nameFld.getText();
    }

    /**
     * Null whenever the check box is unchecked, whatever the combo box shows.
     */
    public Behavior getBaseBehavior() {
        return d_baseBehaviorCheckBox.isSelected() ? (Behavior) d_baseBehaviorCB.getSelectedItem() : null;
    }
}
