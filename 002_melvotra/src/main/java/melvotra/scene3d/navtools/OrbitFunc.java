/*
 * Orbits the camera with a virtual trackball: each mouse position becomes a vector on a sphere
 * centred on the surface, and two successive drag positions give a rotation axis (their cross
 * product) and an angle. d_vLast carries the previous drag vector between events and is cleared on
 * release, so the next drag starts afresh.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Vector3d;

import melvotra.gui.guiUtil;

/**
 * Rotation function.  Dragging over the view will orbit the camera.
 *
 *
 */
public class OrbitFunc extends AToolFunction<CursorTool> {

    public static final Cursor CURSOR = guiUtil.createTeciCursor("Orbit", "orbit32.png", 15, 15);
    public static final Icon ICON = guiUtil.loadTeciIcon("orbit16.png");
    
    private Vector3d d_vLast;
        
    @Override
    public Cursor getCursor(CursorTool tool) {
        // The custom cursor is shown only while dragging; null otherwise leaves the choice to
        // CursorTool.updateMouseProps.
        return tool.isDragging() ? CURSOR : null;
    }
    
    @Override
    public boolean isDrawable(CursorTool tool) {
        return false;
    }

    private void turnMEIntoVec(CursorTool tool, MouseEvent e, Vector3d v) {
        double x = e.getX() - tool.getView().getSurface().getWidth()/2.0;
        double y = -(e.getY() - tool.getView().getSurface().getHeight()/2.0);
        double r = tool.getView().getSurface().getWidth()/(2.5);
        v.x = x;
        v.y = y;
        // The radius is width/2.5, so width 500 gives r=200, and an offset of (100, 0) gives
        // z=sqrt(40000-10000)≈173.2; points on or outside the sphere get z=0.
        v.z = (r*r <= x*x+y*y) ? 0 : Math.sqrt(r*r-x*x-y*y);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        d_vLast = null;
    }

    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e) {
    }

    @SuppressWarnings("boxing")
    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        
        if (d_vLast == null) {
            d_vLast = new Vector3d();
            turnMEIntoVec(tool, e, d_vLast);
        }
        
        Vector3d vNew = new Vector3d();
        Vector3d vRotate = new Vector3d();
        
        turnMEIntoVec(tool, e, vNew);
        
        Vector3d diff = new Vector3d();
        diff.sub(vNew,d_vLast);
        
        vRotate.cross(d_vLast,vNew);

        // A too-small axis returns without updating d_vLast, so tiny moves add up until they pass
        // the threshold.
        if (vRotate.length() < 1e-1) {
            return;
        }

        double asinArg = vRotate.length()/(d_vLast.length()*vNew.length());
        // The clamp is needed because rounding can push |a×b|/(|a||b|) just above 1, where asin
        // returns NaN.
        if (asinArg > 1) 
            asinArg = 1;
        else if (asinArg < -1)
            asinArg = -1;
        double angle = Math.asin(asinArg)*180/3.1415926;
        vRotate.normalize();
        
        tool.getView().getCamera().orbit(-1.5*angle, vRotate.x, vRotate.y, vRotate.z);

        d_vLast.set(vNew);
        
        tool.repaintSurface();
        
    }

}
