package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

import javax.vecmath.Point2d;

import melvotra.util.theUtil;

/**
 * PolyBuilder is used to create Indexed Edge geometry.<br>
 * <br>
 * The problem scenario: you have a set of edges that are likely to partially overlap,
 * share end points, or generally intersect each other in any way. You need to construct an optimized<br>
 * geometry representation of the edges that prevents overlapping or dividing the edges.<br>
 * <br>
 * To join together arbitrary polylines:<br>
 * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;PolyBuilder b = new PolyBuilder(distTol)<br>
 * <br>
 * For every polyline:<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Add each of its segments to b<br>
 * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp;Calling b.build() then returns an optimized representation of the input edges.
 */
public class PolyBuilder {
	
	/**
	 * Tolerance for intersection tests, rounding of split points and the bounding box padding.
	 */
	private final double d_distTol;
	/**
	 * Grid size for rounding endpoints so that nearby endpoints share one Vert.
	 */
	private final double d_vertWeldDist;
	private final HashMap<Point2d, Vert> d_vertMap;
	private final List<Edge> d_edges = new ArrayList<Edge>();

	public PolyBuilder(double disttol) {
		this(disttol, disttol);
	}

	public PolyBuilder(double disttol, double vertWeldDist) {
		// Insertion order keeps vertex output indices stable between runs on the same input.
		this.d_vertMap = new LinkedHashMap<Point2d, Vert>();
		this.d_distTol = disttol;
		this.d_vertWeldDist = vertWeldDist;
	}

	/**
	 * Add an edge, split any intersections with existing edges
	 * 
	 * @return true if the edge was added.
	 */
	public boolean addEdge(double p1x, double p1y, double p2x, double p2y) {
		return addEdge(new Point2d(p1x, p1y), new Point2d(p2x, p2y));
	}
	
	/**
	 * Add an edge, split any intersections with existing edges
	 * 
	 * @return true if the edge was added.  False if both end points
	 * weld to the same vertex.
	 */
	public boolean addEdge(Point2d p1, Point2d p2) {
		Vert v1 = getVert(p1);
		Vert v2 = getVert(p2);
		// A degenerate edge, whose ends weld together, is never stored.
		if (v1 == v2) {
			return false;
		} else {
			Edge edge = new Edge(v1, v2, d_distTol);
			for (Edge otherEdge : d_edges) {
				// "isect" has two t values, [t_edge, t_otherEdge]
				for (double[] isect : isect(edge, otherEdge)) {
					Point2d p1a = getVert(edge, isect[0]);
					Point2d p2a = getVert(otherEdge, isect[1]);
					// only split when both edges agree on the rounded intersection point
					if (p1a.equals(p2a)) {
						// The rounded point is the map key, so a split shared by several edges
						// reuses one Vert.
						Vert v = d_vertMap.get(p1a);
						if (v == null) {
							v = new Vert(p1a);
							d_vertMap.put(p1a, v);
						}
						// The t value is recomputed from the stored vertex so that divs stays
						// sorted by its true position along the edge.
						if (!edge.divs.containsValue(v)) {
							isect[0] = Inter2D.nearestTOnLineSeg(v.p, edge.v1.p, edge.v2.p);
							edge.divs.put(isect[0], v);
						}
						if (!otherEdge.divs.containsValue(v)) {
							isect[1] = Inter2D.nearestTOnLineSeg(v.p, otherEdge.v1.p, otherEdge.v2.p);
							otherEdge.divs.put(isect[1], v);
						}
					}
				}
			}
			d_edges.add(edge);
			return true;
		}
	}

	private Point2d getVert(Edge edge, double t) {
		return Util2D.round(Util2D.linePoint(edge.v1.p, edge.v2.p, t), d_distTol);
	}

	/**
	 * Get or create the vertex welded at the rounded position of p
	 */
	private Vert getVert(Point2d p) {
		Point2d rp = Util2D.round(p, d_vertWeldDist);
		Vert vert = d_vertMap.get(rp);
		if (vert == null) {
			// The Vert keeps the first unrounded point; later points that round to the same key
			// reuse it.
			vert = new Vert(p);
			d_vertMap.put(rp, vert);
		}
		return vert;
	}

	private static class Vert {
		public final Point2d p;
		public Vert(Point2d p) {
			this.p = p;
		}
	}

	private static class Edge {
		private final Vert v1;
		private final Vert v2;
		/**
		 * Split points keyed by t along the edge; entries at 0 and 1 are always present, and
		 * build() walks them in order to emit sub-edges.
		 */
		private final TreeMap<Double, Vert> divs;
		// box extents for simple intersection test
		private double d_minx;
		private double d_miny;
		private double d_maxx;
		private double d_maxy;

