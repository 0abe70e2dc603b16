package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class ConvexPolygon {
	
	/**
	 * The caller's array is kept without copying, so later edits to it change this polygon but not
	 * d_plane.
	 */
	public final Point3d[] d_points;
	public final Plane3d d_plane;
	
	/**
	 * This is meant to represent Convex Polygons.
	 * A convex polygon is a flat polygon that is convex, with all vertices on one plane. This happens to match quads and triangles 
	 * and includes all points described by them as well as simple polygons and irregular quads.
	 * @param points the polygon's vertices, at least three
	 */

	public ConvexPolygon(Point3d... points){
		assert(points.length >= 3): "ConvexPoly must have at least 3 points but had only "+points.length;
		d_points = points;
		// The plane is computed once here and is not updated if the points move.
		d_plane = new Plane3d(points);
	}
	
	/**
	 * Dot product of the given vector with the plane's normal, ignoring the plane offset.
	 * @param vec vector to project onto the normal
	 * @return the dot product with the normal
	 */
	
	public double normalDot(Vector3d vec){
		return vec.x*d_plane.x + vec.y*d_plane.y + vec.z*d_plane.z;
	}
}
