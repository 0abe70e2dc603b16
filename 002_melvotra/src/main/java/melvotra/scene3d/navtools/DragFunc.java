/*
 * Pans the view: a press records where the pick ray through the cursor meets the camera's
 * reference plane, and each drag intersects again and translates the world by the press point
 * minus the current point. The press point stays fixed for the whole drag while the camera moves
 * under it.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/**
 * Pan function. When dragging over the view, the world is moved so that the locations appear under the cursor.
 *
 *
 */
public class DragFunc extends AToolFunction<CursorTool> {

    public static final Cursor CURSOR = guiUtil.createTeciCursor("Drag", "DRAG.gif", 15, 15);
    public static final Icon ICON = guiUtil.loadTeciIcon("drag16.gif");
    
    private Point3d d_iniPickPos;
        
    @Override
    public Cursor getCursor(CursorTool tool) {
        return CURSOR;
    }
    
    @Override
    public boolean isDrawable(CursorTool tool) {
        // Returning false stops CursorTool from repainting on mouse events, so mouseDragged
        // repaints by itself after moving the camera.
        return false;
    }

    private Point3d getPickPos(CursorTool tool) {
        
        Camera c = tool.getView().getCamera();
        Plane3d refPlane = c.getRefPlane();
        // getPickRay uses P1, which CursorTool updates before it forwards the event, so the ray
        // follows the current mouse position.
        CursorTool.Ray pickRay = tool.getPickRay();
        return Inter3D.rayPlaneIntersection(pickRay.begin, pickRay.dir, refPlane, 1e-9);

    }
    
    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_iniPickPos = getPickPos(tool);
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        
        Point3d newPickPos = getPickPos(tool);
        // A null intersection, or a drag with no recorded press point, leaves the camera
        // untouched.
        if (d_iniPickPos == null || newPickPos == null) 
            return;
        Vector3d moveDir = new Vector3d();
        moveDir.sub(d_iniPickPos,newPickPos);

        Camera c = tool.getView().getCamera();
        c.translateWorld(moveDir, true);
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
    }

    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e) {
    }

}
