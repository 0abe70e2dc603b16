/*
 * Gives an old 2D line segment its shape: a straight line from the first point to the second.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.vecmath.Point2d;

/**
 * Old 2D line segment.
 */
public class LineSeg2d extends PlanarGeom
{
	static final long serialVersionUID = 1L;

	public Point2d d_p1, d_p2;

	@Override
	protected Shape getShape2d()
	{ return new Line2D.Double(d_p1.x, d_p1.y, d_p2.x, d_p2.y); }
}
