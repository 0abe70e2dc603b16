// Stand-in for the fire-model loader (pyroloader, the maker's own library): a piece of geometry.
package pyroloader;

import java.util.List;

/**
 * Loaded geometry. getType: 1 composite (getChildren), 2 transformed (getBaseGeom, getTransform),
 * 3 mesh (getSubType 1 points, 2 lines, 3 faces, 4 quads; getVerts, getIndices), 4 axis-aligned
 * box (getCorners: minimum, maximum), 5 polygon (getLoops: outer loop, then holes). getNumPrims is
 * the number of primitives that take one colour or surface each: 6 for a box (sides in the order
 * min x, max x, min y, max y, min z, max z), 1 for a polygon.
 */
public interface IPyroGeom
{
	public int getType();

	public int getSubType();

	public int getNumPrims();

	/** Minimum and maximum corner of the geometry. */
	public PyroPoint3d[] getBoundingBox();

	/** Minimum and maximum corner of a box. */
	public PyroPoint3d[] getCorners();

	public PyroPoint3d[][] getLoops();

	public List<IPyroGeom> getChildren();

	public IPyroGeom getBaseGeom();

	/** The 16 components, row by row, of a transformed geometry's matrix. */
	public double[] getTransform();

	public PyroPoint3d[] getVerts();

	public int[] getIndices();
}
