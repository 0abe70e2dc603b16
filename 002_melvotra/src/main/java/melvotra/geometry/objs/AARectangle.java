/*
 * Holds a rectangle lying in a plane perpendicular to the x, y or z axis, stored as that axis, its
 * coordinate on it, and min and max values along the two remaining axes. The four corners are
 * generated in the same fixed order by toQuad and getPoint, and a Quad built this way backs
 * triangulation and non-aligned transforms. construct derives a rectangle from two opposite
 * corners, and aligned transforms go through it again on transformed bounding-box corners.
 * Boundary, box tests and picking are delegated to PolyUtil with this rectangle as the polygon.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;
import melvotra.util.theUtil;

/**
 * an axis-aligned rectangle
 */
public class AARectangle extends AFace implements IPolygon {

	static final long serialVersionUID = 1L;
	/**
	 * Values of d_plane, naming the axis perpendicular to the rectangle.
	 */
	public static final byte X = 0, Y = 1, Z = 2;
	public final byte d_plane;
	public final double d_planeVal;
	/**
	 * In-plane coordinates: the first pair runs along y for X planes and along x otherwise, the
	 * second along z for X and Y planes and along y for Z.
	 */
	public final double d_minx, d_miny;
	public final double d_maxx, d_maxy;

	public AARectangle() {
		// Unit square on the plane z = 0 from (0, 0) to (1, 1).
		this(Z, 0, 0, 0, 1, 1);
	}

	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy) {
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		d_plane = plane;
		d_planeVal = planeVal;
	}

	/**
	 * Holds no Point3d fields, so there is nothing to pool.
	 */
	public IPolygon optimize(HashPool<Point3d> pool) {
		return this;
	}

	/**
	 * Picks the plane from the first coordinate the two corners share within 1e-9, testing x, then
	 * y, then z, and returns null when none is shared. E.g. (1, 0, 0) and (1, 0, 5) share x and y;
	 * x wins, giving planeVal 1, first range 0..0 and second range 0..5.
	 */
	public static AARectangle construct(Point3d p1, Point3d p2) {
		byte plane;
		double planeVal;
		double minx;
		double maxx;
		double miny;
		double maxy;
		if (theUtil.eq(p1.x, p2.x, 1.0e-9)) {
			plane = X;
			planeVal = p1.x;
			minx = Math.min(p1.y, p2.y);
			maxx = Math.max(p1.y, p2.y);
			miny = Math.min(p1.z, p2.z);
			maxy = Math.max(p1.z, p2.z);
		} else if (theUtil.eq(p1.y, p2.y, 1.0e-9)) {
			plane = Y;
			planeVal = p1.y;
			minx = Math.min(p1.x, p2.x);
			maxx = Math.max(p1.x, p2.x);
			miny = Math.min(p1.z, p2.z);
			maxy = Math.max(p1.z, p2.z);
		} else if (theUtil.eq(p1.z, p2.z, 1.0e-9)) {
			plane = Z;
			planeVal = p1.z;
			minx = Math.min(p1.x, p2.x);
			maxx = Math.max(p1.x, p2.x);
			miny = Math.min(p1.y, p2.y);
			maxy = Math.max(p1.y, p2.y);
		} else {
			return null;
		}
		return new AARectangle(plane, planeVal, minx, miny, maxx, maxy);
	}

	@Override
	public AABox getBoundingBox(AABox bb) {
		// The two opposite corners are enough to cover every corner of the rectangle.
		switch (d_plane) {
			case X:
				bb.addPoint(d_planeVal, d_minx, d_miny);
				bb.addPoint(d_planeVal, d_maxx, d_maxy);
				break;
			case Y:
				bb.addPoint(d_minx, d_planeVal, d_miny);
				bb.addPoint(d_maxx, d_planeVal, d_maxy);
				break;
			case Z:
				bb.addPoint(d_minx, d_miny, d_planeVal);
				bb.addPoint(d_maxx, d_maxy, d_planeVal);
				break;
		}
		return bb;
	}

	@Override
	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	public Point2d getMin() {
		return new Point2d(d_minx, d_miny);
	}

	public Point2d getMax() {
		return new Point2d(d_maxx, d_maxy);
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IPolygon transform(Matrix4d xform, boolean quick) {
		if (GeomUtil.obeysDOG(xform, IDOG.ALIGNED)) {
			// Corners of the 3D bounding box are transformed and fed back through construct, which
			// rediscovers the plane from the coordinate they share.
			AABox bb = getBoundingBox(new AABox());
			Point3d min = Util3D.xform(xform, bb.getMin());
			Point3d max = Util3D.xform(xform, bb.getMax());
			return construct(min, max);
		} else {
			return toQuad(xform);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AARectangle)) {
			return false;
		}
		AARectangle rect = (AARectangle) obj;
		if (d_plane == rect.d_plane) {
			if (d_planeVal == rect.d_planeVal) {
				// Compares the in-plane ranges through Point2d equality, matching what hashCode
				// combines.
				if (getMin().equals(rect.getMin())) {
					if (getMax().equals(rect.getMax())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return d_plane + theUtil.hashCode(d_planeVal) + getMin().hashCode() + getMax().hashCode();
	}

	/**
	 * Corners run (min,min), (max,min), (max,max), (min,max) in in-plane coordinates, the same
	 * order getPoint uses; the optional transform is applied to these new points in place.
	 */
	public Quad toQuad(Matrix4d parentXform) {
		Point3d p1, p2, p3, p4;
		switch (d_plane) {
			case X:
				p1 = new Point3d(d_planeVal, d_minx, d_miny);
				p2 = new Point3d(d_planeVal, d_maxx, d_miny);
				p3 = new Point3d(d_planeVal, d_maxx, d_maxy);
				p4 = new Point3d(d_planeVal, d_minx, d_maxy);
				break;
			case Y:
				p1 = new Point3d(d_minx, d_planeVal, d_miny);
				p2 = new Point3d(d_maxx, d_planeVal, d_miny);
				p3 = new Point3d(d_maxx, d_planeVal, d_maxy);
				p4 = new Point3d(d_minx, d_planeVal, d_maxy);
				break;
			default /* Z */:
				p1 = new Point3d(d_minx, d_miny, d_planeVal);
				p2 = new Point3d(d_maxx, d_miny, d_planeVal);
				p3 = new Point3d(d_maxx, d_maxy, d_planeVal);
				p4 = new Point3d(d_minx, d_maxy, d_planeVal);
				break;
		}
		if (parentXform != null) {
			parentXform.transform(p1);
			parentXform.transform(p2);
			parentXform.transform(p3);
			parentXform.transform(p4);
		}
		return new Quad(p1, p2, p3, p4);
	}

	@Override
	public Vector3d getNormal() {
		// Always the positive axis direction of the plane, whatever the corner order.
		switch (d_plane) {
			case X:
				return new Vector3d(1, 0, 0);
			case Y:
				return new Vector3d(0, 1, 0);
			default:
				return new Vector3d(0, 0, 1);
		}
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop) {
		assert loop == 0;
		return 4;
	}

	@Override
	public Point3d getPoint(int loop, int ix) {
		// Any ix other than 0, 1 or 2 yields the fourth corner, and any plane other than X or Y is
		// handled as Z.
		assert ix < 4 && loop == 0;
		switch (d_plane) {
			case X:
				switch (ix) {
					case 0:
						return new Point3d(d_planeVal, d_minx, d_miny);
					case 1:
						return new Point3d(d_planeVal, d_maxx, d_miny);
					case 2:
						return new Point3d(d_planeVal, d_maxx, d_maxy);
					default: // assume 3
						return new Point3d(d_planeVal, d_minx, d_maxy);
				}
			case Y:
				switch (ix) {
					case 0:
						return new Point3d(d_minx, d_planeVal, d_miny);
					case 1:
						return new Point3d(d_maxx, d_planeVal, d_miny);
					case 2:
						return new Point3d(d_maxx, d_planeVal, d_maxy);
					default: // assume 3
						return new Point3d(d_minx, d_planeVal, d_maxy);
				}
			default: // assume Z
				switch (ix) {
					case 0:
						return new Point3d(d_minx, d_miny, d_planeVal);
					case 1:
						return new Point3d(d_maxx, d_miny, d_planeVal);
					case 2:
						return new Point3d(d_maxx, d_maxy, d_planeVal);
					default: // assume 3
						return new Point3d(d_minx, d_maxy, d_planeVal);
				}
		}
	}

	@Override
	public Mesh triangulate(double errorTol) {
		return toQuad(null).triangulate(errorTol);
	}

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return PolyUtil.intersectsBox(this, filter, box);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		PolyUtil.pickPoints(this, isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public IFace.PointClassify classify(Point3d p, double tol) {
		switch (d_plane) {
			case X:
				return classify(p.y, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
			case Y:
				return classify(p.x, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
			default: // Z
				return classify(p.x, p.y, d_minx, d_maxx, d_miny, d_maxy, tol);
		}
	}

	private static IFace.PointClassify classify(double lx, double ly, double minx, double maxx, double miny, double maxy, double tol) {
		// A point within tolerance of both ranges is ON_BOUNDARY if within tolerance of any edge
		// line, else INSIDE; anything beyond the ranges is OUTSIDE.
		if (theUtil.ge(lx, minx, tol) && theUtil.le(lx, maxx, tol) && theUtil.ge(ly, miny, tol) && theUtil.le(ly, maxy, tol)) {
			if (theUtil.eq(lx, minx, tol) || theUtil.eq(lx, maxx, tol) || theUtil.eq(ly, miny, tol) || theUtil.eq(ly, maxy, tol)) {
				return IFace.PointClassify.ON_BOUNDARY;
			} else {
				return IFace.PointClassify.INSIDE;
			}
		} else {
			return IFace.PointClassify.OUTSIDE;
		}
	}
}
