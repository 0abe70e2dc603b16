package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Helpers for java.awt shapes that live in the local xy plane of a 3d frame: xform takes a local
 * 2d point out to 3d with a local-to-world matrix, invXform takes a 3d point back in with a
 * world-to-local matrix. Angles are in radians, counterclockwise from +x.
 */
public class ShapeUtil {

	private ShapeUtil() {
	}

	public static Point2d extract2d(double[] coords, int offset) {
		return new Point2d(coords[offset], coords[offset + 1]);
	}

	/** @return the local point (coords[offset], coords[offset+1], 0) carried out by lwXform. */
	public static Point3d extract3d(Matrix4d lwXform, double[] coords, int offset) {
		return xform(lwXform, coords[offset], coords[offset + 1]);
	}

	/** @return the local point (x, y, 0) carried out by lwXform (untransformed when it is null). */
	public static Point3d xform(Matrix4d lwXform, double x, double y) {
		Point3d p = new Point3d(x, y, 0);
		if (lwXform != null) {
			lwXform.transform(p);
		}
		return p;
	}

	/** @return p carried into the local frame by wlXform. */
	public static Point3d invXform(Matrix4d wlXform, Point3d p) {
		return Util3D.xform(wlXform, p);
	}

	/** @return the local x and y of p, carried in by wlXform. */
	public static Point2d invXform2d(Matrix4d wlXform, Point3d p) {
		return Util3D.xform2d(wlXform, p);
	}

	/**
	 * @return the outline of shape (transformed by xform, when not null), flattened to lines within
	 * error when error > 0.
	 */
	public static PathIterator getPathIterator(Shape shape, AffineTransform xform, double error) {
		// An error of zero or less keeps curve segments as curves.
		if (error > 0) {
			return shape.getPathIterator(xform, error);
		}
		return shape.getPathIterator(xform);
	}

