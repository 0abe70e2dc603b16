package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Tool panel for cutting a thick wall out of rooms: the height of the drawing plane and the wall's
 * thickness.
 */
public class NewWallPanel extends APropEditPanel<WallSubBuilder>
{
    private final NewPolyPanel.ZLocPnl<WallSubBuilder> d_zPnl;
    private final WidthPnl d_widthPnl;

    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public NewWallPanel(MerlinData data)
    {
        d_zPnl = new NewPolyPanel.ZLocPnl<WallSubBuilder>();
        d_widthPnl = new WidthPnl();
        addSection(d_zPnl);
        addSeparator();
        addSection(d_widthPnl);
    }

    /**
     * The wall's thickness. Shift (in the tool) puts the wall on the other side of its line; the
     * field shows the thickness either way.
     */
    private static class WidthPnl extends APropEditPanel<WallSubBuilder>
    {
        private final MerlinUDF d_widthFld;

        public WidthPnl()
        {
            super(WallSubBuilder.WIDTH_CHANGED);
            // Thickness must be strictly above zero, so the side kept in updateToProps is never
            // lost to a zero entry.
            d_widthFld = initValueField(new MerlinUDF(UnitSystem.LENGTH, DoubleVR.above(0.0, false)));
            d_widthFld.setToolTipText(Intl.__("Thickness of the wall (hold Shift to put it on the other side)."));
            new GridBagHelper(this, false).addRow(new Object[] { Intl.__("Thickness:"), d_widthFld });
        }

        protected void updateToProps(WallSubBuilder builder)
        {
            // Example: builder width -0.3 and field 0.2 m give -0.2. A builder width of exactly 0
            // counts as the positive side.
            double w = ((UnitDouble) d_widthFld.getValue()).getValue(Geometry.LENGTH_UNIT);
            // keep the side the wall is on
            builder.setWidth(builder.getWidth() < 0 ? -w : w);
        }

        protected void updateFromProps(WallSubBuilder builder)
        {
            // Only the size is shown here, and the side stays in the builder's sign.
            d_widthFld.setValue(new UnitDouble(Math.abs(builder.getWidth()), Geometry.LENGTH_UNIT));
        }
    }
}
