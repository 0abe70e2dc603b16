package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * Chooses the regions of a constrained triangulation to leave out.
 */
public interface TriangulateFilter {

	/**
	 * @param level the nesting level of the region (1 just inside the outermost constraints)
	 * @param p a point of the region (the centroid of one of its triangles)
	 * @return true to leave the region out of the output
	 */
	public boolean filter(int level, Point2d p);
}
