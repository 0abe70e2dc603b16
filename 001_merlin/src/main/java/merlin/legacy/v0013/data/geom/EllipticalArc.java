package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Arc2D;

import javax.vecmath.Point2d;

/**
 * Old arc of an ellipse: radii along its own axes, the first axis turned by an angle from x; the
 * arc starts at a start angle and sweeps an extent (radians, counterclockwise).
 */
public class EllipticalArc extends PlanarGeom
{
	static final long serialVersionUID = 1L;

	public Point2d d_center;
	public double d_radiusX, d_radiusY;
	public double d_angle;
	public double d_startAngle, d_extent;

	@Override
	protected Shape getShape2d()
	{
		// The arc is drawn about the origin, then turned by d_angle and moved to the center.
		return Ellipse.place(arc(d_radiusX, d_radiusY, d_startAngle, d_extent), d_center, d_angle);
	}

	/**
	 * An open arc about the origin. Arc2D counts its angles clockwise (y points down in screen
	 * space), so counterclockwise model angles are negated.
	 */
	static Arc2D arc(double rx, double ry, double start, double extent)
	{
		// For example, start π/2 and extent π/2 become Arc2D start -90° and extent -90°.
		return new Arc2D.Double(-rx, -ry, 2 * rx, 2 * ry, -Math.toDegrees(start), -Math.toDegrees(extent), Arc2D.OPEN);
	}
}
