package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import javax.vecmath.Point2d;

/**
 * Old arc of a circle, starting at a start angle and sweeping an extent (radians,
 * counterclockwise).
 */
public class CircularArc extends PlanarGeom
{
	static final long serialVersionUID = 1L;

	public Point2d d_center;
	public double d_radius;
	public double d_startAngle, d_extent;

	@Override
	protected Shape getShape2d()
	{
		// An elliptical arc with both radii equal and no turn.
		return Ellipse.place(EllipticalArc.arc(d_radius, d_radius, d_startAngle, d_extent), d_center, 0);
	}
}
