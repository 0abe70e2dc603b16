package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import melvotra.util.IResponder;

/**
 * Builds an axis-aligned rectangle from two opposite corners.
 */
public class RectBuilder extends ATwoPointBuilder
{
	public RectBuilder(MerlinData data, IResponder<String> responder, WorkingPlane plane)
	{
		super(data, responder, plane);
	}

	@Override
	public boolean canComplete()
	{
		// Corners on a common x or y give a rectangle with no area.
		if (!super.canComplete()) return false;
		// Exact comparison of the coordinates.
		return getP1().x != getP2().x && getP1().y != getP2().y;
	}

	/**
	 * The rectangle spanned by the two corners, or null until both are known.
	 */
	public Shape getShape()
	{
		Point2d p1 = getP1(), p2 = getP2();
		if (p1 == null || p2 == null) return null;
		double minx = Math.min(p1.x, p2.x), miny = Math.min(p1.y, p2.y);
		// min and abs make the corner order irrelevant. For example, (3,1) and (1,4) give x 1, y
		// 1, width 2, height 3.
		return new Rectangle2D.Double(minx, miny, Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
	}
}
