package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import javax.vecmath.Point2d;

/**
 * Old ellipse outline: radii along its own axes, the first axis turned by an angle (radians,
 * counterclockwise) from x.
 */
public class Ellipse extends AOutlinedShape
{
	static final long serialVersionUID = 1L;

	public Point2d d_center;
	public double d_radiusX, d_radiusY;
	public double d_angle;

	@Override
	protected Shape getShape2d()
	{
		// Drawn about the origin with axes along x and y, then turned and moved.
		Shape s = new Ellipse2D.Double(-d_radiusX, -d_radiusY, 2 * d_radiusX, 2 * d_radiusY);
		return place(s, d_center, d_angle);
	}

	/** Turns a shape drawn about the origin by the angle and moves it to the center. */
	static Shape place(Shape s, Point2d center, double angle)
	{
		// The shape is rotated first, then moved. With angle π/2 and center (5,5), the point (1,0)
		// goes to (5,6).
		AffineTransform at = AffineTransform.getTranslateInstance(center.x, center.y);
		at.rotate(angle);
		return at.createTransformedShape(s);
	}
}
