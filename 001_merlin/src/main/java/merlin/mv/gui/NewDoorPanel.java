/*
 * Builds the door tool's panel from two sections over one DoorBuilder: one edits the maximum width
 * and depth, the other the force-as-exit flag. Each section copies its fields into the builder in
 * updateToProps and reads the builder's values back into its fields in updateFromProps.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Tool panel for new doors: the widest door a click makes, the thickest wall it may cross, and
 * whether the door is made an exit.
 */
public class NewDoorPanel extends APropEditPanel<DoorBuilder>
{
    /**
     * Constructor.
     */
    public NewDoorPanel()
    {
        // The sections are stacked in the order they are added, with the separator between them.
        addSection(new SizePnl());
        addSeparator();
        addSection(new ExitPnl());
    }

    /**
     * Maximum width and depth.
     */
    private static class SizePnl extends APropEditPanel<DoorBuilder>
    {
        private final MerlinUDF d_widthFld;
        private final MerlinUDF d_depthFld;

        public SizePnl()
        {
            // The size section is built with the builder's width and depth change keys, and its
            // fields follow both values.
            super(DoorBuilder.WIDTH_CHANGED, DoorBuilder.DEPTH_CHANGED);
            d_widthFld = initValueField(new MerlinUDF(UnitSystem.SHORT_LENGTH, DoubleVR.above(0.0, false)));
            d_widthFld.setToolTipText(Intl.__("Width of a door made by a single click."));
            // Both fields require a value above zero. The only difference between their ranges is
            // this flag, which is true here and false for the width.
            d_depthFld = initValueField(new MerlinUDF(UnitSystem.SHORT_LENGTH, DoubleVR.above(0.0, true)));
            d_depthFld.setToolTipText(Intl.__("Thickest wall a door may cross to join two rooms."));
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new Object[] { Intl.__("Max Width:"), d_widthFld });
            gbh.addRow(new Object[] { Intl.__("Max Depth:"), d_depthFld });
        }

        protected void updateToProps(DoorBuilder builder)
        {
            // Both setters sit between pause and resume so that width and depth change together.
            // Any new setter belongs inside the same bracket.
            builder.pause();
            builder.setMaxWidth((UnitDouble) d_widthFld.getValue());
            builder.setMaxDepth((UnitDouble) d_depthFld.getValue());
            builder.resume();
        }

        protected void updateFromProps(DoorBuilder builder)
        {
            d_widthFld.setValue(builder.getMaxWidth());
            d_depthFld.setValue(builder.getMaxDepth());
        }
    }

    /**
     * Whether the door is an exit.
     */
    private static class ExitPnl extends APropEditPanel<DoorBuilder>
    {
        private final guiCheckBox d_exitCB;

        public ExitPnl()
        {
            // The exit section gets only the force-exit key, so changes to width or depth don't
            // refresh the checkbox.
            super(DoorBuilder.FORCEEXIT_CHANGED);
            d_exitCB = initButton(new guiCheckBox(Intl.__("Force as Exit")));
            d_exitCB.setToolTipText(Intl.__("Make the door an exit even if it joins two rooms."));
            new GridBagHelper(this, false).addRow(new Object[] { d_exitCB });
        }

        protected void updateToProps(DoorBuilder builder)
        {
            builder.setForceAsExit(d_exitCB.isSelected());
        }

        protected void updateFromProps(DoorBuilder builder)
        {
            d_exitCB.setSelected(builder.isForceAsExit());
        }
    }
}
