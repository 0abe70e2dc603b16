/*
 * Gives an old circle outline its 2D shape for conversion.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.vecmath.Point2d;

/**
 * Old circle outline.
 */
public class Circle extends AOutlinedShape
{
	static final long serialVersionUID = 1L;

	public Point2d d_center;
	public double d_radius;

	@Override
	protected Shape getShape2d()
	{
		// The bounding square's corner is one radius below and left of the centre; e.g. centre
		// (5,5) with radius 2 gives corner (3,3) and side 4.
		return new Ellipse2D.Double(d_center.x - d_radius, d_center.y - d_radius, 2 * d_radius, 2 * d_radius);
	}
}
