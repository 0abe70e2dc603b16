package melvotra.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

/**
 * Collects constraint edges for a Mesh, welding end points that lie within a tolerance of each
 * other into one vertex (the first one added keeps its exact position).
 */
public class MeshBuilder {

	private final double d_eqtol;
	/** cell size of the weld grid */
	private final double d_cell;
	private final List<Point2d> d_points = new ArrayList<Point2d>();
	private final Map<Long, List<Integer>> d_grid = new HashMap<Long, List<Integer>>();
	private final List<Integer> d_edges = new ArrayList<Integer>();
	private final Set<Long> d_edgeSet = new HashSet<Long>();

	public MeshBuilder(double eqtol) {
		// A negative tolerance is treated as 0, so only exactly equal points weld.
		d_eqtol = Math.max(eqtol, 0);
		// Cells are at least as wide as the tolerance, so a weld partner always lies in the 3x3
		// cells searched; e.g. tol 0.01 gives cells of 0.02. The 1e-12 floor keeps the cell size
		// above zero.
		d_cell = Math.max(d_eqtol, 1e-12) * 2;
	}

	/**
	 * Adds the edge from p1 to p2; an edge whose ends weld together, or one already added (either
	 * way), is skipped.
	 */
	public void addEdge(Point2d p1, Point2d p2) {
		int i1 = getPoint(p1);
		int i2 = getPoint(p2);
		if (i1 == i2) {
			return;
		}
		// Smaller index in the high 32 bits, so an edge has one key either way; e.g. (7, 3) and
		// (3, 7) both give 3 << 32 | 7.
		long key = i1 < i2 ? ((long)i1 << 32) | i2 : ((long)i2 << 32) | i1;
		// Only the first copy of an edge is kept, in the direction it was first added.
		if (d_edgeSet.add(key)) {
			d_edges.add(i1);
			d_edges.add(i2);
		}
	}

	/** @return a new mesh holding the welded points and the edges, ready to triangulate. */
	public Mesh build() {
		Mesh mesh = new Mesh();
		mesh.addPoints(d_points);
		mesh.addEdges(d_edges);
		return mesh;
	}

	/** @return the index of the point welded to p, adding p when there is none. */
	private int getPoint(Point2d p) {
		long cx = (long)Math.floor(p.x / d_cell);
		long cy = (long)Math.floor(p.y / d_cell);
		double tolSq = d_eqtol * d_eqtol;
		for (long x = cx - 1; x <= cx + 1; x++) {
			for (long y = cy - 1; y <= cy + 1; y++) {
				List<Integer> cell = d_grid.get(key(x, y));
				if (cell == null) {
					continue;
				}
				for (int ix : cell) {
					// Returns the first point found within tolerance, not the nearest one.
					if (d_points.get(ix).distanceSquared(p) <= tolSq) {
						return ix;
					}
				}
			}
		}
		int ix = d_points.size();
		// A copy is stored, so later changes to p do not move the vertex.
		d_points.add(new Point2d(p));
		Long k = key(cx, cy);
		List<Integer> cell = d_grid.get(k);
		if (cell == null) {
			cell = new ArrayList<Integer>(2);
			d_grid.put(k, cell);
		}
		cell.add(ix);
		return ix;
	}

	private static Long key(long x, long y) {
		// Different cells can share a key; that only adds candidates, since each one is checked by
		// distance.
		return (x * 73856093L) ^ (y * 19349663L);
	}
}
