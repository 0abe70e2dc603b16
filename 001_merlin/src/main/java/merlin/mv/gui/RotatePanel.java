/*
 * Builds the rotate tool's panel on ATransformPanel over one RotateManip. An angle section and a
 * base-point section are added after whatever the superclass sets up, and addCompletionPanel then
 * finishes the layout. Each section writes its fields into the manip in updateToProps and
 * refreshes from it in updateFromProps. The base section wraps a LocationPanel and adds a Center
 * button.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;

/**
 * Edits a rotation (or copies by rotation) of the selection about a vertical axis through a base
 * point.
 */
public class RotatePanel extends ATransformPanel<RotateManip>
{
    private final AnglePnl d_anglePnl;
    private final BasePnl d_basePnl;

    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public RotatePanel(MerlinData data)
    {
        super(data, 100);
        d_anglePnl = new AnglePnl();
        d_basePnl = new BasePnl();
        addSeparator();
        addSection(d_anglePnl);
        addSeparator();
        addSection(d_basePnl);
        // The completion panel is added last so that it sits below both sections.
        addCompletionPanel();
    }

    protected String getXformName()
    {
        return Intl.__("Rotate");
    }

    /**
     * The rotation angle.
     */
    private static class AnglePnl extends APropEditPanel<RotateManip>
    {
        private final MerlinUDF d_angleFld;

        public AnglePnl()
        {
            // The angle follows transform changes, cancellation and finished transforms, but not
            // selection changes.
            super(
                RotateManip.TRANSFORM_CHANGED,
                RotateManip.CANCELLED,
                RotateManip.OBJS_TRANSFORMED);
            // Unlike the slope and width fields in this package, no range is passed here. Any
            // value the field gives goes to setAngle.
            d_angleFld = initValueField(new MerlinUDF(UnitSystem.ANGLE));
            GridBagUtil.add(this, new guiLabel(Intl.__("Angle") + ":"), 0, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
        }

        protected void updateFromProps(RotateManip manip)
        {
            d_angleFld.setValue(manip.getAngle());
        }

        protected void updateToProps(RotateManip manip)
        {
            manip.setAngle((UnitDouble) d_angleFld.getValue());
        }
    }

    /**
     * The point the rotation turns about, with a button that puts it at the selection's centre.
     */
    private static class BasePnl extends APropEditPanel<RotateManip>
    {
        private final LocationPanel<RotateManip> d_locPnl;
        private final JButton d_centerBtn;

        public BasePnl()
        {
            // BasePnl passes no keys of its own. The embedded LocationPanel carries them,
            // including SEL_CHANGED, so the base point is refreshed when the selection changes.
            super();
            d_locPnl = new LocationPanel<RotateManip>(
                RotateManip.TRANSFORM_CHANGED,
                RotateManip.SEL_CHANGED,
                RotateManip.CANCELLED,
                RotateManip.OBJS_TRANSFORMED)
            {
                protected void updateFromProps(RotateManip manip)
                {
                    setValue(manip.getBase());
                }

                protected void updateToProps(RotateManip manip)
                {
                    // When the location fields give null, the manip's base is left as it was
                    // rather than cleared.
                    if (getValue() != null)
                        manip.setBase(getValue());
                }
            };
            d_centerBtn = new JButton(Intl.__("Center"));
            addActionListener(d_centerBtn, new IPropEditCommand()
            {
                public void updateProp(boolean ignored)
                {
                    // The Center button does nothing while props() returns null.
                    if (props() != null)
                        props().setBaseToCenter();
                }
            });
            GridBagUtil.add(this, new guiLabel(Intl.__("Base Point")), 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_locPnl, 0, 1, 1, 1, 3, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_centerBtn, 1, 1, 1, 1, 3, 6, 0, 0, 0, 0, 0, GridBagConstraints.NORTHWEST);
        }
    }
}
