/*
 * Gives a flat java.awt Shape, taken to lie in the local z=0 plane, a 3D identity through a
 * local-to-world matrix, so it can be bounded, transformed, counted, exploded into primitives and
 * picked by a ray. An Area is treated as one filled face (AreaFace), while any other shape is
 * split at its movetos into ShapeCurve primitives, one per subpath that has segments. Picking maps
 * the ray into local coordinates with the inverse matrix, meets it with z=0, and reports vertices,
 * nearest edge points or face hits back in world space. The inverse is cached behind a
 * SoftReference and rebuilt on demand, and the transient shape is written and read by hand during
 * serialization.
 */
package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Spline2D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;
import melvotra.util.theUtil;

public class ShapeGeom implements IGeom
{
    static final long serialVersionUID = 1L;

    /**
     * Left out of default serialization; writeObject and readObject write and restore it through
     * ShapeUtil after the default fields.
     */
    public final transient Shape shape;
    /**
     * Maps a shape point (x, y) as (x, y, 0) into world space.
     */
    public final Matrix4d lwXform;

    /**
     * Lazily built inverse of lwXform; being soft, the collector may clear it, and being transient
     * it is null after deserialization, so getWLXform rebuilds it in both cases.
     */
    private transient SoftReference<Matrix4d> d_wlXform;

    public ShapeGeom(Shape shape, Matrix4d lwXform)
    {
        this.shape = shape;
        this.lwXform = lwXform;
    }

    /**
     * The plane's local-to-world matrix places the shape's x and y axes in that plane.
     */
    public ShapeGeom(Shape shape, Plane3d plane) {
        this(shape, Util.getLocalToWorldXform(plane));
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Default fields go first and the shape after, the same order readObject reads them in;
        // swapping either side breaks the stream.
        out.defaultWriteObject();
        ShapeUtil.writeShape(out, shape);
    }

    private void readObject(ObjectInputStream in) throws IOException,
                                                         ClassNotFoundException
    {
        in.defaultReadObject();
        Shape shape = ShapeUtil.readShape(in);
        try {
            // shape is final, so it cannot be assigned outside a constructor;
            // theUtil.assignFinalField sets it, and any failure surfaces as an IOException.
            theUtil.assignFinalField(this, "shape", shape);
        } catch (Exception e) { throw new IOException(e); }
    }

    /**
     * Works on a copy because Matrix4d.invert changes the matrix in place; inverting lwXform
     * itself would corrupt the local-to-world mapping.
     */
    private static Matrix4d invert(Matrix4d xform)
    {
        Matrix4d invert = new Matrix4d(xform);
        invert.invert();
        return invert;
    }

    /**
     * Returns the cached inverse if the soft reference still holds it, else inverts again and
     * caches the new matrix. The returned instance is shared with later callers and exploded
     * primitives, so changing it would change their mapping too.
     */
    public Matrix4d getWLXform()
    {
        Matrix4d wlxform = d_wlXform != null ? d_wlXform.get() : null;
        if (wlxform == null) {
            wlxform = invert(lwXform);
            d_wlXform = new SoftReference<Matrix4d>(wlxform);
        }
        return wlxform;
    }

    public boolean isAxisAlignedBlock(Matrix4d parentXform) { return false; }
    public boolean isShell() { return true; }

    public IGeom optimize(HashPool<Point3d> pool) { return this; }

    /**
     * Bounds are taken in world space from the shape and lwXform, then merged into the given box,
     * which is changed and returned.
     */
    public AABox getBoundingBox(AABox aabb)
    {
        AABox box = ShapeUtil.getBounds(shape, lwXform);
        aabb.add(box);
        return aabb;
    }

    public IDOG getDOG() { return IDOG.FREE; }

    /**
     * The product xform * lwXform applies xform after the existing mapping: with lwXform a
     * translation by (1,0,0) and xform a scale by 2, local (1,0) goes to (2,0,0) and then to
     * (4,0,0). The shape is shared and the new object starts with no cached inverse.
     */
    public IGeom transform(Matrix4d xform, boolean quick)
    {
        Matrix4d newXform = new Matrix4d(xform);
        newXform.mul(lwXform);
        return new ShapeGeom(shape, newXform);
    }

