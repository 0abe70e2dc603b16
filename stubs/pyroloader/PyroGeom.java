// Stand-in for the fire-model loader (pyroloader, the maker's own library): geometry made by the loader.
package pyroloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The geometry the FDS reader makes: axis-aligned boxes, planar polygons, and composites of them.
 */
class PyroGeom implements IPyroGeom
{
	private final int d_type;
	private final PyroPoint3d[] d_corners;
	private final PyroPoint3d[][] d_loops;
	private final List<IPyroGeom> d_children;

	private PyroGeom(int type, PyroPoint3d[] corners, PyroPoint3d[][] loops, List<IPyroGeom> children)
	{
		d_type = type;
		d_corners = corners;
		d_loops = loops;
		d_children = children;
	}

	/** A box between the two corners of xb (x0,x1,y0,y1,z0,z1), in any order. */
	static PyroGeom box(double[] xb)
	{
		return new PyroGeom(4, new PyroPoint3d[] {
			new PyroPoint3d(Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5])),
			new PyroPoint3d(Math.max(xb[0], xb[1]), Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5])) },
			new PyroPoint3d[0][], Collections.<IPyroGeom>emptyList());
	}

	/** A polygon with one loop. */
	static PyroGeom polygon(PyroPoint3d[] loop)
	{
		PyroPoint3d min = loop[0], max = loop[0];
		for (PyroPoint3d p : loop) {
			min = new PyroPoint3d(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max = new PyroPoint3d(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
		return new PyroGeom(5, new PyroPoint3d[] { min, max }, new PyroPoint3d[][] { loop }, Collections.<IPyroGeom>emptyList());
	}

	static PyroGeom composite(List<IPyroGeom> children)
	{
		PyroPoint3d min = null, max = null;
		for (IPyroGeom g : children) {
			PyroPoint3d[] b = g.getBoundingBox();
			min = (min == null) ? b[0] : new PyroPoint3d(Math.min(min.x, b[0].x), Math.min(min.y, b[0].y), Math.min(min.z, b[0].z));
			max = (max == null) ? b[1] : new PyroPoint3d(Math.max(max.x, b[1].x), Math.max(max.y, b[1].y), Math.max(max.z, b[1].z));
		}
		if (min == null)
			min = max = new PyroPoint3d(0, 0, 0);
		return new PyroGeom(1, new PyroPoint3d[] { min, max }, new PyroPoint3d[0][],
			Collections.unmodifiableList(new ArrayList<IPyroGeom>(children)));
	}

	public int getType()
	{
		return d_type;
	}

	/** Only meshes have sub types; the reader makes none. */
	public int getSubType()
	{
		return 0;
	}

	public int getNumPrims()
	{
		switch (d_type) {
			case 4:
				return 6;
			case 5:
				return 1;
			default:
				int n = 0;
				for (IPyroGeom g : d_children)
					n += g.getNumPrims();
				return n;
		}
	}

	public PyroPoint3d[] getBoundingBox()
	{
		return d_corners.clone();
	}

	public PyroPoint3d[] getCorners()
	{
		return d_corners.clone();
	}

	public PyroPoint3d[][] getLoops()
	{
		return d_loops.clone();
	}

	public List<IPyroGeom> getChildren()
	{
		return d_children;
	}

	/** The reader makes no transformed geometry. */
	public IPyroGeom getBaseGeom()
	{
		return null;
	}

	/** The reader makes no transformed geometry: unity. */
	public double[] getTransform()
	{
		return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	/** The reader makes no meshes. */
	public PyroPoint3d[] getVerts()
	{
		return new PyroPoint3d[0];
	}

	/** The reader makes no meshes. */
	public int[] getIndices()
	{
		return new int[0];
	}
}
