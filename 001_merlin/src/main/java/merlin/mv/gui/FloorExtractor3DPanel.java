/*
 * Property panel for a FloorExtractor3D, stacking four sections with separators between them: the
 * pick point, the slope, head-height and gap-tolerance limits, a search-hidden-geometry switch,
 * and an Extract button. Each section copies its values to the extractor in updateToProps and back
 * in updateFromProps. Editing the pick point also looks up the imported geometry at that point and
 * hands it to the extractor along with the point. The Extract button's enabled state is rechecked
 * on pick point changes.
 */
package merlin.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

public class FloorExtractor3DPanel extends APropEditPanel<FloorExtractor3D>
{
    /**
     * Anonymous location section keyed to pick point changes; it fills the X, Y and Z fields from
     * the extractor's pick point.
     */
    private final LocationPanel<FloorExtractor3D> d_locPanel =
        new LocationPanel<FloorExtractor3D>(FloorExtractor3D.PICK_POINT_CHANGED)
        {
            protected void updateFromProps(FloorExtractor3D floorExtractor3D)
            {
                // A null pick point shows as the origin, because LocationPanel.setValue replaces
                // null with a zero point in meters.
                setValue(floorExtractor3D.getPickPoint());
            }
            protected void updateToProps(FloorExtractor3D floorExtractor3D)
            {
                UnitPoint3D udp = getValue();
                MerlinData data = MerlinApp.getApp().getData();
                // Searches the application's geometry locator for ImportedGeom objects at the
                // typed point, expressed in the geometry length unit.
                PointGeomFinder finder = new PointGeomFinder(
                    udp.getPoint3dValue(Geometry.LENGTH_UNIT), 0.000001, ImportedGeom.class);
                data.geomLocation.getLocator().find(finder.test, finder.result, false);
                // The point is stored with the first geometry in the results map's key order, or
                // with null when nothing was found, so a point over empty space still updates the
                // extractor.
                floorExtractor3D.setPickPoint(udp, finder.getResults().isEmpty() ? null :
                    (ImportedGeom)finder.getResults().keySet().iterator().next());
            }
        };
    private final PropPanel d_propPanel = new PropPanel();
    private final VisPanel d_visPnl;
    private final ExtractPanel d_extractPnl = new ExtractPanel();
    
    /**
     * Sections are added top to bottom in this order, with a separator between each pair.
     */
    public FloorExtractor3DPanel()
    {
        d_visPnl = new VisPanel();
        addSection(d_locPanel);
        addSeparator();
        addSection(d_propPanel);
        addSeparator();
        addSection(d_visPnl);
        addSeparator();
        addSection(d_extractPnl);
    }

    private static class ExtractPanel extends APropEditPanel<FloorExtractor3D>
    {
        private final JButton d_extractBtn;
        
        public ExtractPanel()
        {
            // Keyed to pick point changes; updateFromProps then re-reads canExtractFloor to enable
            // or disable the button.
            super(FloorExtractor3D.PICK_POINT_CHANGED);
            d_extractBtn = initButton(new JButton(Intl.__("Extract")));

            // A click calls extractFloor directly on the extractor returned by props().
            d_extractBtn.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent event)
                    {
                        props().extractFloor();
                    }
                });

            add(d_extractBtn);
        }

        protected void updateFromProps(FloorExtractor3D floorExtractor3D)
        {
            d_extractBtn.setEnabled(floorExtractor3D.canExtractFloor());
        }
    }
    
    private static class VisPanel extends APropEditPanel<FloorExtractor3D>
    {
        private final guiCheckBox d_searchHidden;

        public VisPanel()
        {
            // Only the search-hidden flag is mirrored, both ways, between the checkbox and the
            // extractor.
            super(FloorExtractor3D.SEARCH_HIDDEN_CHANGED);
            d_searchHidden = initButton(new guiCheckBox(Intl.__("Search Hidden Geometry")));
            new GridBagHelper(this).addRow(new Object[] { d_searchHidden });
        }
        
        protected void updateToProps(FloorExtractor3D floorExtractor3D)
        {
            floorExtractor3D.setSearchHidden(d_searchHidden.isSelected());
        }

        protected void updateFromProps(FloorExtractor3D floorExtractor3D)
        {
            d_searchHidden.setSelected(floorExtractor3D.searchHidden());
        }
    }
    
    private static class PropPanel extends APropEditPanel<FloorExtractor3D>
    {
        private final guiUnitDoubleField d_maxSlopeFld;
        private final guiUnitDoubleField d_maxHeadHeight;
        private final guiUnitDoubleField d_gapTolerance;
        
        /**
         * Constructs a new PropPanel.
         */
        public PropPanel()
        {
            super(
                FloorExtractor3D.GAP_TOLERANCE,
                FloorExtractor3D.HEAD_HEIGHT_CHANGED,
                FloorExtractor3D.SLOPE_CHANGED);

            // Slope is entered in degrees between 0 and 90, head height in meters above 0, and gap
            // tolerance above 0.
            d_maxSlopeFld = initValueField(
                new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, true, false)), true);
            d_maxHeadHeight = initValueField(new MerlinUDF(SI.METER, DoubleVR.above(0.0, true)), true);
            d_gapTolerance = initValueField(
                new MerlinUDF(6, DoubleVR.above(0.0, true)), true);

            guiLabel maxSlopeLabel = new guiLabel(Intl.__("Max Slope: "));
            maxSlopeLabel.setToolTipText(Intl.__("Maximum traversable slope of 3D geometry."));
            guiLabel maxHeadLabel = new guiLabel(Intl.__("Max Head Height:"));
            maxHeadLabel.setToolTipText(
                Intl.__("Height at which to cut obstructions from the floor."));
            guiLabel gapLabel = new guiLabel(Intl.__("Gap Tolerance:"));
            gapLabel.setToolTipText(Intl.__(
                "Minimum width of allowable gaps between walls (gaps smaller than this size are "
                + "closed)."));
                
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(new Object[]{maxSlopeLabel, d_maxSlopeFld});
            gbh.addRow(new Object[]{maxHeadLabel, d_maxHeadHeight});
            gbh.addRow(new Object[]{gapLabel, d_gapTolerance});
        }

        /**
         * All three limits are set inside one pause and resume pair rather than one at a time.
         */
        protected void updateToProps(FloorExtractor3D floorExtractor3D)
        {
            floorExtractor3D.pause();
            floorExtractor3D.setMaxHeadHeight(
                (UnitDouble)d_maxHeadHeight.getValue());
            floorExtractor3D.setMaxSlope((UnitDouble)d_maxSlopeFld.getValue());
            floorExtractor3D.setGapTolerance((UnitDouble)d_gapTolerance.getValue());
            floorExtractor3D.resume();
        }

        /**
         * Reloads all three fields at once, whichever limit changed.
         */
        protected void updateFromProps(FloorExtractor3D floorExtractor3D)
        {
            d_maxSlopeFld.setValue(floorExtractor3D.getMaxSlope());
            d_maxHeadHeight.setValue(floorExtractor3D.getMaxHeadHeight());
            d_gapTolerance.setValue(floorExtractor3D.getGapTolerance());
        }
    }
}