    /**
     * types is a bit mask: value 1 asks for faces and value 2 for curves, the same codes AreaFace
     * and ShapeCurve give as getPrimType. An Area counts as one face and never as curves; any
     * other shape counts one curve per subpath holding at least one non-moveto segment, and never
     * as a face.
     */
    public int getNumPrims(int types)
    {
        if (shape instanceof Area) {
            return (types & 1) != 0 ? 1 : 0;
        }
        else {
            if ((types & 2) != 0) {
                int numCurves = 0, currNumSegments = 0;
                double[] coords = new double[6];
                PathIterator it = shape.getPathIterator(null);
                while (!it.isDone()) {
                    int command = it.currentSegment(coords);
                    switch (command) {
                    case PathIterator.SEG_MOVETO:
                        // A moveto ends the previous subpath; a moveto with no segments since the
                        // last one adds nothing. For moveTo, lineTo, moveTo, moveTo, lineTo, close
                        // the count goes 0, 1, then stays 1, and the end adds one for 2.
                        if (currNumSegments > 0) ++numCurves;
                        currNumSegments = 0;
                        break;
                    default:
                        ++currNumSegments;
                        break;
                    }

                    it.next();
                }
                // The last subpath has no moveto after it to close it, so it is counted here.
                if (currNumSegments > 0) ++numCurves;
                return numCurves;
            }
        }
        return 0;
    }

    public boolean canExplode() { return true; }

    /**
     * Matches getNumPrims: an Area yields one AreaFace, any other shape one ShapeCurve per subpath
     * with segments, all sharing lwXform and the one cached inverse.
     */
    public Collection<IGeom> explode(Collection<IGeom> prims)
    {
        if (shape instanceof Area)
            prims.add(new AreaFace((Area)shape, lwXform, getWLXform()));
        else
            getCurves(prims, shape, lwXform, getWLXform());
        return prims;
    }

