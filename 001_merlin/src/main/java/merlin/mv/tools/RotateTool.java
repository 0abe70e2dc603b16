/*
 * Drives an interactive rotation through a RotateManip in three stages: base point, zero-angle
 * direction, then final angle. Each stage is previewed on mouse motion until a press commits it.
 * d_step and three committed flags track progress, and setBase, setAngleBase and setAngle keep
 * them in line with the manipulator. mouseReleased applies the transform once the manipulator can
 * transform. The inner RotateDisp reads the same state to draw the base, the start and end
 * directions and the swept arc.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.util.List;
import java.util.Observable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Quad3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

/**
 * This tool controls the rotation of objects.
 * <p>
 * The user may first set the base point of rotation, or the rotation will occur
 * about the center. Next the user sets the start angle of rotation, and after
 * that the final angle. The final rotation angle is the signed angle swept out
 * from the initial angle to the final angle.
 */
public class RotateTool extends ATransformTool<RotateManip>
{
    /**
     * Overlay actor that shows the rotation in progress; it is rebuilt by its update method.
     */
    private final RotateDisp d_display;

    public RotateTool(ModelView mv0)
    {
        super(mv0);
        d_display = new RotateDisp();
    }

    public IDisplayable getDisplay()
    {
        return d_display;
    }

