package melvotra.scene3d.navtools;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/**
 * A Tool function which allows the user to navigate around the virtual world by aiming the camera with
 * the mouse cursor like a first person shooter game.
 * <p>Basic usage:
 * <ul>
 * <li>Middle click to gain and release control of the mouse pointer
 * <li>Move the cursor to aim and orbit the camera
 * <li>Hold the ctrl key or the left mouse button to move as you would in most firstperson shooter games
 * <li>Hold alt or the right mouse button to raise and lower along the world Z axis.
 * <li>Press escape to release control of the mouse pointer
 * </ul>
 *
 */
public class RoamFunc<T extends CursorTool> extends AToolFunction<T>
{
    /** The cursor icon to use */
    public static final Cursor CURSOR = guiUtil.createTeciCursor("Freelook", "blank16.gif", 15, 16);
    /** The icon to use */
    public static final Icon ICON = guiUtil.loadTeciIcon("running_man.gif");

    private final ISelector<T> d_selectionTool;

    private Robot d_robot;
    private Point d_lastMouseLocation;
    private boolean d_roamMode = false;
    private AABox d_modelBounds;
    private double d_rotX = 0; // Rotation around global X
    private double d_rotZ = 0; // Rotation around global Z

    /**
     * Constructor
     * @param selectionTool the selector used when clicking outside roam mode
     */
    public RoamFunc(ISelector<T> selectionTool)
    {
        d_selectionTool = selectionTool;
        try
        {
            d_robot = new Robot();
        }
        catch (AWTException e)
        {}
    }

    /**
     * Sets the model bounds for this function.  This allows it to scale the movesemnt speed appropriately
     * @param modelBounds the model bounds
     */
    public void setModelBounds(AABox modelBounds)
    {
        d_modelBounds = modelBounds;
    }

    /** Returns the movement speed to use in world coordinates */
    protected double getMovementSpeed(T tool)
    {
        AABox modelBounds = d_modelBounds;
        // Speed scales with the model diagonal, e.g. a 1000-unit diagonal gives 1 unit per pixel.
        // With no bounds a fixed 0.05 is used.
        return modelBounds == null ? 0.05 : 0.001 * modelBounds.getMin().distance(modelBounds.getMax());
    }


    /** Returns false because we are posative navigation and have no on-screen graphics */
    @Override
    public boolean isDrawable(T tool)
    {
        return false;
    }

    /** Returns false because we do not care about zooming in this mode */
    @Override
    public boolean enableZoomAboutPoint(T tool)
    {
        return false;
    }

    /** Returns the cursor to use */
    @Override
    public Cursor getCursor(T tool)
    {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    /** Handles keyboard event */
    @Override
    public void keyReleased(T tool, KeyEvent e)
    {
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_ESCAPE:
            {
                tool.restoreSystemCursor();
                d_roamMode = false;
                d_lastMouseLocation = null;
                tool.repaintSurface();
            }
        }
    }

    /** Does nothing on mousePressed */
    @Override
    public void mousePressed(T tool, MouseEvent e)
    {
    }

    /** Responds to mouse dragged */
    @Override
    public void mouseDragged(T tool, MouseEvent e)
    {
        respondToMouse(tool, e);
    }

    /** Responds to mouse moved */
    @Override
    public void mouseMoved(T tool, MouseEvent e)
    {
        // If in roam mode the pointer is owned by the CAD system and mouse movement
        // will eventually trigger this function
        if (!d_roamMode)
            return;
        else
        {
            tool.getAttachedComponent().setCursor(CURSOR);
        }
        respondToMouse(tool, e);
    }

    /** Responds to mouse released */
    @Override
    public void mouseReleased(T tool, MouseEvent e)
    {
        if (!tool.dragAboveTolerance(0))
        {
            if (e.getButton() == MouseEvent.BUTTON2)
            {
                if (d_roamMode)
                    tool.restoreSystemCursor();
                else
                {
                    tool.getAttachedComponent().setCursor(CURSOR);
                }
                // Middle click with no drag toggles roam mode. The cursor is set to CURSOR on
                // entry and the system cursor is restored on exit.
                d_roamMode = !d_roamMode;
            }

            // Clicks select only outside roam mode, including the click that just left it.
            if (!d_roamMode)
                d_selectionTool.select(tool, e);
        }
        // Clearing the anchor makes the next event start a fresh delta of zero instead of jumping.
        d_lastMouseLocation = null;
    }