	/** @return the closed polygon through the points. */
	public static Path2D.Double toPath(Point2d[] points) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < points.length; i++) {
			if (i == 0) {
				path.moveTo(points[i].x, points[i].y);
			} else {
				path.lineTo(points[i].x, points[i].y);
			}
		}
		// Only a path with points is closed, so an empty array gives an empty path.
		if (points.length > 0) {
			path.closePath();
		}
		return path;
	}

	/**
	 * @return the curves of the outline of shape, all subpaths one after the other, each closed
	 * subpath ending with the line back to its start: lines as LineSeg2D, and curves as splines,
	 * or as lines within curveTol when curveTol > 0.
	 */
	public static List<IParametric2D> getBoundary2D(Shape shape, AffineTransform xform, double curveTol) {
		List<IParametric2D> result = new ArrayList<>();
		PathIterator path = getPathIterator(shape, xform, curveTol);
		double[] c = new double[6];
		Point2d first = null, last = null;
		while (!path.isDone()) {
			switch (path.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				// first is kept so that SEG_CLOSE can draw the line back to the start of this
				// subpath.
				first = last = extract2d(c, 0);
				break;
			case PathIterator.SEG_LINETO: {
				Point2d p = extract2d(c, 0);
				result.add(new LineSeg2D(last, p));
				last = p;
				break;
			}
			case PathIterator.SEG_QUADTO: {
				Point2d p = extract2d(c, 2);
				// Quad coords are control (0,1) then end (2,3). Cubic coords are two controls
				// (0..3) then end (4,5).
				result.add(new Spline2D.Quadratic(last, extract2d(c, 0), p));
				last = p;
				break;
			}
			case PathIterator.SEG_CUBICTO: {
				Point2d p = extract2d(c, 4);
				result.add(new Spline2D.Cubic(last, extract2d(c, 0), extract2d(c, 2), p));
				last = p;
				break;
			}
			case PathIterator.SEG_CLOSE:
				// The closing line is skipped when the subpath already ends at its start, so no
				// zero-length segment is added.
				if (last != null && !last.equals(first)) {
					result.add(new LineSeg2D(last, first));
				}
				// After a close, the next segment starts from the subpath's start.
				last = first;
				break;
			}
			path.next();
		}
		return result;
	}

	/**
	 * @return the corners of the first subpath of shape, flattened within tol and carried out by
	 * lwXform, as an open list (the start is not repeated at the end).
	 */
	public static List<Point3d> getBoundary3D(Shape shape, Matrix4d lwXform, double tol) {
		List<Point3d> result = new ArrayList<>();
		// This always flattens, falling back to 0.1 when tol <= 0. Only moves and lines remain, so
		// c[0], c[1] is always the point.
		PathIterator path = getPathIterator(shape, null, tol > 0 ? tol : 0.1);
		double[] c = new double[6];
		Point2d last = null;
		boolean started = false;
		while (!path.isDone()) {
			int type = path.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				// A second move starts another subpath, such as a hole, and ends the walk.
				if (started) {
					break;
				}
				started = true;
			}
			if (type == PathIterator.SEG_CLOSE) {
				break;
			}
			Point2d p = extract2d(c, 0);
			// Repeated points are dropped, so no corner appears twice in a row.
			if (last == null || !last.equals(p)) {
				result.add(xform(lwXform, p.x, p.y));
				last = p;
			}
			path.next();
		}
		// A path that ends with an explicit line to its start repeats that point. For
		// (0,0),(1,0),(1,1),(0,1),(0,0), the last (0,0) is removed.
		if (result.size() > 1 && result.get(0).equals(result.get(result.size() - 1))) {
			result.remove(result.size() - 1);
		}
		return result;
	}

	/**
	 * @return the world box of shape carried out by lwXform; built from the path's points and
	 * control points, which hold the curves.
	 */
	public static <T extends Shape> AABox getBounds(T shape, Matrix4d lwXform) {
		AABox box = new AABox();
		PathIterator path = shape.getPathIterator(null);
		double[] c = new double[6];
		while (!path.isDone()) {
			int n;
			switch (path.currentSegment(c)) {
			// A quad carries control and end points, and a cubic carries two controls and an end.
			// A curve lies inside the hull of its points, so the box may be larger than the shape
			// but never smaller.
			case PathIterator.SEG_QUADTO:
				n = 2;
				break;
			case PathIterator.SEG_CUBICTO:
				n = 3;
				break;
			case PathIterator.SEG_CLOSE:
				n = 0;
				break;
			default:
				n = 1;
			}
			for (int i = 0; i < n; i++) {
				box.add(xform(lwXform, c[2 * i], c[2 * i + 1]));
			}
			path.next();
		}
		return box;
	}

	/** Adds the loop of curves to path as a new closed subpath. */
	public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> loop) {
		if (loop.isEmpty()) {
			return;
		}
		// Each curve appends only its end, so the loop must be joined end to start. The first
		// curve's start begins the subpath.
		Point2d start = loop.get(0).get(0);
		path.moveTo(start.x, start.y);
		for (IParametric2D curve : loop) {
			curve.append(path);
		}
		path.closePath();
	}

	/** @return a circle of the given radius about the origin. */
	public static Ellipse2D.Double newCircle(double radius) {
		return new Ellipse2D.Double(-radius, -radius, 2 * radius, 2 * radius);
	}

	/** @return an ellipse about the origin with the given full width (along x) and height. */
	public static Ellipse2D.Double newEllipse(double width, double height) {
		return new Ellipse2D.Double(-width / 2, -height / 2, width, height);
	}

	/**
	 * @return the open arc of the circle about (cx, cy) from the angle start to end, running
	 * counterclockwise when ccw, else clockwise.
	 */
	public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double start, double end, boolean ccw) {
		return newArc(cx, cy, 2 * radius, 2 * radius, start, end, ccw);
	}

	/**
	 * @return the open arc of the ellipse about (cx, cy) with full width and height from the
	 * (parametric) angle start to end, running counterclockwise when ccw, else clockwise.
	 */
	public static Arc2D.Double newArc(double cx, double cy, double width, double height, double start, double end,
			boolean ccw) {
		double sweep = sweep(start, end, ccw);
		// Arc2D measures angles in degrees with y pointing down; negating them gives y up
		return new Arc2D.Double(cx - width / 2, cy - height / 2, width, height, -Math.toDegrees(start),
				-Math.toDegrees(sweep), Arc2D.OPEN);
	}

	/** @return the signed sweep from start to end: in (0, 2PI] when ccw, in [-2PI, 0) otherwise. */
	private static double sweep(double start, double end, boolean ccw) {
		final double twoPi = 2 * Math.PI;
		// Java's % keeps the dividend's sign. For example, cw from 0 to PI/2 gives -PI/2, then
		// 3PI/2, then -3PI/2. Equal angles give a full turn of 2PI.
		double d = ccw ? end - start : start - end;
		d = d % twoPi;
		if (d <= 0) {
			d += twoPi;
		}
		return ccw ? d : -d;
	}

	/** Writes shape to out in a form readShape reads back. */
	public static void writeShape(ObjectOutputStream out, Shape shape) throws IOException {
		// Any shape is stored as a SerShape, so readShape returns a path whatever class was
		// written. Null stays null.
		out.writeObject(shape == null ? null : new SerShape(shape));
	}

	/** @return the shape written by writeShape (a path), or null. */
	public static Shape readShape(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Object obj = in.readObject();
		if (obj instanceof SerShape) {
			return ((SerShape)obj).toPath();
		} else if (obj instanceof SerPathIterator) {
			return ((SerPathIterator)obj).toPath();
		}
		// Anything else must be a Shape or null, or the cast throws.
		return (Shape)obj;
	}

	/**
	 * Builds a 2d polyline path from lines and bulged (circular arc) segments, as in DXF: a bulge
	 * is tan(angle/4) of the arc's included angle, positive for counterclockwise.
	 */
	public static class PolyLineBuilder {

		private final Path2D.Double d_path = new Path2D.Double();
		private Point2d d_last;

		public void moveTo(Point2d p) {
			d_path.moveTo(p.x, p.y);
			d_last = new Point2d(p);
		}

		public void lineTo(Point2d p) {
			d_path.lineTo(p.x, p.y);
			d_last = new Point2d(p);
		}

		/** Adds the arc from the current point to p with the given bulge (a line when it is 0). */
		public void bulgeTo(Point2d p, double bulge) {
			// A zero bulge, no current point or a repeated point gives a straight line. This also
			// keeps the chord from being zero below.
			if (bulge == 0 || d_last == null || d_last.equals(p)) {
				lineTo(p);
				return;
			}
			// The arc's included angle is 4 atan(bulge). For example, bulge 1 gives PI, a half
			// circle, and bulge -1 gives the clockwise half.
			double theta = 4 * Math.atan(bulge);
			double dx = p.x - d_last.x, dy = p.y - d_last.y;
			double chord = Math.sqrt(dx * dx + dy * dy);
			double radius = Math.abs(chord / (2 * Math.sin(theta / 2)));
			// the center lies off the chord's midpoint, to the left for a counterclockwise arc
			double off = chord / 2 / Math.tan(theta / 2);
			// (-dy, dx) / chord is the chord's left unit normal. For chord 2 and bulge 1, off is
			// about 0 and radius is 1, so the center lies on the midpoint.
			double cx = (d_last.x + p.x) / 2 - dy / chord * off;
			double cy = (d_last.y + p.y) / 2 + dx / chord * off;
			double start = Math.atan2(d_last.y - cy, d_last.x - cx);
			Arc2D.Double arc = new Arc2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius,
					-Math.toDegrees(start), -Math.toDegrees(theta), Arc2D.OPEN);
			// With connect true, the arc continues the current subpath instead of starting a new
			// one.
			d_path.append(arc, true);
			// end exactly on p
			d_path.lineTo(p.x, p.y);
			d_last = new Point2d(p);
		}

		public void close() {
			d_path.closePath();
		}

		public Path2D.Double getPath() {
			// This is the builder's own path, not a copy, so later calls keep changing it.
			return d_path;
		}
	}
}
