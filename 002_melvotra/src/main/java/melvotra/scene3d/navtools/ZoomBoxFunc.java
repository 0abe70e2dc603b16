package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import melvotra.gui.guiUtil;
import melvotra.scene3d.Rectifier;
import melvotra.scene3d.nativebuffered.IRenderSurface;

/**
 * Performs a box zoom when the user drags a region out wider than the tolerance
 *
 */
public class ZoomBoxFunc extends AToolFunction<CursorTool>
{
    /** The cursor to use for this function */
    public static final Cursor CURSOR = guiUtil.createTeciCursor("Zoom Box", "ZoomboxCur.gif", 15, 15);
    /** The icon to use for this function */
    public static final Icon ICON = guiUtil.loadTeciIcon("zoombox16.gif");


    /** Returns CURSOR */
    @Override
    public Cursor getCursor(CursorTool tool)
    {
         return CURSOR;
    }

    /** Returns true because we draw guide lines */
    @Override
    public boolean showDragGuides(CursorTool tool)
    {
        return true;
    }

    /** Implements no mouse listener method */
    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e)
    {
    }

    /** Implements no mouse listener method */
    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e)
    {
    }

    /** Implements no mouse listener method */
    @Override
    public void mousePressed(CursorTool tool, MouseEvent e)
    {
    }

    /** Implements no mouse listener method */
    @Override
    public void mouseEntered(CursorTool tool, MouseEvent e)
    {
    }

    /** Implements no mouse listener method */
    @Override
    public void mouseExited(CursorTool tool, MouseEvent e)
    {
    }

    /**
     * On mouse released, takes action if an appropraite rectangle was selected with the mouse
     * @param tool
     * @param e
     */
    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e)
    {
        // Only a real drag zooms. A plain click leaves the view unchanged.
        if (tool.dragAboveTolerance(0))
        {
            Point2d initialPos = tool.getP02d();
            Point2d currentPos = tool.getP12d();
            // A zero-width or zero-height box would divide by zero below, so it is dropped with
            // just a repaint.
            if (initialPos.x == currentPos.x || initialPos.y == currentPos.y)
            {
                tool.repaintSurface();
                return;
            }
            IRenderSurface surface = tool.getView().getSurface();

            // Orders the corners so currentPos is the max and diffx/diffy are positive.
            Rectifier.rectify(initialPos, currentPos);
            Point2d zoomCenterSc = new Point2d();
            zoomCenterSc.add(currentPos, initialPos);
            zoomCenterSc.scale(.5);
            // dx and dy, the offset of the box centre from the surface centre, are computed but
            // never read.
            double dx = (surface.getWidth() - (currentPos.x + initialPos.x)) * .5;
            double dy = (surface.getHeight() - (currentPos.y + initialPos.y)) * .5;
            double diffx = currentPos.x - initialPos.x;
            double diffy = currentPos.y - initialPos.y;
            double zoomH = surface.getWidth() / diffx;
            double zoomV = surface.getHeight() / diffy;

            // Takes the smaller factor so the whole box fits. For example, an 800x600 surface with
            // a 200x100 box gives min(4, 6) = 4.
            double zoom = zoomH <= zoomV ? zoomH : zoomV;
            tool.getView().zoom(zoom, zoomCenterSc);
            tool.repaintSurface();
        }
    }


}
