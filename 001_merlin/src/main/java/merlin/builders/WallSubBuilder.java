package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * Builds a thick wall from two points and subtracts it from the rooms it crosses. The wall runs
 * along the line from the first point to the second and extends the width to its left; a
 * negative width puts it on the right.
 */
public class WallSubBuilder extends ATwoPointBuilder
{
	public static final Object WIDTH_CHANGED = "WallSubBuilder.WIDTH_CHANGED";

	/** Default thickness, in Geometry.LENGTH_UNIT (metres). */
	public static final double DEF_WIDTH = 0.3;

	private double d_width = DEF_WIDTH;

	public WallSubBuilder(MerlinData data, IResponder<String> responder, WorkingPlane plane)
	{
		super(data, responder, plane);
		// Every wall from this builder is subtracted.
		setBooleanOp(BO_SUB);
	}

	/** The signed thickness in Geometry.LENGTH_UNIT. */
	public double getWidth()
	{ return d_width; }

	public void setWidth(double width)
	{
		if (!lock()) return;
		d_width = width;
		firePropChanged(WIDTH_CHANGED);
		release();
	}

	@Override
	public boolean canComplete()
	{
		// A zero width gives an outline with no area.
		return super.canComplete() && d_width != 0.0;
	}

	/**
	 * The wall's outline, or null until both points are known.
	 */
	public Shape getShape()
	{
		Point2d p1 = getP1(), p2 = getP2();
		// Equal points give a zero direction, and normalizing it would divide by zero.
		if (p1 == null || p2 == null || p1.equals(p2)) return null;

		// left-hand normal of p1->p2, scaled to the width
		Vector2d n = new Vector2d(-(p2.y - p1.y), p2.x - p1.x);
		n.normalize();
		n.scale(d_width);

		// The outline goes out along the line and back along the offset edge, so it never crosses
		// itself.
		Path2D.Double path = new Path2D.Double();
		path.moveTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p2.x + n.x, p2.y + n.y);
		path.lineTo(p1.x + n.x, p1.y + n.y);
		path.closePath();
		return path;
	}
}
