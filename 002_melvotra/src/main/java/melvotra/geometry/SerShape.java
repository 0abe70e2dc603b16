/*
 * Makes any Shape serializable by storing its outline as a SerPathIterator. Each Shape query
 * answers from a Path2D.Double rebuilt from that outline, which is built on first use and cached
 * in a transient field, so a deserialized copy also rebuilds it when first queried. toPath, by
 * contrast, builds a new path on every call, so callers may change it without touching the cache.
 */
package melvotra.geometry;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A serializable shape: the outline of any shape kept as a SerPathIterator.
 */
public class SerShape implements Shape, Serializable {

	static final long serialVersionUID = 1L;

	private final SerPathIterator d_path;
	/**
	 * Transient, so only the outline is serialized; null until shape() first runs.
	 */
	private transient Path2D.Double d_shape;

	public SerShape(Shape shape) {
		// Read with a null transform, so the outline stays in the shape's own coordinates.
		d_path = new SerPathIterator(shape.getPathIterator(null));
	}

	/** @return the outline as a new path. */
	public Path2D.Double toPath() {
		return d_path.toPath();
	}

	private Path2D.Double shape() {
		if (d_shape == null) {
			d_shape = toPath();
		}
		return d_shape;
	}

	@Override
	public Rectangle getBounds() {
		return shape().getBounds();
	}

	@Override
	public Rectangle2D getBounds2D() {
		return shape().getBounds2D();
	}

	@Override
	public boolean contains(double x, double y) {
		return shape().contains(x, y);
	}

	@Override
	public boolean contains(Point2D p) {
		return shape().contains(p);
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		return shape().intersects(x, y, w, h);
	}

	@Override
	public boolean intersects(Rectangle2D r) {
		return shape().intersects(r);
	}

	@Override
	public boolean contains(double x, double y, double w, double h) {
		return shape().contains(x, y, w, h);
	}

	@Override
	public boolean contains(Rectangle2D r) {
		return shape().contains(r);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return shape().getPathIterator(at);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return shape().getPathIterator(at, flatness);
	}
}
