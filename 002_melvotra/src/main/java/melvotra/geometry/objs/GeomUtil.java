/*
 * Breaks geometry trees down into primitives, flattens groups, tests transforms against rotation
 * limits, and turns curves and faces into line segments and triangles. The explode helpers walk
 * each geom in turn. A geom that matches one of the requested primitive classes is collected
 * whole; otherwise, if it can explode, its parts are walked recursively. Type flags from
 * IPrimitive are turned into classes by getPrimClasses before that walk. getRotation reads a
 * transform as an axis-angle, and obeysDOG and isAxisAlignedTransform build on it to test for
 * quarter turns about the coordinate axes.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.FilteredCollection;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Utility functions for working with IGeoms.
 *
 * @see melvotra.geometry.Util3D Utility functions for working with geometry primitives and other geometry math
 */
public class GeomUtil {

    public static List<IPrimitive> explodeToTypes(IGeom geom, final int primTypes) {
        return explodeToTypes(Arrays.asList(geom), primTypes);
    }

    /**
     * The list is sized by summing getNumPrims over the inputs. With assertions enabled, the
     * assert then fails whenever a geom's reported count differs from what the walk actually
     * collects.
     */
    public static List<IPrimitive> explodeToTypes(Collection<? extends IGeom> geomList, final int primTypes) {
        final Class<? extends IPrimitive>[] types = getPrimClasses(primTypes);
        int primCount = 0;
        for (IGeom geom : geomList) {
            primCount += geom.getNumPrims(primTypes);
        }

        List<IPrimitive> prims = new ArrayList<IPrimitive>(primCount);
        explodeToTypes(geomList, types, prims);
        assert prims.size() == primCount;
        return prims;
    }

    /**
     * Takes primitive classes directly rather than flags, with no masking. An empty class array
     * matches nothing, so every explodable geom is walked and the result is empty.
     */
    public static <T extends IPrimitive> List<T> explode(IGeom geom, Class<? extends T>... primTypes) {
        return explode(Arrays.asList(geom), primTypes);
    }

    public static <T extends IPrimitive> List<T> explode(Collection<? extends IGeom> geomList, Class<? extends T>... primTypes) {
        final List<T> prims = new ArrayList<T>();
        explodeToTypes(geomList, primTypes, prims);
        return prims;
    }

    /**
     * A geom that matches is added whole and never exploded further. Geoms that neither match nor
     * can explode are dropped. The cast on the add relies on isType having matched one of the
     * Class<? extends T> entries.
     */
    private static <T extends IPrimitive> void explodeToTypes(Collection<? extends IGeom> geomList, final Class<? extends T>[] types, final List<T> prims) {
        for (IGeom geom : geomList) {
            if (isType(geom, types)) {
                prims.add((T) geom);
            } else if (geom.canExplode()) {
                Collection<IGeom> subGeom = geom.explode(new ArrayList<IGeom>());
                explodeToTypes(subGeom, types, prims);
            }
        }
    }