    @Override
    public void activate()
    {
        super.activate();

        // The rotation axis is the reversed, normalized camera view vector, so objects turn about
        // the line of sight.
        Vector3d axis =
                getModelView().getMainScene().getCamera().getViewVector();
        axis.negate();
        axis.normalize();

        props().setRotateAxis(axis);
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // The overlay is only rebuilt when the manipulator reports a changed transform.
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED))
        {
            d_display.update();
        }
        super.update(o, arg);
    }

    // //////
    // internal operation support

    private static final int STEP_SETBASE = 0;

    /**
     * Steps must stay in ascending order, because RotateDisp draws more parts for each step above
     * the one before.
     */
    private static final int STEP_SETANGLEBASE = 1;

    private static final int STEP_SETANGLE = 2;

    private static final int STEP_TRANSFORM = 3;

    /**
     * Direction from the base point that counts as angle zero, lying in the plane normal to the
     * axis; null until known.
     */
    private Vector3d d_angleBase = null;

    private int d_step = STEP_SETBASE;

    /**
     * The committed flags are set by presses; until a stage is committed, mouse motion keeps
     * replacing its value.
     */
    private boolean d_angleBaseCommitted = false;

    private boolean d_baseCommitted = false;

    private boolean d_angleCommitted = false;

    @Override
    protected void reset()
    {
        // Everything returns to the first stage with no angle base, and the overlay is cleared to
        // match.
        d_angleBase = null;
        d_angleCommitted = false;
        d_baseCommitted = false;
        d_angleBaseCommitted = false;
        d_step = STEP_SETBASE;

        d_display.update();
    }

    private void setBase(UnitPoint3D p, boolean force)
    {
        // Only a non-null point given with force commits; a null point falls back to the selection
        // center and stays in the base step.
        d_baseCommitted = p != null && force;
        d_step = p != null ? STEP_SETANGLEBASE : STEP_SETBASE;

        if (p == null)
            props().setBaseToCenter();
        else
            props().setBase(p);
    }

    private void setAngleBase(Vector3d p, boolean force)
    {
        d_angleBase = p;
        // A null vector keeps the tool in the angle-base step and never counts as committed.
        d_angleBaseCommitted = force && p != null;
        d_step =
                d_angleBase != null ? STEP_SETANGLE : STEP_SETANGLEBASE;

        d_display.update();
    }

    private void setAngle(UnitDouble p, boolean force)
    {
        d_angleCommitted = p != null && force;
        // A null angle leaves the step at STEP_SETANGLE and sends 0 degrees to the manipulator, so
        // the preview shows no rotation.
        d_step = p == null ? STEP_SETANGLE : STEP_TRANSFORM;

        if (p == null)
            p = new UnitDouble(0d, NonSI.DEGREE_ANGLE);

        props().setAngle(p);
    }

    /**
     * Casts the pick ray at the screen point onto the plane through the base, normal to the axis,
     * and returns the vector from the base to the hit point.
     */
    private Vector3d getAngleBase(UnitPoint3D base, Point3d pt)
    {
        // angleBase is the vector specifying angle=0
        Vector3d axis = props().getAxis();

        Point3d b = base.getPoint3dValue(Geometry.LENGTH_UNIT);

        Plane3d plane = new Plane3d(axis, b);

        CursorTool.Ray ray = getPickRay(pt);

        Point3d pt2 =
                Inter3D.linePlaneIntersection(ray.begin, ray.dir, plane,
                        1e-06);

        getModelView().getMainScene().getCamera();

        // A ray parallel to the plane, or a hit within 1e-06 of the base, gives no usable
        // direction and yields null.
        if (pt2 != null && !b.epsilonEquals(pt2, 1e-06))
        {
            return Util3D.vectorN(b, pt2);
        }
        else
        {
            return null;
        }
    }

    private void updateAngleBase(boolean force)
    {
        setAngleBase(getAngleBase(props().getBase(), getP1()), force);
    }

    /**
     * Uses the same plane hit as getAngleBase, then measures the angle about the axis from
     * d_angleBase to the new direction, in radians. It needs d_angleBase to be set.
     */
    private UnitDouble getAngle(UnitPoint3D base, Point3d pt)
    {
        Vector3d axis = props().getAxis();

        Vector3d ab = d_angleBase;

        Point3d b = base.getPoint3dValue(Geometry.LENGTH_UNIT);

        Plane3d plane = new Plane3d(axis, b);

        CursorTool.Ray ray = getPickRay(pt);

        Point3d pt2 =
                Inter3D.linePlaneIntersection(ray.begin, ray.dir, plane,
                        1e-06);

        if (pt2 != null && !b.epsilonEquals(pt2, 1e-06))
        {
            double ang = Util3D.angle(ab, Util3D.vectorN(b, pt2), axis);
            return new UnitDouble(ang, SI.RADIAN);
        }
        else
        {
            return null;
        }
    }

    private void updateAngle(boolean force)
    {
        // Uses the current point, so it runs on every move after the angle base is committed.
        UnitDouble a = getAngle(props().getBase(), getP1());
        setAngle(a, force);
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        pauseRepaint();
        super.mouseExited(e);

        // Leaving the view drops an uncommitted base back to the selection center.
        if (!d_baseCommitted)
            setBase(null, false);

        resumeRepaint();
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        super.mouseMoved(e);

        if (!d_baseCommitted)
        {
            // setting base point
            setBase(getFirstPoint(false), false);
        }
        else if (!d_angleBaseCommitted)
        {
            // setting angle base vector

            updateAngleBase(false);
        }
        else
        {
            // setting rotate angle

            updateAngle(d_angleCommitted);
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        super.mousePressed(e);
        // Each left press commits the current stage from the press point P0.
        int btn = getPressedButton();
        if (btn == MouseEvent.BUTTON1)
        {
            if (!d_baseCommitted)
            {
                setBase(getFirstPoint(true), true);

            }
            else if (!d_angleBaseCommitted)
            {
                setAngleBase(getAngleBase(props().getBase(), getP0()), true);
            }
            else
            {
                setAngle(getAngle(props().getBase(), getP0()), true);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        int btn = getPressedButton();
        super.mouseReleased(e);

        if (btn == MouseEvent.BUTTON1)
        {
            int oldStep = STEP_SETBASE;
            props().pause();

            // When a press has just committed the base and the mouse was dragged past tolerance,
            // the release point sets the angle base. A single drag can therefore set both the base
            // and the direction.
            if (d_baseCommitted && !d_angleBaseCommitted
                    && dragAboveTolerance(oldStep))
            {
                // angle base wasn't committed, but mouse was dragged
                updateAngleBase(true);
            }

            // The manipulator is paused so that the angle-base update and the transform are
            // handled together.
            if (props().canTransform())
            {
                oldStep = STEP_TRANSFORM;
                props().transform();
            }

            props().resume();
        }
    }

    // /////////////////////////////////////////// RotateDisp
    public class RotateDisp extends GenericActor
    {
        public RotateDisp()
        {
            setPointSize(10d);
            setLineWidth(2d);
        }

        /**
         * Finds where the ray from p1 along v leaves the view frustum. It takes the first face hit
         * at positive t that lies inside that face's quad.
         */
        private Point3d getInfP2(Point3d p1, Vector3d v)
        {
            final ModelView mview = getModelView();
            Quad3d[] frustFaces = mview.getMainView().getFrustum().getFaces();

            for (Quad3d face : frustFaces)
            {
                double t = Inter3D.linePlaneIntersectionT(p1, v, face.getPlane(), 1e-06);
                if (!Double.isNaN(t) && !theUtil.le0(t, 1e-06))
                {
                    Point3d pt = Util3D.linePoint(p1, v, t);
                    if (Inter3D.pointInPoly(1e-06, pt,
                            new Point3d[] { face.getPoint(0),
                                    face.getPoint(1), face.getPoint(2),
                                    face.getPoint(3) }))
                        return pt;
                }
            }

            // not in frustum, so we'll just extend far into the distance
            Vector3d nv = Util3D.normalize(v);
            // A direction that leaves through no face is drawn as a segment 1e20 long instead.
            nv.scale(1e20d);
            return Util3D.add(p1, nv);
        }

        public void update()
        {
            // Rebuilds the overlay from scratch, adding the base point, the start line, then the
            // end line and arc as d_step passes each stage.
            resetData();

            if (d_step > STEP_SETBASE)
            {
                Point3d pt = props().getBase().getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(pt, Color.RED);

                if (d_step > STEP_SETANGLEBASE)
                {
                    // A copy is used, so normalizing and rotating never change d_angleBase.
                    Vector3d v = new Vector3d(d_angleBase);
                    v.normalize();

                    addLine(pt, getInfP2(pt, v), Color.RED);

                    if (d_step > STEP_SETANGLE)
                    {
                        Vector3d axis = props().getAxis();
                        assert axis != null;
                        double angle = props().getAngle().getValue(Geometry.ANGLE_UNIT);

                        AxisAngle4d aa = new AxisAngle4d(axis, angle);
                        Matrix4d rmat = new Matrix4d();
                        rmat.set(aa);
                        // The start direction is turned by the current angle about the axis,
                        // giving the green end line.
                        rmat.transform(v);
                        addLine(pt, getInfP2(pt, v), Color.GREEN);

                        double arcScale = 1d;
                        // The arc radius is 25 screen units converted to world size at the base,
                        // so it keeps a fixed size on screen.
                        double dlen =
                                getView().screenToWorld(25d, pt);
                        Vector3d a = d_angleBase;
                        Vector3d ax = props().getAxis();
                        Vector3d term2 = Util3D.cross(ax, a);

                        // The basis columns are the angle base, axis × angle base, and the axis,
                        // and the translation moves to the base. Together they map the arc's local
                        // XY plane onto the rotation plane.
                        Matrix4d toArc =
                                Util.translateMat(pt.x, pt.y, pt.z);
                        toArc.mul(
                                new Matrix4d(a.x, term2.x, ax.x, 0d,
                                        a.y, term2.y, ax.y, 0d,
                                        a.z, term2.z, ax.z, 0d,
                                        0d, 0d, 0d, 1d));

                        // The arc sweeps from 0 to the signed angle, and its direction follows the
                        // angle's sign.
                        Arc2D arc =
                                ShapeUtil.newCircularArc(0d, 0d,
                                        dlen, 0d, angle,
                                        angle >= 0);
                        ShapeGeom peri = new ShapeGeom(arc, toArc);
                        for ( LineSeg seg : (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0.1d, peri) )
                        {
                            addLine(seg.p1, seg.p2, Color.BLUE);
                        }
                    }
                }
            }

            // Data is finalized before the repaint so that the new lines are shown.
            finalizeData();
            repaintSurface();
        }
    } // ///////////////////////////////////// end RotateDisp
}
