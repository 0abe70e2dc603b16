/*
 * Static geometry helpers. They measure point distances and compare points within a tolerance,
 * pick a random non-zero 2D direction, and find a point inside a 2D polygon. They also move shapes
 * between melvotra geometry objects (meshes, faces, curves) and the nmt Model by groups: adding
 * faces and edges, reading faces back, transforming a copy, and projecting faces to java.awt
 * Areas.
 */
package merlin.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Triangle;
import melvotra.util.theUtil;

public class GeomUtil {
    public static double dist (Tuple3d p1, Tuple3d p2) {
        double dx = p2.x-p1.x;
        double dy = p2.y-p1.y;
        double dz = p2.z-p1.z;
        return Math.sqrt (dx*dx+dy*dy+dz*dz);
    }
    public static double dist (Tuple3f p1, Tuple3f p2) {
        double dx = p2.x-p1.x;
        double dy = p2.y-p1.y;
        double dz = p2.z-p1.z;
        return Math.sqrt (dx*dx+dy*dy+dz*dz);
    }
    /**
     * The tolerance is inclusive: points exactly ptTol apart count as the same.
     */
    public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double ptTol) {
	return dist(pt1, pt2) <= ptTol;
    }
    public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double ptTol) {
	return dist(pt1, pt2) <= ptTol;
    }

    public static Vector2d randomVec(Random r) {
        double x=0,y=0;
        // A zero vector is rejected and redrawn; each component lies in [-0.5, 0.5).
        while (x == 0 && y == 0) {
            x = r.nextDouble()-0.5;
            y = r.nextDouble()-0.5;
        }
        return new Vector2d (x,y);
    }

    /**
     * Starts at the midpoint (parameter 0.5) of the first curve and casts lines from it in up to
     * 10 directions. trimLineToPoly returns parameter intervals of the line; the first interval
     * longer than tol gives its middle, so [0.2, 1.0] yields parameter 0.6. If no direction finds
     * such an interval, the boundary start point is returned; an empty polygon gives null.
     */
    public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol)
    {
        if (poly.isEmpty())
            return null;
        Point2d start = poly.get(0).get(0.5);
        // The fixed seed makes the directions, and so the point found, repeat from one run to the
        // next.
        Random r = new Random(0);
        // try a couple of random directions
        for (int vec = 0; vec < 10; ++vec) {
            Vector2d d = GeomUtil.randomVec(r);
            List<double[]> steps;
            steps = Inter2D.trimLineToPoly (poly, start, d, tol);
            for (double[] step : steps)
                if (!theUtil.eq(step[0], step[1], tol)) {
                    double param = (step[0] + step[1]) * .5;
                    return Util2D.linePoint(start, d, param);
                }
        }
        return start;
    }

    public static boolean addToModel(Model model, int group, Mesh geom) {
        boolean ok = true;
        // primitive types: 1 = lines, 2 = triangles, 3 = quads
        switch (geom.primtype) {
        // The indices are consumed in pairs; the Model's result for each edge is not checked, so
        // lines always report true.
        case 1:
            for (int i = 0; i < geom.indices.length; ) {
                Point3d p1 = geom.vertices[geom.indices[i++]];
                Point3d p2 = geom.vertices[geom.indices[i++]];
                model.addEdge(group, new LineSeg3D(p1,p2));
            }
            return true;
        case 2:
            // ok collects failures with &= so that every triangle is still added after one fails.
            for (int i = 0; i < geom.indices.length; ) {
                Point3d p1 = geom.vertices[geom.indices[i++]];
                Point3d p2 = geom.vertices[geom.indices[i++]];
                Point3d p3 = geom.vertices[geom.indices[i++]];
                ok &= model.addPolygonFace(group, new Plane3d(new Point3d[] {p1,p2,p3}), new Point3d[] {p1,p2,p3});
            }
            return ok;
        case 3:
            for (int i = 0; i < geom.indices.length; ) {
                Point3d p1 = geom.vertices[geom.indices[i++]];
                Point3d p2 = geom.vertices[geom.indices[i++]];
                Point3d p3 = geom.vertices[geom.indices[i++]];
                Point3d p4 = geom.vertices[geom.indices[i++]];
                ok &= model.addPolygonFace(group, new Plane3d(new Point3d[] {p1,p2,p3,p4}), new Point3d[] {p1,p2,p3,p4});
            }
            return ok;
        // Any other primitive type adds nothing and returns false.
        default:
            return false;
        }
    }
    public static boolean addFaceToModel(Model model, int group, Plane3d plane, Collection<? extends IParametric3D> edges) {
        return model.addFace(group, plane, edges);
    }

    public static boolean addFaceToModel(IFace face, Model model, int group) {
        // Triangles go in directly, polygons go in as explicit edge loops, and any other face is
        // triangulated with tolerance 0.1 and added triangle by triangle.
        if (face instanceof Triangle) {
            Triangle tri = (Triangle) face;
            return model.addPolygonFace (group, PolyUtil.getPlane(tri),
                                         new Point3d[] { tri.p1, tri.p2, tri.p3 });
        }
        if (face instanceof IPolygon) {
            IPolygon poly = (IPolygon) face;
            Plane3d plane = PolyUtil.getPlane (poly);
            Point3d[][] loops = PolyUtil.getLoops(poly);
            List<LineSeg3D> edges = new ArrayList<LineSeg3D> ();
            for (Point3d[] loop : loops) {
                for (int i = 0; i < loop.length; ++i) {
                    Point3d p1 = loop[i];
                    // The modulo closes each loop: with four points, i = 3 pairs loop[3] with
                    // loop[0]. Equal consecutive points are skipped to avoid zero-length edges.
                    Point3d p2 = loop[(i + 1) % loop.length];
                    if (p1.equals(p2))
                        continue;
                    edges.add (new LineSeg3D (p1, p2));
                }
            }
            return model.addFace (group, plane, edges);
        }
        boolean ok = true;
        Mesh geom = face.triangulate (0.1);
        for (int i = 0; i < geom.indices.length; ) {
            Point3d p1 = geom.vertices[geom.indices[i++]];
            Point3d p2 = geom.vertices[geom.indices[i++]];
            Point3d p3 = geom.vertices[geom.indices[i++]];
            ok &= model.addPolygonFace(group, new Plane3d(new Point3d[] {p1,p2,p3}), new Point3d[] {p1,p2,p3});
        }
        return ok;
    }
    public static void addCurveToModel(ICurve curve, Model model, int group) {
        if (curve instanceof LineSeg) {
            LineSeg line = (LineSeg) curve;
            model.addEdge(group, new LineSeg3D (line.p1, line.p2));
        } else {
            Mesh mesh = curve.getSegments (.1);
            for (int i = 0; i < mesh.indices.length; ) {
                Point3d p1 = mesh.vertices[mesh.indices[i++]];
                Point3d p2 = mesh.vertices[mesh.indices[i++]];
                model.addEdge(group, new LineSeg3D(p1,p2));
            }
        }
    }

    /**
     * A null groupID takes faces from every group; faces that convert to null are left out.
     */
    public static List<IFace> extractFaces(Model m, Integer groupID) {
        List<IFace> ret = new ArrayList<IFace> ();

        for (Face f : m.getFaces()) {
            if (groupID != null && !f.partOfGroup (groupID)) continue;

            IFace face = toGeomFace (f);
            if (face != null)
                ret.add (face);
        }

        return ret;
    }
    /**
     * Each loop is rebuilt from the first vertex of each edge use. Empty loops and loops of a
     * single point are skipped, since they enclose no area.
     */
    public static IFace toGeomFace(Face f) {
        List<Point3d[]> loops = new ArrayList<Point3d[]> (f.edgeLoops.size());
        for (FaceLoop fl : f.edgeLoops) {
            if (fl.edges.isEmpty())
                continue;
            Point3d[] p = new Point3d[fl.edges.size()];
            for (int j=0; j < fl.edges.size(); ++j)
                p[j] = fl.edges.get(j).v1().loc;
            if (p.length == 1)
                continue;
            loops.add (p);
        }
        return PolyUtil.newPoly (loops.toArray(new Point3d[loops.size()][]));
    }
    public static ICurve toGeomCurve(EdgeUse eu) {
        return toGeomCurve (eu.curve());
    }
    public static ICurve toGeomCurve(IParametric3D c) {
        // Only linear curves convert, giving the segment between parameters 0 and 1; any other
        // curve yields null.
        if (c.isLinear())
            return new LineSeg(c.get(0), c.get(1));
        assert(false);
        return null;
    }

    public static Model transform(Model m, Matrix4d xform) {
        // The clone is transformed, so the caller's model is left as it was. Faces whose normal
        // points down (negative z) after the transform are then flipped.
        m = (Model) m.clone();
        m.transform(xform);
	for (Face f : m.getFaces ()) {
	    if (f.plane.getNormal().z < 0)
		f.flipOrient();
	}
        return m;
    }

    public static List<? extends IPolygon> toPolys(IFace obj, double tol)
    {
        // A polygon is returned as a one-element list; any other face is split into triangles
        // within tol.
        if (obj instanceof IPolygon)
            return Arrays.asList((IPolygon)obj);
        return melvotra.geometry.objs.GeomUtil.convertToTriangles(tol, obj);
    }

    public static Area toArea(Face face)
    {
        return GeomUtil.toArea (face, face.plane);
    }
    public static Area toArea(Face f, Plane3d p)
    {
        // Each edge is projected into the plane's local 2D frame. The even-odd rule makes nested
        // loops, such as an inner ring inside an outer one, cut holes in the area.
        Matrix4d xform = Util.getWorldToLocalXform(p);

        Path2D.Double path = new Path2D.Double (Path2D.WIND_EVEN_ODD);
        for (FaceLoop fl : f.edgeLoops)
        {
            List<IParametric2D> loopcurves = new ArrayList<IParametric2D> ();
            for (EdgeUse eu : fl.edges)
            {
                IParametric3D curve = eu.curve();
                loopcurves.add (curve.projectToPlane(p, xform));
            }
            ShapeUtil.appendAsSubPath(path, loopcurves);
        }
        return new Area(path);
    }
}
