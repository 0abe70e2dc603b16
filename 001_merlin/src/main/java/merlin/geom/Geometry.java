package merlin.geom;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.objs.LineSeg;

/**
 * The units the model's geometry is stored in, and small geometry helpers.
 */
public class Geometry
{
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit AREA_UNIT = SI.METER.pow(2);
	public static final Unit ANGLE_UNIT = SI.RADIAN;
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));

	/**
	 * @return the transform from the plane's local frame (the plane is z = 0 there) to world
	 *         coordinates
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane)
	{ return Util.getLocalToWorldXform(plane); }

	/**
	 * @return the transform from world coordinates to the plane's local frame, the inverse of
	 *         {@link #getLocalToWorldXform(Plane3d)}
	 */
	public static Matrix4d getWorldToLocalXform(Plane3d plane)
	{ return Util.getWorldToLocalXform(plane); }

	/**
	 * @return an open path through the points in order
	 */
	public static Path2D.Double pointsToPath(List<? extends Point2d> points)
	{
		// An empty list gives an empty path. The path is never closed back to the first point.
		Path2D.Double path = new Path2D.Double();
		boolean first = true;
		for (Point2d p : points)
		{
			if (first)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
			first = false;
		}
		return path;
	}

	/**
	 * @return the z part of the cross product of (b - a) and (p - a): positive when p lies to the
	 *         left of the line from a to b, negative to the right, 0 on it
	 */
	public static double cross(Point2d a, Point2d b, Point2d p)
	{
		// This is twice the signed area of triangle a b p, hence the factor 0.5 in triArea.
		// Example: a = (0,0), b = (1,0), p = (0,1) gives 1 * 1 - 0 * 0 = 1, so p is on the left.
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	/** @return the (unsigned) area of the triangle */
	public static double triArea(Point2d p1, Point2d p2, Point2d p3)
	{
		return Math.abs(cross(p1, p2, p3)) * 0.5;
	}

	/**
	 * Fits a stretch of an edge, given as the parameters t1 and t2 of its ends, into an allowed
	 * range of parameters [min, max] kept padding (a length) away from the range's ends.
	 * 
	 * @param doSnap true to slide a stretch that sticks out back into the range, keeping its
	 *        length where it fits; false to cut off the part outside the range
	 * @return the parameters of the fitted stretch, lower first, or null if nothing of it is left
	 */
	public static double[] getEdgeSegment(LineSeg edge, double t1, double t2, double min, double max,
		double padding, boolean doSnap)
	{
		double len = edge.length();
		// Zero or NaN length gives null; the negated test also catches NaN.
		if (!(len > 0))
			return null;
		double lo = Math.min(t1, t2), hi = Math.max(t1, t2);
		double lower = Math.min(min, max), upper = Math.max(min, max);
		// The padding is a length; in parameters it is padding / len at each end.
		double pad = Math.max(0, padding) / len;
		// Example: len 10, padding 1 and range [0, 1] become [0.1, 0.9].
		lower += pad;
		upper -= pad;
		// Padding that eats the whole range leaves nothing to fit into.
		if (upper - lower <= 1e-9)
			return null;

		if (doSnap)
		{
			double width = hi - lo;
			// A stretch at least as wide as the range is cut down to the whole range.
			if (width >= upper - lower)
				return new double[] { lower, upper };
			// Example: lo -0.05, hi 0.25 and lower 0.1 give 0.1 to 0.4, so the width of 0.3 is
			// kept.
			if (lo < lower)
			{
				lo = lower;
				hi = lower + width;
			}
			else if (hi > upper)
			{
				hi = upper;
				lo = upper - width;
			}
		}
		else
		{
			// A stretch lying wholly outside the range ends with hi <= lo and so yields null
			// below.
			lo = Math.max(lo, lower);
			hi = Math.min(hi, upper);
		}

		if (hi - lo <= 1e-9)
			return null;
		return new double[] { lo, hi };
	}
}
