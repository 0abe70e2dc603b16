package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.Edge;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;

public class Util {
	/**
	 * @return true iff each of the tuple's components is valid (i.e. not NaN)
	 */
	public static boolean isValid(Tuple3d tuple) {
		return !(Double.isNaN(tuple.x) || Double.isNaN(tuple.y)
				|| Double.isNaN(tuple.z));
	}

	public static Point3d edgeCenter(Point3d a, Point3d b) {
		return new Point3d(0.5 * (a.x + b.x), 0.5 * (a.y + b.y), 0.5 * (a.z + b.z));
	}

	public static Vector3d projectAlongZ(Plane3d p, Vector3d v) {
		return projectAlongZ(new Vector3d(), p, v, true);
	}

	public static Vector3d projectAlongZEq(Plane3d p, Vector3d v) {
		return projectAlongZ(v, p, v, true);
	}

	/**
	 * <h1>Projection</h1> <i>Projection</i> in this context is modifying the Z
	 * value of a vector such that it is parallel to the given plane while
	 * keeping its X and Y values. If normalize is true the result is rescaled
	 * to the original length. The plane is only used for its orientation.
	 */
	public static Vector3d projectAlongZ(Vector3d dst, Plane3d p, Vector3d v, boolean normalize) {
		// Returns v unchanged when it has no horizontal part, when the plane is vertical (dividing
		// by p.z would fail), or when v already lies parallel to the plane.
		if ((v.x == 0 && v.y == 0) || p.z == 0
				|| p.x * v.x + p.y * v.y + p.z * v.z == 0) {
			dst.set(v);
			return dst;
		}
		double nz;
		// Solves p.x*v.x + p.y*v.y + p.z*nz = 0 for nz; e.g. p=(0,1,1), v=(1,1,0) gives nz=-1.
		nz = (-p.x * v.x - p.y * v.y) / p.z;
		if (normalize) {
			// Length is taken before dst is written, since dst may be v itself.
			double l = v.length();
			dst.set(v.x, v.y, nz);
			dst.normalize();
			dst.scale(l);
		} else {
			dst.set(v.x, v.y, nz);
		}
		return dst;
	}

	public static void projectAlongZ(Point3d res, Point3d p, Plane3d n) {
		// A vertical plane has no unique z for a given x,y, so the point is copied unchanged.
		if (n.z == 0) {
			res.set(p);
			return;
		}
		// Solves n.x*x + n.y*y + n.z*z + n.w = 0 for z at the point's x and y.
		double z = -(n.w + n.x * p.x + n.y * p.y) / n.z;
		res.set(p.x, p.y, z);
	}

	/**
	 * @return a normalized vector representing the perpendicular direction
	 * from the supplied edge towards the point. If point lies on the edge, a
	 * horizontal normal is computed from the edge's orientation within the
	 * provided neighboring tri
	 */
	public static Vector3d getWallNorm(Edge wedge, Tri neighbor, Point3d point) {
		Vector3d dir = Util3D.vector(Inter3D.nearestPointOnLineSeg(wedge.n1.p,
				wedge.n2.p, point), point);
		double ls = dir.lengthSquared();
		if (ls > 0.0) {
			dir.scale(1.0 / Math.sqrt(ls));
			return dir;
		}
		// Orientation comes from the edge use in the neighbor tri, so the horizontal normal's side
		// follows that tri's winding rather than the stored edge order.
		Vertex n1 = wedge.n1;
		Vertex n2 = wedge.n2;
		for (WingedEdgeUse eu : neighbor.eu) {
			if (wedge == eu.wedge.base) {
				n1 = eu.n1();
				n2 = eu.n2();
				break;
			}
		}
		double dx = n2.p.x - n1.p.x;
		double dy = n2.p.y - n1.p.y;
		// A vertical or zero-length edge has no horizontal direction, so +X is used as a fallback.
		if (dx == 0.0 && dy == 0.0) {
			return new Vector3d(1.0, 0, 0);
		}
		dir = new Vector3d(-dy, dx, 0.0);
		dir.normalize();
		return dir;
	}

	public static Vector3d getSlideDir(KB kb, OccAgent who, Vector3d dir,
			IObjectFilter<ANode> filter, IObjectFilter<ANode> slideFilter,
			boolean force, boolean align) {
		Occupant occ = who.getOcc();
		return getSlideDir(
			kb,
			who,
			dir,
			force,
			align,
			kb.getGeomMesh().getCloseBoundaries(occ.tri, occ.loc,
				who.getRadius() + 0.001, filter, slideFilter).values());
	}

