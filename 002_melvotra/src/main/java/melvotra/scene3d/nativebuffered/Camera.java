package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.INativeStream;

/**
 * A camera: eye position, reference (look-at) point, up direction, near and far clip distances
 * along the view direction, and the size in pixels of the view it draws into.
 * <p>
 * Coordinate spaces: <i>world</i>; <i>local</i>, the eye frame (x right, y up, z towards the
 * viewer, origin at the eye); <i>view</i>, the normalized view volume from -1 to 1 on each axis
 * (as a Point4d, before the division by w); <i>screen</i>, pixels from the lower left corner with
 * z 0 at the near and 1 at the far plane; <i>camera</i>, the 2D offset from the view axis, in world
 * units, on the plane through the reference point.
 * <p>
 * Copies made by createCopyCam follow every change of this camera.
 */
public abstract class Camera extends Object3D {

	static final long serialVersionUID = 1;

	/** getMatrix: world to view (projection times the eye matrix). */
	public static final int MATRIX_WORLD_TO_VIEW = 0;
	/** getMatrix: local (eye) to view. */
	public static final int MATRIX_PROJECTION = 1;
	/** getMatrix: world to local (eye). */
	public static final int MATRIX_WORLD_TO_LOCAL = 2;

	/** The size laid out last on this thread; see {@link #layoutSize}. */
	private static final ThreadLocal<int[]> s_layoutSize = new ThreadLocal<int[]>();

	protected final Point3d d_pos = new Point3d();
	protected final Point3d d_ref = new Point3d();
	protected final Vector3d d_up = new Vector3d();
	protected double d_near;
	protected double d_far;
	/**
	 * Width and height stay at least 1, so the aspect and the screen conversions never divide by
	 * zero.
	 */
	private int d_width = 1;
	private int d_height = 1;
	/**
	 * Not serialized; readObject makes an empty list, so a camera read from a stream has no
	 * copies.
	 */
	private transient List<WeakReference<Camera>> d_copies = new ArrayList<WeakReference<Camera>>();

	protected Camera(Point3d pos, Point3d ref, Vector3d up, double near, double far) {
		d_pos.set(pos);
		d_ref.set(ref);
		d_up.set(up);
		d_near = near;
		d_far = far;
		// The up vector is unit and at right angles to the view from the start.
		fixUp();
	}

	/**
	 * A surface that lays out its scenes for the size w by h tells the cameras here; the next
	 * camera that converts on this thread takes the size (the View lays out just before each
	 * conversion).
	 */
	static void layoutSize(int w, int h) {
		s_layoutSize.set(new int[] { w, h });
	}

	private void syncViewport() {
		int[] size = s_layoutSize.get();
		if (size != null) {
			// Removed, so the size applies to one camera only: the first that converts after the
			// layout.
			s_layoutSize.remove();
			setViewportSize(size[0], size[1]);
		}
	}

	/** The size in pixels of the view this camera draws into. */
	public void setViewportSize(int width, int height) {
		// 0 or a negative size becomes 1.
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		// An unchanged size neither marks the camera dirty nor updates the copies.
		if (width == d_width && height == d_height)
			return;
		d_width = width;
		d_height = height;
		changed();
	}

	protected double getAspect() {
		// 800 by 600 pixels gives 1.333.
		return (double) d_width / (double) d_height;
	}

	// ------------------------------------------------------------------ state

	public Point3d getPosition() {
		return new Point3d(d_pos);
	}

	public Point3d getReference() {
		return new Point3d(d_ref);
	}

	public Vector3d getUpVector() {
		return new Vector3d(d_up);
	}

	/** The unit direction from the eye to the reference point. */
	public Vector3d getViewVector() {
		Vector3d dir = new Vector3d();
		dir.sub(d_ref, d_pos);
		// With the eye on the reference point the view falls back to -z, so the right vector and
		// the eye matrix stay defined.
		if (dir.lengthSquared() == 0)
			dir.set(0, 0, -1);
		dir.normalize();
		return dir;
	}

	/** The direction in which the eye sees the world point p. */
	public abstract Vector3d getViewVector(Point3d p);

	/** The unit vector to the right of the view. */
	public Vector3d getRightVector() {
		Vector3d right = new Vector3d();
		right.cross(getViewVector(), d_up);
		right.normalize();
		return right;
	}

	/** The distance from the eye to the reference point. */
	public double getDistance() {
		return d_pos.distance(d_ref);
	}

	public double getNearClip() {
		return d_near;
	}

	public double getFarClip() {
		return d_far;
	}

