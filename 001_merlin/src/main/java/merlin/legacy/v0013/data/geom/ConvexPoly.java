/*
 * Gives an old polygon outline its 2D shape: a closed path through its points.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/**
 * Old closed polygon outline.
 */
public class ConvexPoly extends AOutlinedShape
{
	static final long serialVersionUID = 1L;

	public Point2d[] d_points;

	@Override
	protected Shape getShape2d()
	{
		Path2D.Double path = PolyLine2d.toPath(d_points);
		// Path2D rejects closing a path that has no initial moveTo, so an empty point array leaves
		// the path empty and unclosed.
		if (d_points.length > 0)
			path.closePath();
		return path;
	}
}