    public static boolean isEmpty(IGeom geom) {
        // EmptyGeom is compared by identity first, which skips counting for the shared instance.
        // Any other geom counts as empty when it reports no primitives of any type.
        if (geom == EmptyGeom.INSTANCE || geom.getNumPrims(IPrimitive.ALL_PRIMTYPES) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps the primitive type flags to the matching primitive classes; flags
     * outside {@link IPrimitive#ALL_PRIMTYPES} are ignored.
     */
    private static Class<? extends IPrimitive>[] getPrimClasses(final int primTypes) {
        final int primTypes2 = primTypes & IPrimitive.ALL_PRIMTYPES;
        final int numTypes = Integer.bitCount(primTypes2);
        // The array length is the number of set bits left after masking, and the three checks
        // below fill the slots in face, curve, vertex order. For example, FACE|VERTEX = 5 gives
        // length 2, holding IFace and Point.
        final Class<? extends IPrimitive>[] types = new Class[numTypes];

        int ix = 0;
        if ((primTypes2 & IPrimitive.FACE) != 0)    types[ix++] = IFace.class;
        if ((primTypes2 & IPrimitive.CURVE) != 0)   types[ix++] = ICurve.class;
        if ((primTypes2 & IPrimitive.VERTEX) != 0)  types[ix++] = Point.class;

        return types;
    }

    /**
     * Returns true if o is an instance of any listed class. An empty list gives false, and so does
     * a null o, since isInstance(null) is false.
     */
    public static boolean isType(Object o, Class... types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(o)) return true;
        }
        return false;
    }

    public static IPolygon newPoly(Point3d[] points) {
        return PolyUtil.newPoly(points);
    }

    public static IPolygon newPoly(Point3d[] points, int[] loopOffsets) {
        return PolyUtil.newPoly(points, loopOffsets);
    }

    public static IPolygon newPoly(Point3d[][] points) {
        return PolyUtil.newPoly(points);
    }

    public static boolean polysEqual(final IPolygon poly1, final IPolygon poly2) {
        return PolyUtil.polysEqual(poly1, poly2);
    }

    /**
     * FREE and ALIGNED are matched by identity. Any other IDOG, NONE included, goes through the
     * per-axis check below. A transform with no recognised rotation fails, and a zero angle always
     * passes.
     */
    public static boolean obeysDOG(Matrix4d xform, IDOG dog) {
        if (dog == IDOG.FREE)   return true;
        if (dog == IDOG.ALIGNED)   return isAxisAlignedTransform(xform);

        // rotation free case done
        // verify that is some sort of rotation
        AxisAngle4d aa = getRotation(xform);
        if (aa == null)     return false;    // not a rotation

        // verify orents are at least right angle steps
        if (aa.angle == 0) return true; // trivial identity
        int[] rots = { dog.getAllowedRotation(0), dog.getAllowedRotation(1), dog.getAllowedRotation(2) };

        final Vector3d[][] vecs = {
                { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_XNEG },
                { GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_YNEG },
                { GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_ZNEG },
        };

        // The axis is normalised and then compared within 1e-6 against ±X, ±Y and ±Z. The first
        // match picks which getAllowedRotation entry decides the result.
        Vector3d axis = new Vector3d(aa.x, aa.y, aa.z);
        axis.normalize();
        for (int i = 0; i < 3; i++) {
            if (axis.epsilonEquals(vecs[i][0], 1e-6) || axis.epsilonEquals(vecs[i][1], 1e-6)) {
                // found rotation axis
                switch (rots[i]) {
                    // Under ROT_NONE, any nonzero rotation about this axis is rejected.
                    case IDOG.ROT_NONE:
                        if (aa.angle == 0) return true;
                        return false;
                    case IDOG.ROT_90:
                        // The angle must be a whole number of quarter turns within 1e-6. For
                        // example, π gives 2.0 and passes, while π/4 gives 0.5 and fails.
                        double num90s = Math.abs(aa.angle / (Math.PI/2));
                        return theUtil.eq0(num90s - Math.floor(num90s), 1e-6);
                    case IDOG.ROT_FREE:
                        return true;
                }
            }
        }

        // not rotating on ux, uy, or uz
        if (rots[0] == rots[1] && rots[0] == rots[2] && rots[0] == IDOG.ROT_FREE) {
            // A rotation axis off the coordinate axes is accepted only when all three axes allow
            // free rotation.
            return true;
        }

        return false;
    }

    /**
     * Accepts a zero rotation or a quarter-turn multiple about ±X, ±Y or ±Z. It returns false when
     * getRotation yields null.
     */
    public static boolean isAxisAlignedTransform(Matrix4d xform) {
        AxisAngle4d angle = getRotation(xform);
        if (angle == null) return false;
        if (angle.angle == 0) return true;

        Vector3d axis = new Vector3d(angle.x, angle.y, angle.z);
        axis.normalize();
        if (!axis.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6) && !axis.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6) &&
            !axis.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6) && !axis.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6) &&
            !axis.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6) && !axis.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6)) {
            return false;
        }

        // rotations are good, make sure it is a multiple of 90 deg
        double num90s = Math.abs(angle.angle / (Math.PI/2));
        // For example, 3π/2 gives num90s = 3.0 and a zero fractional part, so the transform counts
        // as axis aligned.
        return theUtil.eq0(num90s - Math.floor(num90s), 1e-6);
    }

    /**
     * Pairs each boundary curve with the index of its face in the exploded face list. A face with
     * several boundary curves therefore contributes several pairs with the same index.
     */
    public static List<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom) {
        List<ICurve> curves = new ArrayList<ICurve>();
        List<Pair<ICurve, Integer>> lines = new ArrayList<Pair<ICurve, Integer>>(geom.getNumPrims(IPrimitive.FACE));

        List<IPrimitive> polys = GeomUtil.explodeToTypes(geom, IPrimitive.FACE);
        for (int i = 0; i < polys.size(); i++) {
            IFace face = (IFace) polys.get(i);
            if (face == null) continue;

            // The list is shared across faces, so it is cleared first to keep one face's curves
            // out of the next face's pairs.
            curves.clear();
            face.getBoundary(curves);
            for (ICurve curve : curves) {
                lines.add(new Pair<ICurve, Integer>(curve, i));
            }
        }
        return lines;
    }

    public static void getBoundary(List<ICurve> boundary, IPolygon poly) {
        PolyUtil.getBoundary(boundary, poly);
    }

    public static Point3d[] getAllVerts(IPolygon poly) {
        return PolyUtil.getAllVerts(poly);
    }

    public static Point3d[][] getLoops(IPolygon poly) {
        return PolyUtil.getLoops(poly);
    }

    public static int[] getLoopOffsets(IPolygon poly) {
        return PolyUtil.getLoopOffsets(poly);
    }

    /**
     * Recursively replaces GeomGroup instances by their children, depth first, in child order.
     * Only GeomGroup is opened; other explodable geoms are added whole.
     */
    public static void flatten(IGeom geom, List<IGeom> geoms) {
        if (geom instanceof GeomGroup) {
            for (IGeom child : ((GeomGroup) geom).children) {
                flatten(child, geoms);
            }
        } else {
            geoms.add(geom);
        }
    }

    public static List<IGeom> flatten(IGeom geom) {
        List<IGeom> geoms = new ArrayList<IGeom>();
        flatten(geom, geoms);
        return geoms;
    }

    /** Gets the rotation of a xform as an axis-angle; null if it is not recognized as one. */
    public static AxisAngle4d getRotation(Matrix4d xform) {
        AxisAngle4d aa = new AxisAngle4d();
        // AxisAngle4d.set reads the rotation from the matrix. The block below re-examines only the
        // exact result of axis (0, 1, 0) with angle 0.
        aa.set(xform);

        // AxisAngle4d sets somewhat arbitrary axis on identity
        if (aa.x == 0 && aa.y == 1 && aa.z == 0 && aa.angle == 0) {
            // identity is distinct case..
            double sig0 = Math.signum(xform.m00);
            // A zero diagonal entry, or any off-diagonal entry beyond 1e-12, means the matrix is
            // not read as a rotation, and null is returned.
            double sig1 = Math.signum(xform.m11);
            double sig2 = Math.signum(xform.m22);
            if (sig0 == 0 || sig1 == 0 || sig2 == 0) return null;
            if (!theUtil.eq0(xform.m01, 1e-12) || !theUtil.eq0(xform.m10, 1e-12) || !theUtil.eq0(xform.m20, 1e-12) ||
                !theUtil.eq0(xform.m02, 1e-12) || !theUtil.eq0(xform.m21, 1e-12) || !theUtil.eq0(xform.m12, 1e-12)) {
                return null;
            }

            // The sign pattern of the diagonal picks the result. For example, diag(1, -1, -1)
            // gives a half turn about X, diag(-1, 1, -1) about Y, and diag(1, 1, -1) about Z.
            if (sig0 != sig1 && sig1 == sig2) {
                aa.set(1, 0, 0, Math.PI);
            } else if (sig0 != sig1 && sig0 == sig2) {
                aa.set(0, 1, 0, Math.PI);
            } else if (sig0 == sig1 && sig1 != sig2) {
                aa.set(0, 0, 1, Math.PI);
            } else {    // sig0 == sig1 == sig2
                // All three signs equal, including all negative, is reported as a zero angle about
                // Z.
                aa.set(0, 0, 1, 0);
            }
        }
        return aa;
    }

    public static Point3d[] xformVerts(Point3d[] vertices, Matrix4d xform) {
        // Returns a new array of the same length, with each entry produced by Util3D.xform. The
        // input array itself is not written.
        Point3d[] newVerts = new Point3d[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            newVerts[i] = Util3D.xform(xform, vertices[i]);
        }
        return newVerts;
    }

    /**
     * Picks the axis whose dot product with vec has an absolute value closest to 1, taking the
     * sign from the dot product. For example, (0.2, -0.9, 0.1) gives differences 0.8, 0.1 and 0.9,
     * so the result is -Y. Because the comparisons are strict, ties favour X, then Y. XNEG is
     * returned only if every difference is NaN.
     */
    public static Vector3d getClosestAxis(Vector3d vec) {
        Vector3d axis = GeomConstants.VEC3D_XNEG;
        double closestDotDiff = Double.MAX_VALUE;

        final double xdot = vec.dot(GeomConstants.VEC3D_XPOS);
        final double ydot = vec.dot(GeomConstants.VEC3D_YPOS);
        final double zdot = vec.dot(GeomConstants.VEC3D_ZPOS);
        final double xdotDiff = Math.abs(Math.abs(xdot) - 1.0);
        final double ydotDiff = Math.abs(Math.abs(ydot) - 1.0);
        final double zdotDiff = Math.abs(Math.abs(zdot) - 1.0);

        if (xdotDiff < closestDotDiff) {
            closestDotDiff = xdotDiff;
            axis = xdot < 0 ? GeomConstants.VEC3D_XNEG : GeomConstants.VEC3D_XPOS;
        }
        if (ydotDiff < closestDotDiff) {
            closestDotDiff = ydotDiff;
            axis = ydot < 0 ? GeomConstants.VEC3D_YNEG : GeomConstants.VEC3D_YPOS;
        }
        if (zdotDiff < closestDotDiff) {
            closestDotDiff = zdotDiff;
            axis = zdot < 0 ? GeomConstants.VEC3D_ZNEG : GeomConstants.VEC3D_ZPOS;
        }

        return axis;
    }

    /**
     * Six unit vectors, listed as negative then positive for X, Y and Z in turn.
     */
    public static final Vector3d[] AXIS_VECS = {
        new Vector3d(-1, 0, 0),
        new Vector3d( 1, 0, 0),
        new Vector3d( 0,-1, 0),
        new Vector3d( 0, 1, 0),
        new Vector3d( 0, 0,-1),
        new Vector3d( 0, 0, 1)
    };

    public static List<LineSeg> getLineSegs(double errorTol, ICurve... curves) {
        return getLineSegs(errorTol, Arrays.asList(curves));
    }

    /**
     * Reads each curve's mesh indices two at a time, one segment per pair, and concatenates all
     * segments in curve order.
     */
    public static List<LineSeg> getLineSegs(double errorTol, Collection<? extends ICurve> curves) {
        List<LineSeg> lineSegs = new ArrayList<LineSeg>();
        for (ICurve curve : curves) {
            Mesh mesh = curve.getSegments(errorTol);

            for (int i = 0; i < mesh.indices.length; ) {
                final Point3d p1 = mesh.vertices[mesh.indices[i++]];
                final Point3d p2 = mesh.vertices[mesh.indices[i++]];
                lineSegs.add(new LineSeg(p1, p2));
            }
        }

        return lineSegs;
    }

    public static List<LineSeg> convertToLineSegs(double errorTol, IGeom geom) {
        return convertToLineSegs(errorTol, Arrays.asList(geom));
    }

    /**
     * Explodes to curve primitives, then wraps them with ICurve.class in a FilteredCollection to
     * match the typed parameter of getLineSegs.
     */
    public static List<LineSeg> convertToLineSegs(double errorTol, Collection<? extends IGeom> geoms) {
        List<IPrimitive> curves = explodeToTypes(geoms, IPrimitive.CURVE);
        return getLineSegs(errorTol, new FilteredCollection(curves, ICurve.class));
    }

    public static List<Triangle> convertToTriangles(double errorTol, IGeom geom) {
        return convertToTriangles(errorTol, Arrays.asList(geom));
    }

    public static List<Triangle> convertToTriangles(double errorTol, Collection<? extends IGeom> geoms) {
        List<IPrimitive> faces = explodeToTypes(geoms, IPrimitive.FACE);
        return getTriangles(errorTol, new FilteredCollection(faces, IFace.class));
    }

    public static List<Triangle> getTriangles(double errorTol, IFace... faces) {
        return getTriangles(errorTol, Arrays.asList(faces));
    }

    /**
     * Reads each face's mesh indices three at a time, one triangle per triplet, and concatenates
     * the triangles in face order.
     */
    public static List<Triangle> getTriangles(double errorTol, Collection<? extends IFace> faces) {
        List<Triangle> tris = new ArrayList<Triangle>();
        for (IFace face : faces) {
            Mesh mesh = face.triangulate(errorTol);

            for (int i = 0; i < mesh.indices.length; ) {
                final Point3d p1 = mesh.vertices[mesh.indices[i++]];
                final Point3d p2 = mesh.vertices[mesh.indices[i++]];
                final Point3d p3 = mesh.vertices[mesh.indices[i++]];
                tris.add(new Triangle(p1, p2, p3));
            }
        }

        return tris;
    }

    /**
     * No geoms gives the shared EmptyGeom, and a single geom is returned unwrapped. Otherwise the
     * group is built over a list backed by the varargs array.
     */
    public static IGeom group(IGeom... geoms) {
        if (geoms.length == 0)  return EmptyGeom.INSTANCE;
        if (geoms.length == 1)  return geoms[0];
        return new GeomGroup(Arrays.asList(geoms));
    }

    public static IGeom group(Collection<? extends IGeom> geoms) {
        if (geoms.isEmpty())    return EmptyGeom.INSTANCE;
        if (geoms.size() == 1)  return geoms.iterator().next();
        return new GeomGroup(geoms);
    }

    /**
     * Depending on how many primitives of the flagged types are found, the result is EmptyGeom, a
     * single primitive, or a GeomGroup.
     */
    public static IGeom filter(IGeom geom, int primTypes) {
        List<IPrimitive> geoms = GeomUtil.explodeToTypes(geom, primTypes);
        return group(geoms);
    }
}
