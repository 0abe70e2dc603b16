/*
 * Picks a point in the model view on behalf of a listener. A press records the button. On release,
 * a left click passes the first snapped intersection and its geometry source to the listener,
 * while any other button ends picking. Snap settings come from the listener; the picker sets no
 * cursor, draws no drag guides and ignores motion.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.data.MerlinData;
import merlin.geom.IGeomSource;
import merlin.util.MerlinUtil;

import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

public class PointPicker extends AToolFunction<MerlinCursorTool>
        implements IMerlinToolFunc
{
    private final Component d_renderComp;
    private final MerlinData d_data;
    private IPointPickListener d_listener;
    private int d_buttonPressed;

    public PointPicker(MerlinData data, Component renderComp)
    {
        d_data = data;
        d_renderComp = renderComp;
    }

    public void setListener(IPointPickListener resp)
    {
        d_listener = resp;
    }

    @Override
    public Cursor getCursor(MerlinCursorTool tool)
    {
        return null;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(MerlinCursorTool tool)
    {
        // Without a listener, snapping is off and no intersection filter applies.
        return d_listener != null ? d_listener.getSnapInfo(tool) : new Pair(
                SnapMode.NONE, null);
    }

    @Override
    public boolean showDragGuides(MerlinCursorTool tool)
    {
        return false;
    }

    @Override
    public void mouseMoved(MerlinCursorTool tool, MouseEvent e)
    {
    }

    @Override
    public void mouseDragged(MerlinCursorTool tool, MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MerlinCursorTool tool, MouseEvent e)
    {
        d_buttonPressed = tool.getPressedButton();
    }

    @Override
    public void mouseReleased(MerlinCursorTool tool, MouseEvent e)
    {
        final int btnPressed = d_buttonPressed;
        // The stored button is cleared on every release, so each press is only seen once.
        d_buttonPressed = 0;

        // Releases with no recorded press point or no listener do nothing.
        if (tool.getP02d() == null || d_listener == null)
            return;

        if (e.getButton() != MouseEvent.BUTTON1)
        {
            // stop picking
            d_listener.stopPicking();
            return;
        }

        Collection<IsectInfo> pInfo = tool.getP1SnapInfo();

        // A left click that snapped to nothing is ignored and picking goes on.
        if (pInfo.isEmpty())
            return;

        // Only the first snap hit is used, and its object must be an IGeomSource for the cast to
        // succeed.
        final IsectInfo origP = pInfo.iterator().next();

        final UnitPoint3D actP = MerlinUtil.getUPoint3D(origP.isectPoint);

        d_listener.pointPicked((IGeomSource)(origP.obj), actP);
    }

    public void cancel()
    {
        if (d_listener != null)
            d_listener.stopPicking();
    }
}
