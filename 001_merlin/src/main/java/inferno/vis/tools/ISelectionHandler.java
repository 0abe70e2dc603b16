/*
 * Contract between a selection tool and its handler: the handler states whether it accepts
 * single-point and/or drag selections, then receives click or drag endpoints as 2D and 3D
 * positions, or a cancel.
 */
package inferno.vis.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;

public interface ISelectionHandler {

    public boolean canHandleSingle();
    public boolean canHandleMultiple();

    public void handleSelectionSingle(CursorTool tool, MouseEvent evt, View view, 
            Point2d endPos2d, Point3d endPos);

    public void handleSelectionMultiple(CursorTool tool, MouseEvent evt, View view, 
            Point2d startPos2d, Point2d endPos2d, Point3d startPos, Point3d endPos);

    public void cancel();

}