    /** Function that responds to mouse input */
    public void respondToMouse(T tool,  MouseEvent e)
    {
        // Without a Robot the pointer cannot be recentred, so roam mode is forced off and the
        // drag-only behaviour applies.
        if (d_robot == null)
        {
            d_roamMode = false;
        }
        // Rebuilds d_rotX/d_rotZ from the current camera each call, so accumulated angles never
        // drift from the actual view after other tools move the camera.
        calculateRotation(tool);

        if (d_lastMouseLocation == null)
        {
            d_lastMouseLocation = e.getPoint();
        }
        int dx = e.getX() - d_lastMouseLocation.x;
        int dy = e.getY() - d_lastMouseLocation.y;

        int orbitMod = 0;
        int translateModForward, translateModForward2, translateModRight, translateModRight2, translateModVertical, translateModVertical2;
        if (d_roamMode)
        {
            // Move the mouse cursor back to where the user first invoked roam mode
            Point windowLocation = tool.getAttachedComponent().getLocationOnScreen();
            // Warps the pointer back to the anchor point, so each event yields a delta from the
            // same spot and the cursor never reaches the screen edge. Because of this, the anchor
            // is kept while roaming instead of being updated.
            d_robot.mouseMove(windowLocation.x + d_lastMouseLocation.x, windowLocation.y + d_lastMouseLocation.y);

            // Setup key modifiers
            translateModForward = MouseEvent.CTRL_DOWN_MASK;
            translateModForward2 = MouseEvent.BUTTON1_DOWN_MASK;
            translateModRight = translateModForward;
            translateModRight2 = translateModForward2;
            translateModVertical = MouseEvent.ALT_DOWN_MASK;
            translateModVertical2 = MouseEvent.BUTTON3_DOWN_MASK;
        }
        else
        {
            // Setup key modifiers
            translateModForward = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.CTRL_DOWN_MASK;
            translateModForward2 = translateModForward;
            translateModRight = translateModForward;
            translateModRight2 = translateModRight;
            translateModVertical = MouseEvent.BUTTON1_DOWN_MASK + MouseEvent.ALT_DOWN_MASK;
            translateModVertical2 = translateModVertical;
        }

        // Each direction fires when either mask matches. In roam mode the two masks differ, so
        // ctrl or left button moves, and alt or right button raises. Outside roam mode both masks
        // are the same, so left button plus the modifier is needed.
        boolean shouldTranslateVert = (e.getModifiersEx() & translateModVertical) == translateModVertical ||
                                      (e.getModifiersEx() & translateModVertical2) == translateModVertical2;
        boolean shouldTranslateForward = (e.getModifiersEx() & translateModForward) == translateModForward ||
                                         (e.getModifiersEx() & translateModForward2) == translateModForward2;
        boolean shouldTranslateRight = (e.getModifiersEx() & translateModRight) == translateModRight ||
                                       (e.getModifiersEx() & translateModRight2) == translateModRight2;
        boolean shouldTranslate = shouldTranslateVert || shouldTranslateForward || shouldTranslateRight;
        // orbitMod is 0, so the mask test always passes and orbiting happens whenever no
        // translation applies.
        boolean shouldOrbit = !shouldTranslate && (e.getModifiersEx() & orbitMod) == orbitMod;

        Camera c = tool.getView().getCamera();
        if (shouldTranslate)
        {
            double speed = getMovementSpeed(tool);
            double paramX = (double) dx * (double) speed;
            // Screen Y grows downward, so dy is negated to make upward mouse motion move forward
            // or up.
            double paramY = (double) dy * (double) -speed;
            if (shouldTranslateVert)
            {
                c.translateWorld(new Vector3d(0, 0, paramY), true);
            }
            if (shouldTranslateForward)
            {
                Vector3d right = c.getRightVector();
                Vector3d forward = new Vector3d();
                // Forward is Z cross right, so it stays horizontal: moving forward never changes
                // height even when the camera pitches.
                forward.cross(new Vector3d(0, 0, 1), right);
                forward.normalize();
                forward.scale(paramY);
                c.translateWorld(forward, true);
            }
            if (shouldTranslateRight)
            {
                c.translateEye(paramX, 0, 0, true);
            }
        }
        if (shouldOrbit)
        {
            d_rotX -= dy * .175;
            d_rotZ -= dx * .175;

            // Wraps angles past one full turn back into range, e.g. 400 degrees gives 400/360 =
            // 1.11, then 0.11*360 = 40.
            double overRotX = d_rotX / 360;
            if (overRotX > 1)
            {
                d_rotX = (overRotX - Math.floor(overRotX)) * 360;
            }
            else
            if (overRotX < -1)
            {
                d_rotX = (overRotX - Math.ceil(overRotX)) * 360;
            }

            double overRotY = d_rotZ / 360;
            if (overRotY > 1)
            {
                d_rotZ = (overRotY - Math.floor(overRotY)) * 360;
            }
            else
            if (overRotY < -1)
            {
                d_rotZ = (overRotY - Math.ceil(overRotY)) * 360;
            }

            // Pitch is clamped short of straight up or down, where the right vector, and so the
            // forward cross product, would degenerate.
            if (d_rotX > 89)
            {
                d_rotX = 89;
            }
            else
            if (d_rotX < -89)
            {
                d_rotX = -89;
            }

            // The rotation is rebuilt from scratch: pitch about X first, then yaw about Z,
            // matching the angle order that calculateRotation extracts.
            c.resetRotation();
            c.rotate(d_rotX, 1, 0, 0);
            c.rotate(d_rotZ, 0, 0, 1);
        }
        tool.repaintSurface();
        if (!d_roamMode)
            d_lastMouseLocation = e.getPoint();
    }

