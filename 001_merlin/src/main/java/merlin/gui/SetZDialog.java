/*
 * Asks for a Z value and whether it applies as absolute or relative. The caller reads getValue and
 * getAbsolute afterwards.
 */
package merlin.gui;

import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import merlin.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;

public class SetZDialog extends guiDialog {

  private final guiValueField<UnitDouble> d_field;
  private guiRadioButton d_absoluteRB;
  private guiRadioButton d_relativeRB;

  public SetZDialog(JFrame frame, MerlinUDF ownerField, UnitDouble curZ) {
    super(frame, Intl.__("Set Z"), 9);

    // The caller's field is shown in the dialog, preloaded with the current Z, and getValue reads
    // it back.
    d_field = ownerField; d_field.setValue(curZ);

    d_absoluteRB = new guiRadioButton(Intl.__("Absolute"));
    // Absolute is the default choice.
    d_absoluteRB.setSelected(true);
    d_relativeRB = new guiRadioButton(Intl.__("Relative"));
    new guiButtonGroup(new AbstractButton[]{d_absoluteRB, d_relativeRB});

    guiPanel panel = getDialogPane();
    panel.setLayout(new GridBagLayout());
    int row = 0;

    // Each control sits in column 0 on its own row. 17 is GridBagConstraints.WEST, which
    // left-aligns it.
    GridBagUtil.add(panel, d_field, 0,row, 1,1, 0, 0,0,0,0, 0.0,0.0, 17);
    GridBagUtil.add(panel, d_absoluteRB,
        0,++row, 1,1, 6, 0,0,0,0, 0.0,0.0, 17);
    GridBagUtil.add(panel, d_relativeRB,
        0,++row, 1,1, 6, 0,0,0,0, 0.0,0.0, 17);
    // Glue takes up the extra space so the controls stay at the top.
    GridBagUtil.addGlue(panel);

  }

  public UnitDouble getValue() {return d_field.getValue();}
  public boolean getAbsolute() {return d_absoluteRB.isSelected() ? true : false;}

}
