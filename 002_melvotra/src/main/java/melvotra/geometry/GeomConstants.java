package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * Shared geometric constants. They are plain vecmath objects, so callers must copy, never change,
 * them.
 */
public class GeomConstants {

	/**
	 * Shared instances: changing one in place changes it for every user.
	 */
	public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
	public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
	public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
	public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
	public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
	public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
	public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);

	/** The identity transform. */
	public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

	private GeomConstants() {
	}
}
