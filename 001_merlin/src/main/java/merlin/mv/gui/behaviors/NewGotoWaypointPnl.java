package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.GotoActionBuilder;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.LocationPanel;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Tool panel for adding a goto-waypoint to the selected behavior: the waypoint's location (picked
 * on a room in the view) and arrive radius, and buttons to add the action or cancel.
 */
public class NewGotoWaypointPnl extends APropEditPanel<GotoActionBuilder>
{
    public NewGotoWaypointPnl()
    {
        // This section follows only DEST_CHANGED, so its fields update when a point on a room is
        // picked in the view.
        addSection(new LocationPanel<GotoActionBuilder>(GotoActionBuilder.DEST_CHANGED)
        {
            protected void updateFromProps(GotoActionBuilder builder)
            {
                setValue(builder.getDestLoc());
            }

            // If no room has been picked yet, a typed location is not stored, and the room normal
            // is passed on unchanged.
            protected void updateToProps(GotoActionBuilder builder)
            {
                // a typed location keeps the room it was picked on
                if (getValue() != null && builder.getRoom() != null)
                    builder.setWaypointDest(builder.getRoom(), builder.getRoomNormal(), getValue());
            }
        });
        addSeparator();
        addSection(new RadiusPnl());
        addSeparator();
        addSection(new NewWaitActionPnl.CommitPnl<GotoActionBuilder>());
    }

    /**
     * The arrive radius.
     */
    private static class RadiusPnl extends APropEditPanel<GotoActionBuilder>
    {
        private final MerlinUDF d_radiusFld;

        public RadiusPnl()
        {
            super(GotoActionBuilder.ARRIVE_RADIUS_CHANGED);
            // Zero is accepted as an arrive radius.
            d_radiusFld = initValueField(new MerlinUDF(UnitSystem.LENGTH, DoubleVR.above(0.0, true)));
            d_radiusFld.setToolTipText(Intl.__("Occupants count as arrived once within this distance of the waypoint."));
            new GridBagHelper(this, false).addRow(new Object[] { Intl.__("Arrive Radius:"), d_radiusFld });
        }

        protected void updateToProps(GotoActionBuilder builder)
        {
            builder.setArriveRadius((UnitDouble) d_radiusFld.getValue());
        }

        protected void updateFromProps(GotoActionBuilder builder)
        {
            UnitDouble r = builder.getArriveRadius();
            // A builder with no radius yet shows 0 in Geometry.LENGTH_UNIT instead of an empty
            // field.
            d_radiusFld.setValue(r != null ? r : new UnitDouble(0.0, Geometry.LENGTH_UNIT));
        }
    }
}