	/**
	 * <p>
	 * Computes the sliding result of trying to move who in direction dir. In
	 * particular, searches the given wall edges for the wall with the most
	 * extreme negative dot product with dir. Then computes the parallel
	 * component and returns that, unit length if force is true.
	 * </p>
	 * 
	 * <p>
	 * Warning: if the mob is near the intersection of two edges it will think
	 * it can slide in either direction NE->SW -AND- NW->SE. Thus whichever
	 * edge it selects it won't be able to go in the other direction.
	 * </p>
	 * 
	 * @param who the agent trying to move
	 * @param dir the intended movement direction
	 * @return sliding direction vector, or null if sliding can't result in
	 * a net movement (such as in a corner)
	 */
	public static Vector3d getSlideDir(KB kb, OccAgent who, Vector3d dir,
			boolean force, boolean align, Collection<WingedEdge> wallEdges) {
		if (wallEdges.isEmpty()) {
			return null;
		}
		TriPoint tp = who.getLoc();
		// drop z, work in the horizontal plane
		Vector3d dir2 = new Vector3d(dir.x, dir.y, 0);
		Vector3d bestn = null;
		// Starting at zero means only walls the move pushes into (negative dot) are picked; walls
		// faced away from are ignored.
		double odot = 0.0;
		for (WingedEdge edge : wallEdges) {
			Vector3d n = getWallNorm(edge.base, tp.tri, tp.p);
			n.z = 0;
			double d = n.dot(dir2);
			if (d < odot) {
				bestn = n;
				odot = d;
			}
		}
		if (bestn == null) {
			// edges exist but can't push against
			return null;
		}
		// Rotates the wall normal by a quarter turn to get a direction along the wall.
		Vector3d slide = new Vector3d(bestn.y, -bestn.x, 0.0);
		slide.normalize();
		if (force) {
			// With force the result is unit length toward the movement's side of the wall; it is
			// zero when dir points straight into the wall.
			slide.scale(Math.signum(dir2.dot(slide)));
		} else {
			// Without force the length is the component of dir along the wall, so a head-on push
			// gives a zero vector.
			slide.scale(dir2.dot(slide));
		}
		if (align) {
			projectAlongZEq(tp.tri.plane, slide);
		}
		return slide;
	}

	public static void rotate(Vector3d axis, double ang, Vector3d src, Vector3d res) {
		// A null res means the caller wants no result, so nothing is computed.
		if (res == null) {
			return;
		}
		Matrix3d mat = new Matrix3d();
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(axis, ang);
		mat.set(aa);
		res.set(src);
		mat.transform(res);
	}

	public static double[] getTriInterpParams(Point3d pt, Point3d aPt, Point3d bPt, Point3d cPt) {
		return getTriInterpParams(pt.distance(aPt), pt.distance(bPt),
				pt.distance(cPt));
	}

	public static double[] getTriInterpParams(Point2d pt, Point2d aPt, Point2d bPt, Point2d cPt) {
		return getTriInterpParams(pt.distance(aPt), pt.distance(bPt),
				pt.distance(cPt));
	}

	/**
	 * Weights fall as distance grows; they always sum to 2, not 1, e.g. distances 1,1,2 give
	 * 0.75,0.75,0.5. All three distances zero divides by zero.
	 */
	private static double[] getTriInterpParams(double ad, double bd, double cd) {
		double s = ad + bd + cd;
		double params[] = {
			(1.0 - ad / s), (1.0 - bd / s), (1.0 - cd / s)};
		return params;
	}

	public static double triInterp(double[] params, double aV, double bV, double cV) {
		return params[0] * aV + params[1] * bV + params[2] * cV;
	}

	public static double triInterp(Point3d pt, Point3d aPt, Point3d bPt,
			Point3d cPt, double aV, double bV, double cV) {
		return triInterp(getTriInterpParams(pt, aPt, bPt, cPt), aV, bV, cV);
	}

	public static Vector3d triInterp(Point3d pt, Point3d aPt, Point3d bPt, Point3d cPt,
			Vector3d aV, Vector3d bV, Vector3d cV) {
		double params[] = getTriInterpParams(pt, aPt, bPt, cPt);
		return new Vector3d(triInterp(params, aV.x, bV.x, cV.x), triInterp(
			params,
			aV.y,
			bV.y,
			cV.y), triInterp(params, aV.z, bV.z, cV.z));
	}

