/*
 * Builds a polygon one vertex at a time. A left click adds the point under the cursor on the add
 * plane, and mouse motion replaces a trailing test point as a preview. A right click closes the
 * polygon and finishes the tool, while Enter only closes it.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.mv.ModelView;

public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder>
{
    public NewPolyTool(ModelView mv0)
    {
        super(mv0);
    }

    /**
     * getPlanarAddLoc yields null when the ray misses the plane, so such clicks add nothing.
     */
    private void addPoint(Point2d p)
    {
        if (p == null)
            return;
        props().addPoint(p);
    }

    private void addTestPoint(Point2d p)
    {
        if (p == null)
            return;
        props().addTestPoint(p);
    }

    @Override
    public void cancel()
    {
        props().cancel();
        super.cancel();
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        super.mouseMoved(e);
        // Once the polygon is complete, no preview point is shown.
        if (props().isComplete())
            return;
        // Pausing the builder groups the removal of the old test point with the addition of the
        // new one.
        props().pause();
        props().cancelTestPoint();
        addTestPoint(getPlanarAddLoc());
        props().resume();
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        super.mouseReleased(e);

        switch (e.getButton())
        {
        case MouseEvent.BUTTON1:
        {
            Point2d newPt = getPlanarAddLoc();
            addPoint(newPt);
            break;
        }

        case MouseEvent.BUTTON3:
        {
            props().closePoly();
            finish();
            break;
        }
        }
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        super.keyPressed(e);

        switch (e.getKeyCode())
        {
        case KeyEvent.VK_ENTER:
        {
            props().closePoly();
            break;
        }
        }
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        super.mouseExited(e);
        // Leaving the view drops the preview point, so no stray vertex stays at the edge.
        props().cancelTestPoint();
    }

    @Override
    protected String getShapeName()
    {
        return Intl.__("Polygon");
    }

    @Override
    protected String getStatusMessage()
    {
        List<Point2d> ptl = props().getPoints();
        // The shown index is 0 with no points and 1 otherwise.
        int ptNum = Math.min(1, ptl.size());
        // With no points yet, the hovered plane location is shown; otherwise it is the last placed
        // vertex, lifted to the plane height.
        Point3d msgPt =
                ptl.isEmpty() ? getAddLoc() : getLoc(ptl.get(ptl.size() - 1));

        return String.format(Intl.__("Polygon - Point %d: %s"), ptNum,
                toString(msgPt));
    }
}