	public void setClip(double near, double far) {
		d_near = near;
		d_far = far;
		changed();
	}

	/** The plane through the reference point, facing the eye. */
	public Plane3d getRefPlane() {
		Vector3d normal = getViewVector();
		normal.negate();
		return new Plane3d(normal, new Point3d(d_ref));
	}

	// ------------------------------------------------------------------ matrices

	/** World to local (eye) coordinates. */
	protected Matrix4d getEyeMatrix() {
		Vector3d dir = getViewVector();
		Vector3d right = getRightVector();
		Vector3d up = new Vector3d();
		// Recomputed from right and view, so the frame is exactly orthonormal.
		up.cross(right, dir);
		Matrix4d m = new Matrix4d(
				right.x, right.y, right.z, 0,
				up.x, up.y, up.z, 0,
				-dir.x, -dir.y, -dir.z, 0,
				0, 0, 0, 1);
		Vector3d t = new Vector3d(d_pos);
		t.negate();
		// The translation is the rotated -pos: an eye at (0,0,5) looking along -z puts the world
		// origin at local z -5.
		m.setColumn(3, right.dot(t), up.dot(t), -dir.dot(t), 1);
		return m;
	}

	/** Local (eye) to view coordinates. */
	protected abstract Matrix4d getProjectionMatrix();

	/**
	 * Half the height of the view, in world units, at the given distance in front of the eye.
	 */
	protected abstract double getHalfHeightAt(double depth);

	/**
	 * One of MATRIX_WORLD_TO_VIEW, MATRIX_PROJECTION, MATRIX_WORLD_TO_LOCAL; row-major, acting on
	 * column vectors.
	 */
	public Matrix4d getMatrix(int which) {
		// Any other value, MATRIX_WORLD_TO_VIEW included, gives the full matrix.
		syncViewport();
		switch (which) {
		case MATRIX_PROJECTION:
			return getProjectionMatrix();
		case MATRIX_WORLD_TO_LOCAL:
			return getEyeMatrix();
		default:
			Matrix4d m = getProjectionMatrix();
			// Projection times eye: on a column vector the eye matrix acts first.
			m.mul(getEyeMatrix());
			return m;
		}
	}

	private Matrix4d fullMatrix() {
		// Does not sync the viewport; its callers call syncViewport first.
		Matrix4d m = getProjectionMatrix();
		m.mul(getEyeMatrix());
		return m;
	}

	private Matrix4d inverseFullMatrix() {
		Matrix4d m = fullMatrix();
		m.invert();
		return m;
	}

	// ------------------------------------------------------------------ conversions

	public Point3d worldToLocal(Point3d world) {
		Point3d p = new Point3d(world);
		// No syncViewport here: the eye matrix does not depend on the view size.
		getEyeMatrix().transform(p);
		return p;
	}

	/** Normalized view coordinates (divided by w). */
	public Point3d worldToView(Point3d world) {
		syncViewport();
		Point4d p = new Point4d(world.x, world.y, world.z, 1);
		fullMatrix().transform(p);
		return new Point3d(p.x / p.w, p.y / p.w, p.z / p.w);
	}

	/** Homogeneous view coordinates of a homogeneous world point. */
	public Point4d worldToView(Point4d world) {
		syncViewport();
		Point4d p = new Point4d(world);
		fullMatrix().transform(p);
		return p;
	}

	public Point3d viewToWorld(Point3d view) {
		syncViewport();
		Point4d p = new Point4d(view.x, view.y, view.z, 1);
		inverseFullMatrix().transform(p);
		return new Point3d(p.x / p.w, p.y / p.w, p.z / p.w);
	}

	public Point4d viewToWorld(Point4d view) {
		syncViewport();
		Point4d p = new Point4d(view);
		inverseFullMatrix().transform(p);
		return p;
	}

	public Point3d viewToScreen(Point3d view) {
		syncViewport();
		// Width 800: view x -1, 0 and 1 land at 0, 400 and 800; view z -1 (near) gives 0, z 1
		// (far) gives 1.
		return new Point3d((view.x + 1) * 0.5 * d_width, (view.y + 1) * 0.5 * d_height, (view.z + 1) * 0.5);
	}

	public Point3d viewToScreen(Point4d view) {
		return viewToScreen(new Point3d(view.x / view.w, view.y / view.w, view.z / view.w));
	}

	public Point3d screenToView(Point3d screen) {
		syncViewport();
		return new Point3d(screen.x * 2 / d_width - 1, screen.y * 2 / d_height - 1, screen.z * 2 - 1);
	}