	public static Point3d triCenter(Point3d a, Point3d b, Point3d c) {
		return new Point3d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3,
				(a.z + b.z + c.z) / 3);
	}

	public static Vector3d triNormal(Point3d a, Point3d b, Point3d c) {
		Vector3d e1 = new Vector3d();
		e1.sub(b, a);
		Vector3d e2 = new Vector3d();
		e2.sub(c, a);
		Vector3d norm = new Vector3d();
		norm.cross(e1, e2);
		norm.normalize();
		return norm;
	}

	public static Vector3d dirToMax(Point3d a, Point3d b, Point3d c,
			double av, double bv, double cv) {
		Vector3d g = gradient(a, b, c, av, bv, cv);
		return new Vector3d(g.x, g.y, g.z);
	}

	public static Vector3d dirToMin(Point3d a, Point3d b, Point3d c,
			double av, double bv, double cv) {
		Vector3d g = gradient(a, b, c, av, bv, cv);
		return new Vector3d(-g.x, -g.y, -g.z);
	}

	private static Vector3d gradient(Point3d a, Point3d b, Point3d c,
			double av, double bv, double cv) {
		Matrix3d R = getR(a, b, c);
		Matrix3d invR = new Matrix3d();
		// The three points must not be collinear, or R is singular.
		invR.invert(R);

		// Translating by a and rotating by the inverse of R puts the tri in the XY plane, so only
		// x and y feed the plane fit.
		Vector3d ar = new Vector3d(0, 0, 0);
		Vector3d br = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
		Vector3d cr = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
		invR.transform(ar);
		invR.transform(br);
		invR.transform(cr);
		Vector3d B = fitPlane(ar, br, cr, av, bv, cv);
		// B holds the fitted value = B.x + B.y*x + B.z*y; its slopes form the in-plane gradient,
		// which R rotates back to world axes.
		Vector3d g = new Vector3d(B.y, B.z, 0.0);
		R.transform(g);
		// Equal values at all three corners give a zero gradient, and normalizing it yields NaN.
		g.normalize();
		assert !Double.isNaN(g.x);
		assert !Double.isNaN(g.y);
		assert !Double.isNaN(g.z);
		return g;
	}

	private static Vector3d fitPlane(Vector3d d, Vector3d e, Vector3d f,
			double cd, double ce, double cf) {
		Matrix3d A = new Matrix3d();
		A.m00 = 1.0;
		A.m01 = d.x;
		A.m02 = d.y;
		A.m10 = 1.0;
		A.m11 = e.x;
		A.m12 = e.y;
		A.m20 = 1.0;
		A.m21 = f.x;
		A.m22 = f.y;
		// Inverting solves the 3x3 system fitting a linear function through the three values.
		A.invert();
		Vector3d c = new Vector3d(cd, ce, cf);
		A.transform(c);
		return c;
	}

	public static Matrix3d getR(Point3d a, Point3d b, Point3d c) {
		Matrix3d R = new Matrix3d();
		Vector3d ar = new Vector3d();
		Vector3d br = new Vector3d();
		Vector3d cr = new Vector3d();
		basisVectors(a, b, c, ar, br, cr);
		R.m00 = ar.x;
		R.m01 = br.x;
		R.m02 = cr.x;
		R.m10 = ar.y;
		R.m11 = br.y;
		R.m12 = cr.y;
		R.m20 = ar.z;
		R.m21 = br.z;
		R.m22 = cr.z;
		return R;
	}

	public static void constrain(Vector3d vec, double maxLength) {
		// Longer vectors are shortened; any nonzero shorter one is scaled up to maxLength.
		if (vec.length() > maxLength) {
			truncate(vec, maxLength);
		} else if (vec.length() != 0) {
			// up-scale the vector to max length
			double r = maxLength / vec.length();
			// Only x and y are rescaled, so z keeps its value and the final length can differ from
			// maxLength.
			vec.x = r * vec.x;
			vec.y = r * vec.y;
		}
	}

	public static void makeVecParallel(Point3d start, Vector3d vec, Plane3d plane) {
		Point3d end = new Point3d();
		end.add(start, vec);
		// Signed distance of the end point from the plane; zero means it already lies on it.
		double res = plane.dot(end);
		if (res == 0) {
			return;
		}
		Vector3d offset = new Vector3d();
		// Moving the end point back along the normal by that distance drops it onto the plane,
		// assuming a unit-length normal.
		offset.scale(-res, plane.getNormal());
		end.add(offset);
		double l = vec.length();
		vec.sub(end, start);
		vec.normalize();
		vec.scale(l);
	}

	/**
	 * Scales vec down, keeping its direction, so that its length does not
	 * exceed length
	 */
	public static void truncate(Vector3d vec, double length) {
		double vecLen = vec.length();
		if (vecLen == 0) {
			return;
		}
		// The 0.99999 factor leaves room for rounding so the assert below holds; vectors already
		// short enough are not scaled.
		double r = .99999 * (length / vecLen);
		if (r < 1.0) { // Scaling down a little deliberately to avoid catastrophic float putting us over the limit
			vec.scale(r);
		}
		assert vec.length() <= length;
	}

	public static void basisVectors(Point3d o, Point3d P, Point3d Q,
			Vector3d ar, Vector3d br, Vector3d cr) {
		Vector3d trialX = new Vector3d(P.x - o.x, P.y - o.y, P.z - o.z);
		trialX.normalize();
		ar.set(trialX);
		// cr is the normal of the tri plane and br completes a right-handed orthonormal frame with
		// ar along o to P.
		cr.cross(trialX, new Vector3d(Q.x - o.x, Q.y - o.y, Q.z - o.z));
		cr.normalize();
		br.cross(cr, ar);
	}

	public static double triArea(Point3d p0, Point3d p1, Point3d p2) {
		Vector3d v0 = new Vector3d(p1.x - p0.x, p1.y - p0.y, p1.z - p0.z);
		Vector3d v1 = new Vector3d(p2.x - p0.x, p2.y - p0.y, p2.z - p0.z);
		return Inter.cross(v0, v1).length() / 2.0;
	}

	public static double lerp(double ad, double bd, double t) {
		// t is not clamped; values outside 0..1 extrapolate.
		return ad + (bd - ad) * t;
	}

	public static <T extends Tuple3d> T lerp(T a, T b, double t, T res) {
		res.set(lerp(a.x, b.x, t), lerp(a.y, b.y, t), lerp(a.z, b.z, t));
		return res;
	}
}
