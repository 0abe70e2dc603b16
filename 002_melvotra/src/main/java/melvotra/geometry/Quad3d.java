/*
 * Holds four 3D corner points by reference together with a plane fitted to them. The plane is
 * recomputed only in set, invalidatePoints or updatePlane, so a caller that moves a corner in
 * place must call one of these afterwards.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;

public class Quad3d implements IFace3d {

	private final Plane3d d_plane = new Plane3d();
	private Point3d d_p0;
	private Point3d d_p1;
	private Point3d d_p2;
	private Point3d d_p3;

	/**
	 * Construct with all four vertices at the origin
	 */
	public Quad3d() {
		this(new Point3d(), new Point3d(), new Point3d(), new Point3d());
	}
	
	public Quad3d(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
		set(p0, p1, p2, p3);
	}
	
	public void set(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
		d_p0 = p0;
		d_p1 = p1;
		d_p2 = p2;
		d_p3 = p3;
		// If no plane can be fitted to the corners, the plane becomes all zeros and isValid
		// reports false.
		this.d_plane.set(p0, p1, p2, d_p3);
	}
	
	public void invalidatePoints() {
		this.d_plane.set(d_p0, d_p1, d_p2, d_p3);
	}

	@Override
	public Plane3d getPlane() {
		return d_plane;
	}

	@Override
	public int getNumPoints() {
		return 4;
	}

	@Override
	public Point3d getPoint(int index) {
		switch (index) {
		case 0:
			return d_p0;
		case 1:
			return d_p1;
		case 2:
			return d_p2;
		case 3:
			return d_p3;
		default:
			// Any index outside 0 to 3 falls back to the first corner rather than failing.
			return d_p0;
		}
	}

	public void updatePlane() {
		d_plane.set(d_p0, d_p1, d_p2, d_p3);
	}
}
