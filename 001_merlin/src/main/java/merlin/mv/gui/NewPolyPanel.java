package merlin.mv.gui;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

/**
 * Tool panel for drawing a polygonal room: the height of the drawing plane and buttons to close
 * the polygon (which adds the room) or to drop the points placed so far.
 */
public class NewPolyPanel extends APropEditPanel<PolyBuilder>
{
    private final ZLocPnl<PolyBuilder> d_zPnl;
    private final ClosePnl d_closePnl;

    /**
     * Constructor.
     *
     * @param    data       context in which we're working.
     * @param    buttons    which buttons to show, as for guiDialog: OK (close the polygon) and/or
     *                      CANCEL (drop its points).
     */
    public NewPolyPanel(MerlinData data, int buttons)
    {
        d_zPnl = new ZLocPnl<PolyBuilder>();
        // buttons is a guiDialog bit mask. For example, OK | CANCEL shows both buttons, and OK
        // alone shows only Close Polygon.
        d_closePnl = new ClosePnl((buttons & guiDialog.OK) != 0, (buttons & guiDialog.CANCEL) != 0);
        addSection(d_zPnl);
        addSeparator();
        addSection(d_closePnl);
    }

    /**
     * Edits the height (Z) of the plane on which a planar builder draws.
     */
    public static class ZLocPnl<T extends PlanarGeomBuilder> extends APropEditPanel<T>
    {
        /**
         * The class is public and generic so the rectangle and wall panels reuse it for any
         * PlanarGeomBuilder.
         */
        private final MerlinUDF d_zFld;

        public ZLocPnl()
        {
            super(PlanarGeomBuilder.Z_LOC);
            // No range is passed here, unlike the width fields, so the height is not range-checked
            // by this field.
            d_zFld = initValueField(new MerlinUDF(UnitSystem.LENGTH));
            d_zFld.setToolTipText(Intl.__("Height of the plane on which the shape is drawn."));
            new GridBagHelper(this, false).addRow(new Object[] { Intl.__("Z:"), d_zFld });
        }

        protected void updateToProps(T builder)
        {
            builder.setZLoc((UnitDouble) d_zFld.getValue());
        }

        protected void updateFromProps(T builder)
        {
            d_zFld.setValue(builder.getZLoc());
        }
    }

    /**
     * Close (finish) or cancel the polygon.
     */
    private static class ClosePnl extends APropEditPanel<PolyBuilder>
    {
        private final JButton d_closeBtn;
        private final JButton d_cancelBtn;

        public ClosePnl(boolean showClose, boolean showCancel)
        {
            // The panel refreshes whenever a point is added or removed and when the polygon is
            // completed or cancelled, so the enabled states follow the builder.
            super(
                PolyBuilder.POINT_ADDED,
                PolyBuilder.POINT_REMOVED,
                PlanarGeomBuilder.COMPLETED,
                PlanarGeomBuilder.CANCELLED);
            // Both buttons always exist; showClose and showCancel only decide which of them gets a
            // row, so updateFromProps needs no null checks.
            d_closeBtn = new JButton(Intl.__("Close Polygon"));
            addActionListener(d_closeBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    props().closePoly();
                }
            });
            d_cancelBtn = new JButton(Intl.__("Cancel"));
            addActionListener(d_cancelBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    props().cancel();
                }
            });
            GridBagHelper gbh = new GridBagHelper(this, false);
            if (showClose)
                gbh.addRow(new Object[] { d_closeBtn });
            if (showCancel)
                gbh.addRow(new Object[] { d_cancelBtn });
        }

        /**
         * There is no updateToProps. The buttons act through their own commands, and this method
         * only sets their enabled state from the builder.
         */
        protected void updateFromProps(PolyBuilder builder)
        {
            d_closeBtn.setEnabled(builder.canClosePoly());
            d_cancelBtn.setEnabled(builder.canCancelPoly());
        }
    }
}