    /**
     * Derives yaw (about Z, measured from +Y) and then pitch of the view direction, in degrees.
     * Yaw is undone before measuring pitch so the pitch is taken in the YZ plane.
     */
    private void calculateRotation(T tool)
    {
        Camera c = tool.getView().getCamera();
        Point3d pos = new Point3d(c.getPosition());
        Point3d ref = new Point3d(c.getReference());

        Vector3d view = new Vector3d();
        view.sub(ref, pos);

        Vector3d y = new Vector3d(0, 1, 0);
        Vector3d xy = new Vector3d(view.x, view.y, 0);
        double zAngleR = y.angle(xy);

        // Find out if the angle is positive or negative
        Vector3d zSign = new Vector3d();
        zSign.cross(y, xy);
        // angle() is unsigned, so the sign of the cross product's Z supplies the direction.
        if (zSign.z < 0)
        {
            zAngleR = -zAngleR;
        }

        // angle() on a zero-length vector, such as when looking straight along Z, yields NaN. That
        // case is treated as zero.
        if (new Double(zAngleR).isNaN())
        {
            zAngleR = 0;
        }

        AxisAngle4d axisAngle = new AxisAngle4d(0, 0, 1, -zAngleR);
        Matrix3d rot = new Matrix3d();
        rot.set(axisAngle);
        rot.transform(view);

        Vector3d yz = new Vector3d(0, view.y, view.z);
        double xAngleR = y.angle(yz);

        // Find out if the angle is positive or negative
        Vector3d xSign = new Vector3d();
        xSign.cross(y, yz);
        if (xSign.x < 0)
        {
            xAngleR = -xAngleR;
        }

        if (new Double(xAngleR).isNaN())
        {
            xAngleR = 0;
        }

        d_rotZ = zAngleR * 180 / Math.PI;
        d_rotX = xAngleR * 180 / Math.PI;
    }

}
