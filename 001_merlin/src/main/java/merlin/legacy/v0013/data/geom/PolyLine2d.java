package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/**
 * Old open chain of 2D line segments.
 */
public class PolyLine2d extends PlanarGeom
{
	static final long serialVersionUID = 1L;

	public Point2d[] d_points;

	@Override
	protected Shape getShape2d()
	{ return toPath(d_points); }

	/** @return an open path through the points */
	static Path2D.Double toPath(Point2d[] points)
	{
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < points.length; i++)
		{
			// The first point starts the path and each later one adds a segment. Three points give
			// two segments; no points give an empty path.
			if (i == 0)
				path.moveTo(points[i].x, points[i].y);
			else
				path.lineTo(points[i].x, points[i].y);
		}
		return path;
	}
}
