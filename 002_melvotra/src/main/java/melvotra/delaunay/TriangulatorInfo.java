package melvotra.delaunay;

/**
 * The output of a triangulation (Mesh.getOutput): the points used, and each triple of triangles
 * indexing the corners of one triangle in points. colors (one per triangle) and adjTris (per
 * triangle side, the index of the triangle across it or -1) are only filled when asked for.
 */
public class TriangulatorInfo {

	public javax.vecmath.Point2d[] points;
	/**
	 * Three entries per triangle: triangle i is triangles[3i], triangles[3i + 1], triangles[3i +
	 * 2].
	 */
	public int[] triangles;
	public int[] colors;
	public int[] adjTris;
}
