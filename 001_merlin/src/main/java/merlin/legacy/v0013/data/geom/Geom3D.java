package merlin.legacy.v0013.data.geom;

import javax.vecmath.Point3d;

/**
 * Old geometry given by points in model space.
 */
public abstract class Geom3D extends AGeom
{
	static final long serialVersionUID = 1L;

	/**
	 * Already in model space, unlike the local frame of PlanarGeom.
	 */
	public Point3d[] d_points;
}
