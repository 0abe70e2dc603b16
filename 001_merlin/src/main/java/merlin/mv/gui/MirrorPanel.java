/*
 * Mirror transform panel. With a maxCopies of 1 it shows the normal/copy choice without a count
 * field, then the mirror plane section, then the transform and cancel buttons added last by
 * addCompletionPanel.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

public class MirrorPanel extends ATransformPanel<MirrorManip>
{
    private final PlanePnl d_planePnl;

    /**
     * Constructor.
     *
     * @param    data     context in which we're working.
     */
    public MirrorPanel(MerlinData data)
    {
        super(data, 1);
        d_planePnl = new PlanePnl();
        addSeparator();
        addSection(d_planePnl);
        addCompletionPanel();
    }

    protected String getXformName()
    {
        return Intl.__("Mirror");
    }
    
    /**
     * Panel for editing the plane
     */
    private static class PlanePnl extends PlanePanel<MirrorManip>
    {
        /**
         * Passes the transform-changed, cancelled and transformed keys to the base panel;
         * updateFromProps shows the manip's plane and updateToProps writes edits back with
         * setPlane.
         */
        public PlanePnl()
        {
            super(
                Intl.__("Mirror Plane"),
                MirrorManip.TRANSFORM_CHANGED,
                MirrorManip.CANCELLED,
                MirrorManip.OBJS_TRANSFORMED);
        }
        protected void updateFromProps(MirrorManip manip)
        {
            setValue(manip.getPlane());
        }
        protected void updateToProps(MirrorManip manip)
        {
            manip.setPlane(getValue());
        }
    }
}
