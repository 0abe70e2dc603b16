package merlin.mv.Snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IGeomSource;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.theObservable;

/**
 * Pick source that snaps picks to an infinite grid with no drawable geometry; bounds are null and
 * the geometry is empty.
 */
public class GridSnapper extends theObservable implements IGeomSource {

    private boolean d_visible = true;

    private Camera d_camera;

    private UnitDouble d_spacing;

    // ensures that it only snaps on dy=0,dz=0; dx=0,dz=0; dx=0,dy=0 planes when true.
    private boolean d_originOnly = false;

    /**
     *
     * @param spacing grid spacing.
     */
    public GridSnapper(UnitDouble spacing) {
        d_spacing = spacing;
    }

    public void setOriginOnly(boolean val){
        d_originOnly = val;
        changed();
    }

    /**
     * Shallow copy: the clone shares the same camera and spacing objects.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // should not happen.
            return null;
        }
    }

    private void changed() {
        setChanged();
        tryFireNotification();
    }

    public void setVisible(boolean yes) {
        d_visible = yes;
        changed();
    }

    public boolean isVisible() {
        return d_visible;
    }

    public void setCamera(Camera c) {
        d_camera = c;
        changed();
    }

    /**
     * @param spacing grid spacing.
     */
    public void setSpacing(UnitDouble spacing) {
        d_spacing = spacing;
        changed();
    }

    public UnitDouble getSpacing() {
        return d_spacing;
    }

    public AABox getBounds() {
        return null;
    }

    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    public IGeom getGeom() {
        return EmptyGeom.INSTANCE;
    }

    public void setGeom(IGeom geom) {
        // nothing to do.
    }

    public void pickBox(IBoxCollector ic, IIsectFilter iif, Box3d b) {
    }

    /**
     * The grid has no bounds, so box picks never find it; only getAll reports it.
     */
    public void getAll(IBoxCollector ic, IIsectFilter iif) throws HaltException{
        if(iif.acceptPickObject(this)){
            ic.add(this);
        }
    }

    public void pickPoints(IIsectCollector ic, IIsectFilter iif, Point3d rayOrigin, Point3d rayEnd,
                           Vector3d rayVector, ITest<AABox> test) throws HaltException {
        if(!iif.acceptPickObject(this)) return;

        boolean edges = iif.acceptGeomType(GeomType.EDGE);
        boolean vertices = iif.acceptGeomType(GeomType.VERTEX);
        // Nothing to report unless the filter wants edges or vertices.
        if(!edges && !vertices) return;
        // edges snap along grid lines, vertices snap to grid points.

        // we need to find out which axis is perpendicular.
        int axis = Util3D.getClosestAxis(rayVector);
        if(edges) getClosestPoints(ic, GeomType.EDGE, axis, rayOrigin, rayEnd, rayVector);
        if(vertices) getClosestPoints(ic, GeomType.VERTEX, axis, rayOrigin, rayEnd, rayVector);
    }

    private void getClosestPoints(IIsectCollector ic, GeomType type, int axis, Point3d rayOrigin,
                                                          Point3d rayEnd, Vector3d rayVector) throws HaltException {
        // then call one of the methods below for the given axis, to get the snapped coordinates:
        Point3d snapPoint;

        switch(axis){
            case 0: // x
                snapPoint = getXPlaneSnapPoint(type, rayOrigin, rayEnd, rayVector);
                // A null snap point, when the ray misses the plane, is still passed to the
                // collector.
                ic.add(this, snapPoint, type);
                break;
            case 1: // y
                snapPoint = getYPlaneSnapPoint(type, rayOrigin, rayEnd, rayVector);
                ic.add(this, snapPoint, type);
                break;
            case 2: // z
                snapPoint = getZPlaneSnapPoint(type, rayOrigin, rayEnd, rayVector);
                ic.add(this, snapPoint, type);
                break;
            default:
                assert false;
        }
    }

    public Point3d getXPlaneSnapPoint(GeomType type, Point3d rayOrigin, Point3d rayEnd, Vector3d rayVector) {
        // camera center != cursor position projected to the x-plane.
        // so we use camera center depth. camera center depth
        // is the halfway point between camera yonClip & hither Clip.
        Point3d center = getCamCenter(); // get at cameras depth.

        Point3d projPoint = new Point3d();
        // Returns null when the ray does not meet the plane.
        if(!Inter3D.lineXPlaneIntersection(projPoint, rayOrigin, rayVector, center.x, 0)) return null;
        Point2d snap = getPlaneSnapPoint(type, projPoint.y, projPoint.z);
        if(snap == null) return null;
        return new Point3d(projPoint.x, snap.x, snap.y);
    }

    public Point3d getYPlaneSnapPoint(GeomType type, Point3d rayOrigin, Point3d rayEnd, Vector3d rayVector) {
        // camera center != cursor position projected to the y-plane.
        // so we use camera center depth. camera center depth
        // is the halfway point between camera yonClip & hither Clip.
        Point3d center = getCamCenter();

        Point3d projPoint = new Point3d();
        if(!Inter3D.lineYPlaneIntersection(projPoint, rayOrigin, rayVector, center.y, 0)) return null;
        Point2d snap = getPlaneSnapPoint(type, projPoint.x, projPoint.z);
        if(snap == null) return null;
        return new Point3d(snap.x, projPoint.y, snap.y);
    }

    public Point3d getZPlaneSnapPoint(GeomType type, Point3d rayOrigin, Point3d rayEnd, Vector3d rayVector) {
        // camera center != cursor position projected to the z-plane.
        // so we use camera center depth. camera center depth
        // is the halfway point between camera yonClip & hither Clip.
        Point3d center = getCamCenter();

        Point3d projPoint = new Point3d();
        if(!Inter3D.lineZPlaneIntersection(projPoint, rayOrigin, rayVector, center.z, 0)) return null;
        Point2d snap = getPlaneSnapPoint(type, projPoint.x, projPoint.y);
        if(snap == null) return null;
        return new Point3d(snap.x, snap.y, projPoint.z);
    }

    private Point3d getCamCenter() {
        Point3d center;
        if(d_camera != null) {
            // Mid-depth, e.g. near 1 and far 99 gives a point 50 units along the normalized view
            // vector from the camera.
            double depth = (d_camera.getFarClip() + d_camera.getNearClip()) * 0.5;
            Vector3d temp = new Vector3d(d_camera.getViewVector());
            temp.normalize();
            temp.scale(depth);
            center = Util3D.add(d_camera.getPosition(), temp);
        } else {
            // Without a camera the plane passes through the origin.
            center = new Point3d(0,0,0);
        }
        return center;
    }

    private Point2d getPlaneSnapPoint(GeomType type, double p1, double p2) {
        // Spacing is read in the geometry length unit; zero spacing gives NaN coordinates.
        double interval = d_spacing.getValue(Geometry.LENGTH_UNIT);

        // Rounds to the nearest grid line, e.g. p1=2.7 with interval 1 gives 3.0.
        double s1 = (d_originOnly) ? 0 : Math.round(p1/interval) * interval;
        double s2 = (d_originOnly) ? 0 : Math.round(p2/interval) * interval;

        if(type == GeomType.VERTEX) return new Point2d(s1,s2);

        // unless we're just looking for vertexes, only the coordinate that is
        // closest to a grid line snaps, while the other one runs free.

        double dx = p1 - s1;
        double dy = p2 - s2;

        // note, if dx = dy then the point will snap along 1st coord. does not matter.

        return ((dx*dx) <= (dy*dy)) ? new Point2d(s1,p2) : new Point2d(p1,s2);
    }

}