	/** A horizontal length in pixels as a length in view coordinates. */
	public double screenToView(double lengthScreen) {
		syncViewport();
		// Uses the width only: 10 pixels on an 800-pixel view is 0.025.
		return lengthScreen * 2 / d_width;
	}

	public Point3d worldToScreen(Point3d world) {
		return viewToScreen(worldToView(world));
	}

	public Point3d worldToScreen(Point4d world) {
		return viewToScreen(worldToView(world));
	}

	public Point3d screenToWorld(Point3d screen) {
		return viewToWorld(screenToView(screen));
	}

	/**
	 * The world length that <code>lengthScreen</code> pixels cover at the depth of the world point
	 * refWorld.
	 */
	public double screenToWorld(double lengthScreen, Point3d refWorld) {
		Point3d s = worldToScreen(refWorld);
		// a is unprojected the same way as b, rather than using refWorld, so round-trip error
		// cancels.
		Point3d a = screenToWorld(s);
		Point3d b = screenToWorld(new Point3d(s.x + lengthScreen, s.y, s.z));
		return a.distance(b);
	}

	/**
	 * The local (eye) coordinates of the point under the screen point on the plane through the
	 * reference point; x and y are its camera coordinates. The screen z is not used.
	 */
	public Point3d screenToCamera(Point3d screen) {
		Point3d view = screenToView(screen);
		double dist = getDistance();
		double halfHeight = getHalfHeightAt(dist);
		// Half the width is half the height times the aspect: view x 0.5, half height 2 and aspect
		// 1.5 give x 1.5.
		return new Point3d(view.x * halfHeight * getAspect(), view.y * halfHeight, -dist);
	}

	/** The screen z of a point at the given distance in front of the eye. */
	public double calcScreenZValue(double distFromCamera) {
		syncViewport();
		Point4d p = new Point4d(0, 0, -distFromCamera, 1);
		getProjectionMatrix().transform(p);
		// Near clip maps to 0 and far clip to 1.
		return (p.z / p.w + 1) * 0.5;
	}