    /**
     * Copies the path segment by segment into a new Path2D per subpath and adds each finished one
     * as a ShapeCurve; a moveto with no segments after it starts no new curve, and its point stays
     * at the head of the current Path2D.
     */
    private static void getCurves(Collection<? super ICurve> curves,
                                  Shape shape,
                                  Matrix4d lwXform,
                                  Matrix4d wlXform)
    {
        int currNumSegments = 0;
        double[] coords = new double[6];
        Path2D currCurve = new Path2D.Double();
        PathIterator it = shape.getPathIterator(null);
        while (!it.isDone()) {
            int command = it.currentSegment(coords);
            // The finished curve is handed off before this moveto is appended, so the new Path2D
            // begins with the moveto.
            if (command == PathIterator.SEG_MOVETO) {
                if (currNumSegments > 0) {
                    curves.add(new ShapeCurve(currCurve, lwXform, wlXform));
                    currCurve = new Path2D.Double();
                }
                currNumSegments = 0;
            }
            else ++currNumSegments;

            switch (command) {
            case PathIterator.SEG_MOVETO:
                currCurve.moveTo(coords[0], coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                currCurve.lineTo(coords[0], coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                currCurve.quadTo(coords[0], coords[1],
                                 coords[2], coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                currCurve.curveTo(coords[0], coords[1],
                                  coords[2], coords[3],
                                  coords[4], coords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                currCurve.closePath();
                break;
            }

            it.next();
        }
        // Adds the last subpath, which no later moveto flushes.
        if (currNumSegments > 0) {
            curves.add(new ShapeCurve(currCurve, lwXform, wlXform));
        }
    }

    /**
     * Lifts the 2D point onto z=0 before transforming; Matrix4d.transform on a Point3d applies the
     * translation part as well.
     */
    private static Point3d xform(Matrix4d lwXform, Point2d p)
    {
        Point3d p3d = new Point3d(p.x, p.y, 0);
        lwXform.transform(p3d);
        return p3d;
    }

    /**
     * Always true, so box tests never exclude this geometry.
     */
    public boolean intersectsBox(IIsectFilter filter, Box3d box) { return true; }

    /**
     * Each call explodes into fresh primitives, so every search hands new AreaFace or ShapeCurve
     * objects to the result.
     */
    public void find(ITest<AABox>test, IResult<? super IPrimitive> result)
        throws HaltException
    {
        for (IGeom p : explode(new ArrayList<IGeom>()))
            p.find(test, result);
    }

    public void getAll(IResult<? super IPrimitive> result)
        throws HaltException
    {
        for (IGeom p : explode(new ArrayList<IGeom>()))
            p.getAll(result);
    }

    public void pickPoints(IIsectCollector isects,
                           IIsectFilter filter,
                           Object source,
                           Point3d rayBegin,
                           Point3d rayEnd,
                           Vector3d rayDirN,
                           ITest<AABox> tester)
        throws HaltException
    {
        // Passes the cached inverse so the static picking code can be shared with the exploded
        // primitives.
        pickPoints(isects,
                   filter,
                   source,
                   rayBegin,
                   rayEnd,
                   rayDirN,
                   tester,
                   shape,
                   lwXform,
                   getWLXform());
    }

    //--------------------------------------------------------------------

    private static void pickPoints(IIsectCollector isects,
                                   IIsectFilter filter,
                                   Object source,
                                   Point3d rayBegin,
                                   Point3d rayEnd,
                                   Vector3d rayDirN,
                                   ITest<AABox> tester,
                                   Shape shape,
                                   Matrix4d lwXform,
                                   Matrix4d wlXform)
        throws HaltException
    {
        // An Area reports face-vertex, face-edge and face types; any other shape reports plain
        // vertices and edges and never a face.
        final GeomType vType, eType;
        final GeomType fType;
        if (shape instanceof Area) {
            vType = GeomType.FACE_VERTEX;
            eType = GeomType.FACE_EDGE;
            fType = GeomType.FACE;
        }
        else {
            vType = GeomType.VERTEX;
            eType = GeomType.EDGE;
            fType = null;
        }

        boolean verts = filter.acceptGeomType(vType);
        boolean edges = filter.acceptGeomType(eType);
        boolean faces = fType != null && filter.acceptGeomType(fType);
        // Returning before the ray is transformed skips all work when the filter accepts none of
        // the types.
        if (!verts && !edges && !faces) return;

        // Vertices are reported straight through lwXform, so only the edge and face tests need the
        // ray in local coordinates. The direction is normalized again because a scaling matrix
        // changes its length.
        if (edges || faces) {
            rayBegin = Util3D.xform(wlXform, rayBegin);
            rayEnd = Util3D.xform(wlXform, rayEnd);
            rayDirN = Util3D.xform(wlXform, rayDirN);
            rayDirN.normalize();
        }

        // Every moveto and lineto point is reported no matter where the ray passes; no distance
        // test is made here.
        if (verts) getVerts(isects, source, vType, shape, lwXform);
        if (edges) {
            getClosestToEdges(isects, source,
                              rayBegin, rayEnd, rayDirN,
                              eType, shape, lwXform);
        }

        if (faces)
            getFaceIsect(isects, source,
                         rayBegin, rayEnd, rayDirN, shape, lwXform);
    }

    /**
     * Only moveto and lineto end points are taken, so end points of quadratic and cubic segments
     * are not reported as vertices.
     */
    private static void getVerts(IIsectCollector isects,
                                 Object source,
                                 GeomType vType,
                                 Shape shape,
                                 Matrix4d lwXform)
        throws HaltException
    {
        PathIterator path = shape.getPathIterator(null);
        double[] coords = new double[6];
        while (!path.isDone()) {
            final int type = path.currentSegment(coords);
            switch (type) {
            case PathIterator.SEG_MOVETO:
            case PathIterator.SEG_LINETO:
                isects.add(source, ShapeUtil.extract3d(lwXform, coords, 0), vType);
                break;
            }
            path.next();
        }
    }

    /**
     * Meets the local ray with z=0 (tolerance 1e-9) and returns with nothing if Inter3D finds no
     * hit. Otherwise each segment adds one candidate, its point nearest to that hit in the plane,
     * mapped to world space, so a path of n segments adds n points.
     */
    private static void getClosestToEdges(IIsectCollector isects,
                                          Object source,
                                          Point3d rayBegin,
                                          Point3d rayEnd,
                                          Vector3d rayDirN,
                                          GeomType eType,
                                          Shape shape,
                                          Matrix4d lwXform)
        throws HaltException
    {
        Point3d zIsect = new Point3d();
        if (!Inter3D.lineZPlaneIntersection(zIsect, rayBegin, rayDirN, 0, 1e-9))
            return;
        Point2d point = new Point2d(zIsect.x, zIsect.y);

        double[] coords = new double[6];

        // lastPoint is the pen position each segment starts from; firstPoint is the subpath start
        // used by the close case.
        Point2d firstPoint = null, lastPoint = null;
        PathIterator path = shape.getPathIterator(null);
        while (!path.isDone()) {
            final int type = path.currentSegment(coords);
            switch (type) {
            case PathIterator.SEG_MOVETO:
                firstPoint = lastPoint = ShapeUtil.extract2d(coords, 0);
                break;
            case PathIterator.SEG_LINETO:
            {
                Point2d currPoint = ShapeUtil.extract2d(coords, 0);
                Point2d closest = Inter2D.nearestToLineSeg(point,
                                                           lastPoint,
                                                           currPoint);
                isects.add(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType);
                lastPoint = currPoint;
                break;
            }
            case PathIterator.SEG_QUADTO:
            {
                Point2d p1 = ShapeUtil.extract2d(coords, 0);
                Point2d p2 = ShapeUtil.extract2d(coords, 2);
                Point2d closest = nearestToQuadraticSpline(point,
                                                           lastPoint,
                                                           p1,
                                                           p2);
                isects.add(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType);
                lastPoint = p2;
                break;
            }
            case PathIterator.SEG_CUBICTO:
            {
                Point2d p1 = ShapeUtil.extract2d(coords, 0);
                Point2d p2 = ShapeUtil.extract2d(coords, 2);
                Point2d p3 = ShapeUtil.extract2d(coords, 4);
                Point2d closest = nearestToCubicSpline(point,
                                                       lastPoint,
                                                       p1,
                                                       p2,
                                                       p3);
                isects.add(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType);
                lastPoint = p3;
                break;
            }
            case PathIterator.SEG_CLOSE:
                // A close whose pen already sits at the start adds no edge; otherwise the closing
                // line is tested too. For moveTo(0,0), lineTo(1,0), lineTo(1,1), lineTo(0,1),
                // close, the edge from (0,1) to (0,0) is tested.
                if (!lastPoint.equals(firstPoint)) {
                    Point2d closest = Inter2D.nearestToLineSeg(point,
                                                               lastPoint,
                                                               firstPoint);
                    isects.add(source, ShapeUtil.xform(lwXform, closest.x, closest.y), eType);
                }
                break;
            }
            path.next();
        }
    }

    /**
     * Builds the curve from the pen position cp and the control points, finds the parameter
     * nearest tp with getClosestT, and evaluates the curve there.
     */
    private static Point2d nearestToQuadraticSpline(Point2d tp,
                                                    Point2d cp,
                                                    Point2d p1,
                                                    Point2d p2)
    {
        Spline2D.Quadratic spline = new Spline2D.Quadratic(cp, p1, p2);
        double t = spline.getClosestT(tp);
        return spline.get(t);
    }

    private static Point2d nearestToCubicSpline(Point2d tp,
                                                Point2d cp,
                                                Point2d p1,
                                                Point2d p2,
                                                Point2d p3)
    {
        Spline2D.Cubic spline = new Spline2D.Cubic(cp, p1, p2, p3);
        double t = spline.getClosestT(tp);
        return spline.get(t);
    }

    /**
     * A face hit is added only when the ray meets z=0 and that point lies inside the shape by
     * Shape.contains; it is reported in world space.
     */
    private static void getFaceIsect(IIsectCollector isects,
                                     Object source,
                                     Point3d rayBegin,
                                     Point3d rayEnd,
                                     Vector3d rayDirN,
                                     Shape shape,
                                     Matrix4d lwXform)
        throws HaltException
    {
        Point3d zIsect = new Point3d();
        if (Inter3D.lineZPlaneIntersection(zIsect,
                                           rayBegin,
                                           rayDirN,
                                           0,
                                           1e-9) &&
            shape.contains(new Point2D.Double(zIsect.x, zIsect.y)))
            isects.add(source, ShapeUtil.xform(lwXform, zIsect.x, zIsect.y), GeomType.FACE);
    }

    //--------------------------------------------------------------------

    private abstract static class ShapePrimitive<T extends Shape> extends
        APrimitive
    {
        /**
         * Both matrices come from the caller and are stored as given, so wlXform must be the
         * inverse of lwXform for picking and classify to agree with the bounds.
         */
        public final T shape;
        public final Matrix4d lwXform, wlXform;

        public ShapePrimitive(T shape, Matrix4d lwXform, Matrix4d wlXform)
        {
            this.shape = shape;
            this.lwXform = lwXform;
            this.wlXform = wlXform;
        }

        public AABox getBoundingBox(AABox aabb)
        {
            AABox box = ShapeUtil.getBounds(shape, lwXform);
            aabb.add(box);
            return aabb;
        }

        public IDOG getDOG() { return IDOG.FREE; }

        public boolean intersectsBox(IIsectFilter filter, Box3d box) { return true; }

        public void pickPoints(IIsectCollector isects,
                               IIsectFilter filter,
                               Object source,
                               Point3d rayBegin,
                               Point3d rayEnd,
                               Vector3d rayDirN,
                               ITest<AABox> tester)
            throws HaltException
        {
            // Uses the same static picking code as ShapeGeom, so a primitive picks just as its
            // parent does, with the types chosen by whether its shape is an Area.
            ShapeGeom.pickPoints(isects,
                                 filter,
                                 source,
                                 rayBegin,
                                 rayEnd,
                                 rayDirN,
                                 tester,
                                 shape,
                                 lwXform,
                                 wlXform);
        }
    }

    public static class AreaFace extends ShapePrimitive<Area> implements IFace
    {
        public AreaFace(Area area, Matrix4d lwXform, Matrix4d wlXform)
        {
            super(area, lwXform, wlXform);
        }

        public IFace optimize(HashPool<Point3d> pool) { return this; }

        protected int getPrimType() { return 1; }

        /**
         * Maps p into local coordinates and tests only its x and y against the area.
         */
        public PointClassify classify(Point3d p, double tol)
        {
            final Matrix4d wl = wlXform;
            p = Util3D.xform(wl, p);
            return shape.contains(p.x, p.y) ? PointClassify.INSIDE :
                                                     PointClassify.OUTSIDE;
        }

        /**
         * The boundary curves share this face's two matrices.
         */
        public void getBoundary(List<ICurve> boundary)
        {
            getCurves(boundary, shape, lwXform, wlXform);
        }

        /**
         * Here the inverse is computed at once, since primitives keep it in a final field rather
         * than a lazy cache.
         */
        public IFace transform(Matrix4d xform, boolean quick)
        {
            Matrix4d newXform = new Matrix4d(xform);
            newXform.mul(lwXform);
            return new AreaFace(shape, newXform, invert(newXform));
        }

        /**
         * Triangulates the area in local 2D, then lifts each vertex to world space; the triangle
         * indices are kept as they are since the point order does not change.
         */
        public Mesh triangulate(double errorTol)
        {
            TriangulatorInfo ti = AreaUtil.triangulate(shape, null, errorTol, 1e-6);
            Point3d[] points = new Point3d[ti.points.length];
            for (int m = 0; m < points.length; ++m) {
                points[m] = ShapeGeom.xform(lwXform, ti.points[m]);
            }
            return new Mesh(points, ti.triangles, (byte) 2);
        }
    }

    public static class ShapeCurve extends ShapePrimitive<Shape>
        implements ICurve
    {
        public ShapeCurve(Shape shape, Matrix4d lwXform, Matrix4d wlXform)
        {
            super(shape, lwXform, wlXform);
        }

        protected int getPrimType() { return 2; }

        public ICurve optimize(HashPool<Point3d> pool) { return this; }

        public Point3d project(Point3d p, double tol)
        {
            throw new UnsupportedOperationException();
        }

        public ICurve transform(Matrix4d xform, boolean quick)
        {
            Matrix4d newXform = new Matrix4d(xform);
            newXform.mul(lwXform);
            return new ShapeCurve(shape, newXform, invert(newXform));
        }

        /**
         * Reads the path through ShapeUtil.getPathIterator at errorTol and handles only moveto,
         * lineto and close, building a polyline of consecutive index pairs. For moveTo A, lineTo
         * B, lineTo C, close, the points are A, B, C, A and the indices 0,1, 1,2, 2,3, giving
         * three segments.
         */
        public Mesh getSegments(double errorTol)
        {
            double[] coords = new double[6];
            Point3d firstPoint = null;
            List<Point3d> points = new ArrayList<Point3d>();
            PathIterator path = ShapeUtil.getPathIterator(shape, null, errorTol);
            while (!path.isDone()) {
                final int type = path.currentSegment(coords);
                switch (type) {
                case PathIterator.SEG_MOVETO:
                    // Expects one subpath per curve, as getCurves produces by splitting at each
                    // moveto that follows segments.
                    assert points.isEmpty();
                    firstPoint = ShapeUtil.extract3d(lwXform, coords, 0);
                    points.add(firstPoint);
                    break;
                case PathIterator.SEG_LINETO:
                    points.add(ShapeUtil.extract3d(lwXform, coords, 0));
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing repeats the first point so the last segment returns to the start.
                    points.add(firstPoint);
                    break;
                }
                path.next();
            }

            Point3d[] verts = points.toArray(new Point3d[points.size()]);
            // n points give n-1 segments, each joining point m to point m+1.
            int numSegs = verts.length-1;
            int[] ixes = new int[numSegs*2];
            int ixix = 0;
            for (int m = 0; m < numSegs; ++m) {
                ixes[ixix++] = m;
                ixes[ixix++] = m+1;
            }
            return new Mesh(verts, ixes, (byte) 1);
        }
    }
}
