package melvotra.delaunay;

/**
 * The Voronoi diagram of a triangulation (Mesh.getVoronoiOutput): its corner points, and each
 * polygon as the indexes of its corners in points.
 */
public class VoronoiInfo {

	public javax.vecmath.Point2d[] points;
	/**
	 * One array per polygon, so polygons can have different numbers of corners.
	 */
	public int[][] polys;
}
