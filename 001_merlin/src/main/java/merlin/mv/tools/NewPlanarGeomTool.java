/*
 * Turns mouse positions into points on a horizontal plane at the builder's Z height, so that
 * subclasses can place planar shapes. getAddLoc intersects the pick ray with that plane,
 * getPlanarAddLoc drops Z, and getLoc lifts a 2D point back onto the plane.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.scene3d.navtools.CursorTool;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder> extends MerlinTool<T>
{
    public NewPlanarGeomTool(ModelView mv0)
    {
        super(mv0);
    }

    @Override
    public void cancel()
    {
        props().cancel();
        super.cancel();
    }

    protected Point3d getLoc(Point2d p)
    {
        if (p == null)
            return null;
        return new Point3d(p.x, p.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * return 3D intersection of mouse ray and current add Z plane, or
     * <code>null</code> if none exists.
     */
    protected Point3d getAddLoc()
    {
        CursorTool.Ray mray = getPickRay();
        if (mray.begin.z == props().getZLoc().getValue(Geometry.LENGTH_UNIT))
            return mray.begin;

        // Orthographic views keep the ray origin's x and y and only swap in the plane height,
        // without intersecting the ray.
        if (isOrthoView())
        {
            // special case for orthographic views
            return new Point3d(mray.begin.x, mray.begin.y,
                    props().getZLoc().getValue(Geometry.LENGTH_UNIT));
        }

        Point3d res = new Point3d();

        // If no intersection is found within 1e-09, for example for a ray parallel to the plane,
        // the result is null and callers skip the point.
        if (!Inter3D.lineZPlaneIntersection(res, mray.begin, mray.dir,
                props().getZLoc().getValue(Geometry.LENGTH_UNIT), 1e-09))
            return null;
        return res;
    }

    protected Point2d getPlanarAddLoc()
    {
        Point3d res = getAddLoc();
        if (res == null)
            return null;
        return new Point2d(res.x, res.y);
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        super.mouseDragged(e);
        // Drags reuse mouseMoved, so the subclass's preview keeps following the cursor while a
        // button is held.
        mouseMoved(e);
    }

    protected abstract String getShapeName();

    protected String getStatusMessage()
    {
        return getShapeName() + ": " + toString(getAddLoc());
    }
}
