package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import melvotra.gui.guiUtil;

/**
 * Performs a zoom when the mouse is dragged up or down.
 *
 */
public class ZoomFunc extends AToolFunction<CursorTool>
{
    /** Cursor to use */
    public static final Cursor CURSOR = guiUtil.createTeciCursor("Zoom", "Zoom32.gif", 12, 12);
    /** Icon to use */
    public static final Icon ICON = guiUtil.loadTeciIcon("Zoom16.gif");
    private double d_mouseYLast;


    private Point2d d_zoomLoc;

    /** Constructor */
    public ZoomFunc()
    {
    }

    /** Returns the cursor */
    @Override
    public Cursor getCursor(CursorTool tool)
    {
        return CURSOR;
    }

    /** Returns false */
    @Override
    public boolean isDrawable(CursorTool tool)
    {
        return false;
    }


    /** Records the zoom location on mouse pressed */
    @Override
    public void mousePressed(CursorTool tool, MouseEvent e)
    {
        tool.getView().getCamera();
        // Seeds the last Y in view-screen coordinates. Later drags compare against tool.getP12d(),
        // so both values must use the same space.
        d_zoomLoc = tool.getView().windowScreenToViewScreen(e.getPoint());
        d_mouseYLast = d_zoomLoc.y;
    }

    /** Does nothing on mouse released */
    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e)
    {
    }

    /** Does nothing on mouse moved */
    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e)
    {
    }

    /** Does nothing on mouse entered */
    @Override
    public void mouseEntered(CursorTool tool, MouseEvent e)
    {
    }

    /** Does nothing on mouse exited */
    @Override
    public void mouseExited(CursorTool tool, MouseEvent e)
    {
    }

    /**
     * Zooms as the mouse is dragged up and down
     * @param tool
     * @param e
     */
    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e)
    {
        // No vertical movement means no zoom, and this also avoids a needless repaint.
        if (d_mouseYLast == tool.getP12d().y)
            return;

        double mouseYCurr = tool.getP12d().y;
        double dy = d_mouseYLast - mouseYCurr;

        // Drag distance is normalised by surface width and applied exponentially, so equal drags
        // give equal ratios. For example, dragging up a full width on an 800px surface gives 1/2^3
        // = 0.125.
        double factor = (dy * 3d) / tool.getView().getSurface().getWidth();
        factor = 1 / (Math.pow(2, factor));

        tool.getView().zoom(factor);

        d_mouseYLast = mouseYCurr;

        tool.repaintSurface();
    }
}
