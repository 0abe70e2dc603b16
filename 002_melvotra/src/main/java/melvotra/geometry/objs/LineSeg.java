/*
 * Represents a straight 3D segment between two endpoints and provides the curve operations that
 * picking and search code call on it: parameter lookup, evaluation, trimming, transforming,
 * bounding and tessellation. Parameter t runs from 0 at p1 to 1 at p2, and getT, evaluate and trim
 * all use that scale. Operations that change the shape return a new LineSeg, while optimize and
 * trim return this when nothing differs.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

public class LineSeg extends ACurve implements ICurve
{
	final static long serialVersionUID = 1;
	
	/**
	 * The constructor keeps the passed points as given, not copies, so mutating a caller's point
	 * later moves this segment too.
	 */
	public final Point3d p1, p2;
	
	public LineSeg(final Point3d p1, final Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}
	
	/** Compares seg endpoints, including orientation */
	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof LineSeg)) return false;
		return this.equals((LineSeg) obj, true);
	}
	
	/**
	 * With compareOrient false, a segment matches its reverse, so (A,B) equals (B,A). Endpoints
	 * compare by Point3d.equals, meaning coordinate values, not identity.
	 */
	public boolean equals(final LineSeg seg, final boolean compareOrient)
	{
		if (seg == this) return true;
		if (!compareOrient)
		{
			if (p1.equals(seg.p1) && p2.equals(seg.p2) || p1.equals(seg.p2)
					&& p2.equals(seg.p1)) return true;
			return false;
		}
		if (p1.equals(seg.p1) && p2.equals(seg.p2)) return true;
		return false;
	}
	
	public double getT(final Point3d p)
	{
		return Util3D.tOnLineSeg(p1, p2, p);
	}
	
	@Override
	public LineSeg optimize(final HashPool<Point3d> pool)
	{
		final Point3d np1 = pool.getExisting(p1), np2 = pool.getExisting(p2);
		// Returns this only when the pool already held both endpoint instances, so callers can
		// detect "no change" by reference.
		return (np1 == p1 && np2 == p2) ? this : new LineSeg(np1, np2);
	}
	
	@Override
	public AABox getBoundingBox(final AABox aabb)
	{
		aabb.add(p1);
		aabb.add(p2);
		return aabb;
	}
	
	/**
	 * t is ignored because a segment's direction is the same everywhere. Any orient other than
	 * POSITIVE gives the p2-to-p1 direction. Unnormalized, its length equals the segment length.
	 */
	public Vector3d getTangent(final double t, final Orient orient, final boolean normalize)
	{
		Vector3d tan;
		switch (orient)
		{
			case POSITIVE:
				tan = Util3D.vector(p1, p2);
			break;
			default:
				tan = Util3D.vector(p2, p1);
			break;
		}
		if (normalize) tan.normalize();
		return tan;
	}
	
	public Point3d evaluate(final double t)
	{
		// Exact 0 and 1 return copies of the stored endpoints, avoiding interpolation rounding at
		// the ends.
		if (t == 0.0) return new Point3d(p1);
		if (t == 1.0) return new Point3d(p2);
		return Util3D.linesegPoint(p1, p2, t);
	}
	
	public LineSeg negate()
	{
		return new LineSeg(p2, p1);
	}
	
	/** If t's are {0,1}, returns 'this', else new segment */
	public LineSeg trim(final double t1, final double t2)
	{
		if (t1 == 0.0 && t2 == 1.0) return this;
		return new LineSeg(this.evaluate(t1), this.evaluate(t2));
	}
	
	public double length()
	{
		return p1.distance(p2);
	}
	
	public double lengthSq()
	{
		return p1.distanceSquared(p2);
	}
	
	@Override
	public IDOG getDOG()
	{
        return IDOG.FREE;
	}
	
	@Override
	public LineSeg transform(final Matrix4d xform, final boolean quick)
	{
		return new LineSeg(Util3D.xform(xform, p1), Util3D.xform(xform, p2));
	}
	
	@Override
	public Mesh getSegments(final double errorTol)
	{
		return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, Mesh.PT_LINESEGS);
	}
	
	@Override
	public boolean intersectsBox(final IIsectFilter filter, final Box3d box)
	{
		return true; // TODO: actual box intersection test
	}
	
	@Override
	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter,
			final Object source, final Point3d rayBegin, final Point3d rayEnd,
			final Vector3d rayDirN, final ITest<AABox> tester) throws HaltException
	{
		// Both endpoints are reported as vertex hits without testing them against the ray; the
		// collector decides which ones count.
		if (filter.acceptGeomType(GeomType.VERTEX))
		{
			isects.add(source, p1, GeomType.VERTEX);
			isects.add(source, p2, GeomType.VERTEX);
		}
		if (filter.acceptGeomType(GeomType.EDGE))
		{
			// Finds the closest approach between the ray segment and this segment within 1e-6. The
			// second returned value is the parameter along this segment, which is turned back into
			// a point.
			final double[] isect = Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2,
					1E-6);
			if (isect != null)
			{
				final Point3d ip = Util3D.linesegPoint(p1, p2, isect[1]);
				isects.add(source, ip, GeomType.EDGE);
			}
		}
	}
	
    /**
     * Returns the point on the segment nearest to 3D point q; tol is not used
     */
	@Override
	public Point3d project(Point3d q, double tol)
	{
        return Inter3D.nearestPointOnLineSeg(p1, p2, q);
	}
}