	/**
	 * The desired location if it lies in the view volume; otherwise the last point inside the
	 * volume on the way from refPoint to it (refPoint itself if that is outside too).
	 */
	public Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation) {
		if (inView(desiredLocation))
			return new Point3d(desiredLocation);
		// With refPoint outside there is no inside stretch of the segment to search.
		if (!inView(refPoint))
			return new Point3d(refPoint);
		// Bisection keeps the point at fraction in inside and the one at out outside.
		double in = 0, out = 1;
		Point3d p = new Point3d();
		// 60 halvings narrow the fraction to 2^-60 of the segment, beyond what a double resolves
		// near 1.
		for (int i = 0; i < 60; ++i) {
			double mid = (in + out) * 0.5;
			p.interpolate(refPoint, desiredLocation, mid);
			if (inView(p))
				in = mid;
			else
				out = mid;
		}
		// Taken at in, so the result always lies in the view volume.
		p.interpolate(refPoint, desiredLocation, in);
		return p;
	}

	private boolean inView(Point3d world) {
		Point4d p = worldToView(new Point4d(world.x, world.y, world.z, 1));
		// w not above 0 counts as outside; this also avoids dividing by 0 or a sign flip from a
		// negative w.
		if (p.w <= 0)
			return false;
		double x = p.x / p.w, y = p.y / p.w, z = p.z / p.w;
		// Points on the boundary count as inside.
		return Math.abs(x) <= 1 && Math.abs(y) <= 1 && Math.abs(z) <= 1;
	}

	// ------------------------------------------------------------------ navigation

	/**
	 * Moves the view centre to the camera point <code>center</code>, then zooms in by
	 * <code>factor</code> (above 1 enlarges).
	 */
	public void zoom(double factor, Point2d center) {
		syncViewport();
		// Moved before scaling, so the centre is read at the current scale.
		moveInPlane(center.x, center.y);
		scaleView(factor);
		changed();
	}

	/**
	 * Zooms in by <code>factor</code> keeping the camera point <code>point</code> where it is on
	 * the screen.
	 */
	public void zoomAboutPoint(double factor, Point2d point) {
		syncViewport();
		// t is 1 - 1/factor: factor 2 moves half way to the point, so a point at (4,0) stays put
		// after moving 2. Factor 1 does not move.
		double t = 1 - 1 / factor;
		moveInPlane(point.x * t, point.y * t);
		scaleView(factor);
		changed();
	}

	private void moveInPlane(double dx, double dy) {
		Vector3d right = getRightVector();
		Vector3d up = new Vector3d();
		up.cross(right, getViewVector());
		Vector3d move = new Vector3d();
		move.scaleAdd(dx, right, move);
		move.scaleAdd(dy, up, move);
		d_pos.add(move);
		// Eye and reference move together, so the view direction is unchanged.
		d_ref.add(move);
	}

	/** Makes what the view shows <code>factor</code> times larger. */
	protected abstract void scaleView(double factor);

	/**
	 * Moves the eye by a world vector; the reference point moves too when moveRef is set, else the
	 * view turns towards it.
	 */
	public void translateWorld(Vector3d v, boolean moveRef) {
		d_pos.add(v);
		if (moveRef)
			d_ref.add(v);
		// Moving the eye alone turns the view, so up is made perpendicular again.
		fixUp();
		changed();
	}

	/** Moves the eye along its own axes (x right, y up, z towards the viewer). */
	public void translateEye(double dx, double dy, double dz, boolean moveRef) {
		Vector3d right = getRightVector();
		Vector3d dir = getViewVector();
		Vector3d up = new Vector3d();
		up.cross(right, dir);
		Vector3d v = new Vector3d();
		v.scaleAdd(dx, right, v);
		v.scaleAdd(dy, up, v);
		// Local z points towards the viewer, so a positive dz moves the eye back along the view.
		v.scaleAdd(-dz, dir, v);
		translateWorld(v, moveRef);
	}

	/**
	 * Turns the eye about the reference point by angle degrees, about an axis given in local (eye)
	 * coordinates.
	 */
	public void orbit(double angle, double x, double y, double z) {
		Vector3d right = getRightVector();
		Vector3d dir = getViewVector();
		Vector3d up = new Vector3d();
		up.cross(right, dir);
		Vector3d axis = new Vector3d();
		axis.scaleAdd(x, right, axis);
		axis.scaleAdd(y, up, axis);
		axis.scaleAdd(-z, dir, axis);
		// A zero axis leaves the camera unchanged and marks nothing.
		if (axis.lengthSquared() == 0)
			return;
		Matrix3d rot = rotation(angle, axis);
		Vector3d offset = new Vector3d();
		offset.sub(d_pos, d_ref);
		rot.transform(offset);
		d_pos.add(d_ref, offset);
		// Up turns with the eye, so the roll follows the orbit.
		rot.transform(d_up);
		fixUp();
		changed();
	}

	/**
	 * Turns the view about the eye by angle degrees, about an axis given in world coordinates.
	 */
	public void rotate(double angle, double x, double y, double z) {
		Vector3d axis = new Vector3d(x, y, z);
		if (axis.lengthSquared() == 0)
			return;
		Matrix3d rot = rotation(angle, axis);
		Vector3d look = new Vector3d();
		look.sub(d_ref, d_pos);
		rot.transform(look);
		// The eye stays; the reference point swings about it.
		d_ref.add(d_pos, look);
		rot.transform(d_up);
		fixUp();
		changed();
	}

	/** Looks along +y with +z up, keeping the eye and the distance to the reference point. */
	public void resetRotation() {
		double dist = getDistance();
		// With the eye on the reference point, a distance of 1 is used so they differ afterwards.
		if (dist == 0)
			dist = 1;
		d_ref.set(d_pos.x, d_pos.y + dist, d_pos.z);
		d_up.set(0, 0, 1);
		// +z up is already at right angles to a +y view, so fixUp is not needed.
		changed();
	}

	private static Matrix3d rotation(double angleDeg, Vector3d axis) {
		Vector3d n = new Vector3d(axis);
		// Normalized here, so callers may pass an axis of any nonzero length.
		n.normalize();
		Matrix3d rot = new Matrix3d();
		rot.set(new AxisAngle4d(n, Math.toRadians(angleDeg)));
		return rot;
	}

	/** Keeps the up vector a unit vector at right angles to the view. */
	private void fixUp() {
		Vector3d dir = getViewVector();
		Vector3d up = new Vector3d(d_up);
		// Removes the part of up along the view.
		up.scaleAdd(-up.dot(dir), dir, up);
		if (up.lengthSquared() < 1e-20) {
			// up along the view: take the world axis least along it
			Vector3d any = Math.abs(dir.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
			up.scaleAdd(-any.dot(dir), dir, any);
		}
		up.normalize();
		d_up.set(up);
	}

	// ------------------------------------------------------------------ reset

	/**
	 * Makes the box usable for a reset: an unset box becomes a cube of half size border about the
	 * origin, a point grows by border, and flat sides are widened by border.
	 */
	public AABox ensureValidForReset(AABox box, double border) {
		// reset does not call this; callers make the box valid first.
		return box.ensureValidSize(border, border);
	}

	/** Fits the box in a view of width by height pixels, keeping the view direction. */
	public void reset(AABox box, int width, int height) {
		reset(getViewVector(), getUpVector(), box, width, height);
	}

	/** Looks along viewVector with upVector up and fits the box in a view of width by height pixels. */
	public void reset(Vector3d viewVector, Vector3d upVector, AABox box, int width, int height) {
		// Set directly, without changed(); the changed() at the end covers it.
		d_width = Math.max(width, 1);
		d_height = Math.max(height, 1);
		Vector3d dir = new Vector3d(viewVector);
		dir.normalize();
		// An unset box is widened to size 1 before fitting.
		AABox fit = box.isValid() ? box : new AABox(box).ensureValidSize(1, 1);
		Point3d center = fit.getCenter();
		// Keeps the current eye distance, at least 1e-9, so eye and reference never coincide
		// before fit places the eye.
		double dist = Math.max(getDistance(), 1e-9);
		d_ref.set(center);
		d_pos.scaleAdd(-dist, dir, center);
		d_up.set(upVector);
		fixUp();
		// After ref, pos and up are set, since fit works from the view and right vectors.
		fit(fit);
		changed();
	}

	/** Places the eye on the view axis through the box centre so that the box fills the view. */
	protected abstract void fit(AABox box);

	/**
	 * The largest distances of the box corners from the view axis through its centre: index 0 to
	 * the right, 1 up, 2 along the view.
	 */
	protected double[] extents(AABox box) {
		Vector3d dir = getViewVector();
		Vector3d right = getRightVector();
		Point3d center = box.getCenter();
		double[] ext = new double[3];
		// All eight corners, so the extents hold for any view direction.
		for (Point3d p : box.getVerts()) {
			Vector3d v = new Vector3d();
			v.sub(p, center);
			ext[0] = Math.max(ext[0], Math.abs(v.dot(right)));
			// d_up is used directly; fixUp keeps it unit and at right angles to the view.
			ext[1] = Math.max(ext[1], Math.abs(v.dot(d_up)));
			ext[2] = Math.max(ext[2], Math.abs(v.dot(dir)));
		}
		return ext;
	}

	// ------------------------------------------------------------------ copies

	/** A camera of the same kind that follows every change of this one. */
	public Camera createCopyCam() {
		Camera copy = newCamera();
		copy.copyFrom(this);
		// Weak, so a copy nobody else holds can be collected; changed() drops its cleared entry.
		synchronized (d_copies) {
			d_copies.add(new WeakReference<Camera>(copy));
		}
		return copy;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Default reading leaves the transient list null, and changed() would fail on it.
		d_copies = new ArrayList<WeakReference<Camera>>();
	}

	/** A new camera of this kind. */
	protected abstract Camera newCamera();

	protected void copyFrom(Camera src) {
		d_pos.set(src.d_pos);
		d_ref.set(src.d_ref);
		d_up.set(src.d_up);
		d_near = src.d_near;
		d_far = src.d_far;
		d_width = src.d_width;
		d_height = src.d_height;
		// The copy marks itself dirty and passes the state on to its own copies.
		changed();
	}

	/** Sends the new state to the peer and to the copies. */
	protected void changed() {
		markNativeDirty();
		synchronized (d_copies) {
			for (Iterator<WeakReference<Camera>> it = d_copies.iterator(); it.hasNext();) {
				Camera copy = it.next().get();
				if (copy == null)
					it.remove();
				else
					copy.copyFrom(this);
			}
		}
	}

	/**
	 * Visibility, the eye and projection matrices (16 doubles each, row by row), the clip
	 * distances and the view size.
	 */
	@Override
	public void writeNativeData(INativeStream writer) {
		// The order must match what the native peer reads.
		super.writeNativeData(writer);
		writeMatrix(writer, getEyeMatrix());
		writeMatrix(writer, getProjectionMatrix());
		writer.writeDoubles(d_near, d_far);
		writer.writeInts(d_width, d_height);
	}

	private static void writeMatrix(INativeStream writer, Matrix4d m) {
		double[] row = new double[4];
		for (int i = 0; i < 4; ++i) {
			// Row by row: each matrix is 16 doubles.
			m.getRow(i, row);
			writer.writeDoubles(row);
		}
	}
}
