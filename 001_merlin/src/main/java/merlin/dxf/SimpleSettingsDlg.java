/*
 * Asks which unit the DXF coordinates use, shows the model's bounding box converted into the
 * application's length unit, and lets the user choose whether to build a background image and in
 * what colour. The unit list is fixed plus a Custom entry, and choosing Custom reveals a field
 * that gives the size of one model unit. The width, depth and height labels refresh on each combo
 * change and each key release in that field. Values come from the given Settings at construction,
 * and getSettings returns an edited clone, leaving that object unmodified.
 */
package merlin.dxf;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

public class SimpleSettingsDlg extends guiDialog
{
    private final guiComboBox<Unit> d_unitsCB;
    private final Settings d_settings;

    private final guiLabel d_widthLbl;
    private final guiLabel d_heightLbl;
    private final guiLabel d_depthLbl;

    private final guiUnitDoubleField d_customUnitFld;

    private final AABox d_modelBounds;

    /**
     * This sentinel is compared by identity with the combo's selection to detect the Custom
     * choice.
     */
    private final static Unit CUSTOM_UNIT =
        Unit.ONE.alternate(Intl.__("Custom"));

    private final guiCheckBox d_bgimage;
    private final ColorButton d_bgimageColor;

    public SimpleSettingsDlg(JFrame prnt,
                             Settings set,
                             AABox modelBounds)
    {
        super(prnt, Intl.__("DXF Units"), 9);

        d_settings = set;
        d_modelBounds = modelBounds;
        d_unitsCB = getLengthUnitCB();

        // The field starts at 1 metre and its range is above zero.
        d_customUnitFld = new guiUnitDoubleField(1.0,
                                                 DoubleVR.above(0, false),
                                                 SI.METER);

        guiLabel unitsLbl = new guiLabel(Intl.__("Please specify the dxf's units."));
        guiLabel oneLbl = new guiLabel(Intl.__("1 model unit = "));
        final guiPanel customPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        customPnl.add(oneLbl);
        customPnl.add(d_customUnitFld);

        d_widthLbl = new guiLabel();
        d_heightLbl = new guiLabel();
        d_depthLbl = new guiLabel();

        d_bgimage = new guiCheckBox(Intl.__("Create background image from 2D data"));
        d_bgimageColor = new ColorButton();

        guiLabel bgimageColorLbl = new guiLabel(Intl.__("Background color:"));

        LinkStatus.link(d_bgimage, new Component[]{bgimageColorLbl, d_bgimageColor});

        //-----------------------------------------------------------------------------
        // add listeners

        d_unitsCB.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The custom panel is visible only while Custom is selected.
                    customPnl.setVisible(d_unitsCB.getSelectedItem() == CUSTOM_UNIT);
                    updateBoundsLbl();
                }
            });

        // Refreshing on key release makes the labels follow typing as it happens.
        d_customUnitFld.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent e)
                { updateBoundsLbl(); }
            });

        //-----------------------------------------------------------------------------
        // layout

        guiPanel pane = getDialogPane();

        GridBagHelper helper = new GridBagHelper(pane);

        int i = 0;
        helper.addRow(unitsLbl, 2);
        helper.addIdentRow(d_unitsCB, customPnl);
        helper.addRow(d_widthLbl, 2);
        helper.addRow(d_depthLbl, 2);
        helper.addRow(d_heightLbl, 2);
        helper.addFilledRow(new JSeparator());
        helper.addRow(d_bgimage, 2);
        helper.addIdentRow(bgimageColorLbl, d_bgimageColor);
        helper.finalizeRows();

        loadSettings();

        // size the dialog with the custom unit panel shown
        customPnl.setVisible(true);
        pack();
        // It is hidden again after pack, so the dialog keeps room for the panel if Custom is
        // chosen later.
        customPnl.setVisible(d_unitsCB.getSelectedItem() == CUSTOM_UNIT);
    }

    private void loadSettings()
    {
        Unit srcLenUnit = d_settings.getUnitVal(Settings.SRC_LENGTH_UNIT);
        // A stored unit that is not in the list, such as a custom alias from an earlier
        // getSettings, selects Custom. The field still shows its initial 1 metre, not the stored
        // value.
        if(!d_unitsCB.contains(srcLenUnit))
            srcLenUnit = CUSTOM_UNIT;

        d_unitsCB.setSelectedItem(srcLenUnit);
        updateBoundsLbl();

        boolean bgimage = d_settings.getBoolVal(Settings.ADD_BG_IMAGE);
        Color bgcolor = d_settings.getVal(Settings.BG_IMAGE_COLOR);

        d_bgimage.setSelected(bgimage);
        d_bgimageColor.setColor(bgcolor);
    }

    /**
     * Converts len from loc to glob and appends the unit name; e.g. 250 with loc centimetre and
     * glob metre gives 2.5 followed by the metre's name.
     */
    private static String toString(double len, Unit loc, Unit glob)
    { return Global.format(UnitDouble.convert(len, loc, glob)) + " " + glob.toString(); }

    private void updateBoundsLbl()
    {
        final String w; // width
        final String h; // height
        final String d; // depth

        Unit loc = getSourceLengthUnit();
        Unit glob = MerlinApp.getApp().getUnitSystem().getLength();

        // loc is null when the custom field fails validation, and all three labels then show "?".
        if(loc == null)
        {
            w = "? " + glob.toString();
            d = w;
            h = w;
        }
        else
        {
            Point3d min = d_modelBounds.getMin();
            Point3d max = d_modelBounds.getMax();

            // x maps to width, y to depth and z to height.
            w = toString(max.x - min.x, loc, glob);
            d = toString(max.y - min.y, loc, glob);
            h = toString(max.z - min.z, loc, glob);
        }

        d_widthLbl.setText(String.format(Intl.__("Model Width:  %s"), w));
        d_depthLbl.setText(String.format(Intl.__("Model Depth:  %s"), d));
        d_heightLbl.setText(String.format(Intl.__("Model Height: %s"), h));
    }

    private static guiComboBox<Unit> getLengthUnitCB()
    {
        guiComboBox<Unit> cb =
            new guiComboBox<Unit>(SI.MILLI(SI.METER),
                                  SI.CENTI(SI.METER),
                                  SI.DECI(SI.METER),
                                  SI.METER,
                                  SI.HECTO(SI.METER),
                                  SI.KILO(SI.METER),
                                  NonSI.INCH,
                                  NonSI.FOOT,
                                  NonSI.YARD,
                                  CUSTOM_UNIT);
        // Index 1 is centimetre, matching the default source unit in Settings.
        cb.setSelectedIndex(1);
        cb.setEditable(false);

        return cb;
    }

    private Unit getSourceLengthUnit()
    {
        Unit u = (Unit)d_unitsCB.getSelectedItem();
        // Identity against the sentinel decides custom.
        if(u != CUSTOM_UNIT)
            return u;
        else
        {
            if(!d_customUnitFld.validateData(false, false))
                // invalid data
                return null;
            else
            {
                UnitDouble ud = (UnitDouble)d_customUnitFld.getValue();
                // The unit is the field's unit scaled by its number, so 0.3048 m gives a unit of
                // 0.3048 metres named Custom.
                return ud.getUnit().multiply(ud.getValueNoUnit()).alias(Intl.__("Custom"));
            }
        }
    }

    public Settings getSettings()
    {
        // The clone lets the edits below replace entries without touching d_settings.
        Settings settings = (Settings)d_settings.clone();

        settings.set(Settings.SRC_LENGTH_UNIT, getSourceLengthUnit());
        settings.set(Settings.ADD_BG_IMAGE, d_bgimage.isSelected());
        settings.set(Settings.BG_IMAGE_COLOR, d_bgimageColor.getColor());

        return settings;
    }
}
