package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * A planar face in 3d given by its corner points.
 */
public interface IFace3d {

	public Plane3d getPlane();

	/**
	 * The number of corner points that getPoint can index.
	 */
	public int getNumPoints();

	public Point3d getPoint(int index);
}