		public Edge(Vert v1, Vert v2, double bbtol) {
			this.v1 = v1;
			this.v2 = v2;
			this.divs = new TreeMap<Double, Vert>();
			this.divs.put(0d, v1);
			this.divs.put(1d, v2);
			if (v1.p.x <= v2.p.x) {
				d_minx = v1.p.x;
				d_maxx = v2.p.x; 
			} else {
				d_minx = v2.p.x;
				d_maxx = v1.p.x; 
			}
			if (v1.p.y <= v2.p.y) {
				d_miny = v1.p.y;
				d_maxy = v2.p.y; 
			} else {
				d_miny = v2.p.y;
				d_maxy = v1.p.y; 
			}
			// apply the bounding box tolerance
			d_minx -= bbtol;
			d_miny -= bbtol;
			d_maxx += bbtol;
			d_maxy += bbtol;
		}
		
		public boolean equals(Edge edge) {
			if ((v1 == edge.v1 && v2 == edge.v2) ||
				(v1 == edge.v2 && v2 == edge.v1)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Find intersections between two edges. If the intersections are colinear,
	 * return two pairs of t values: [t_edge1_isect1, t_edge2_isect1],
	 * [t_edge1_isect2, t_edge2_isect2]
	 */
	private List<double[]> isect(Edge e1, Edge e2) {
		// Identical vertex pairs count as full overlap at both ends; the t pairs assume the same
		// direction.
		if (e1.equals(e2)) {
			List<double[]> isects = new ArrayList<double[]>(1);
			isects.add(new double[] {0, 0});
			isects.add(new double[] {1, 1});
			return isects;
		}
		
		// quick bounding box test
		if (!Inter2D.aabbAABBIntersect(
			e1.d_minx, e1.d_miny, e1.d_maxx, e1.d_maxy,
			e2.d_minx, e2.d_miny, e2.d_maxx, e2.d_maxy)) {
			return Collections.emptyList();
		}
		
		double[] isect = Inter2D.isectLinesegLineseg(e1.v1.p, e1.v2.p, e2.v1.p, e2.v2.p,
				d_distTol);
		if (isect != null) {
			return Arrays.<double[]>asList(isect);
		} else {
			double[][] overlap = Inter2D.lineSeglineSegOverlap(e1.v1.p, e1.v2.p, e2.v1.p, e2.v2.p,
					d_distTol);
			if (overlap != null) {
				List<double[]> isects = new ArrayList<double[]>(2);
				// Each overlap end gives a t pair, [t on e1, t on e2].
				isects.add(new double[] { overlap[0][0], overlap[1][0] });
				isects.add(new double[] { overlap[0][1], overlap[1][1] });
				return isects;
			} else {
				return Collections.emptyList();
			}
		}
	}

    public static class Result {
        public final Point2d[] verts;
        public final int[] edges;
        
        public Result(Point2d[] verts, int[] edges) {
            this.verts = verts;
            this.edges = edges;
        }
    }
    
	public Result build() {
		// create the set of unique points
		List<Point2d> verts = new ArrayList<Point2d>(d_vertMap.size());
		HashMap<Point2d, Integer> vmap = new HashMap<Point2d, Integer>();
		for (Vert v : d_vertMap.values()) {
			// Several map entries can share one point (split vertices are keyed by that point), so
			// indices are given per distinct point.
			if (!vmap.containsKey(v.p)) {
				vmap.put(v.p, vmap.size());
				verts.add(v.p);
			}
		}
		
		// create the unique indexed edges
		List<Integer> iedges = new ArrayList<Integer>(d_edges.size()*2);
		HashSet<IEdge> edges = new HashSet<IEdge>();
		for (Edge e : d_edges) {
			Iterator<Vert> vertit = e.divs.values().iterator();
			int i1 = vmap.get(vertit.next().p);
			while (vertit.hasNext()) {
				Vert curr = vertit.next();
				int i2 = vmap.get(curr.p);
				IEdge ie = new IEdge(i1, i2);
				// Sub-edges shared by overlapping input edges are emitted once, whichever their
				// direction.
				if (edges.add(ie)) {
					iedges.add(i1);
					iedges.add(i2);
				}
				i1 = i2;
			}
		}
		
		return new Result(verts.toArray(new Point2d[verts.size()]), theUtil.toIntArray(iedges));
	}
	
	/**
	 * An indexed edge.  Equality does not worry about direction.
	 */
	private static class IEdge {
		private final int i1;
		private final int i2;
		public IEdge(int i1, int i2) {
			this.i1 = i1;
			this.i2 = i2;
		}
		@Override
		public int hashCode() {
			// A sum, so hashing does not depend on direction, matching equals.
			return i1 + i2;
		}
		@Override
		public boolean equals(Object obj) {
			IEdge e = (IEdge)obj;
			if ((i1 == e.i1 && i2 == e.i2) ||
					(i1 == e.i2 && i2 == e.i1)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
