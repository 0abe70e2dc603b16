package inferno.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.DnyUtil;
import melvotra.delaunay.GeomTests;
import melvotra.delaunay.Mesh;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.delaunay.VoronoiInfo;
import melvotra.geometry.AABox;

/**
 * Occupant density from a Voronoi diagram of the occupants' positions (in plan): each occupant
 * owns the floor nearer to it than to anyone else, and its density is its weight over the area of
 * that cell. The box corners are added as sites of weight 0 so that the cells stay bounded. The
 * cell areas are taken triangle by triangle over the Delaunay triangulation of the sites, which
 * splits the whole box among them.
 */
public class VorDensityField implements IDensityField {
	static final long serialVersionUID = 1L;

	/** How the density between the sites is found. */
	public static enum Interpolation {
		/** the density of the nearest site of the enclosing triangle (constant over each cell) */
		NEAREST,
		/** linear over each Delaunay triangle between the densities of its three sites */
		LINEAR
	}

	public static final Interpolation DEF_INTERP = Interpolation.LINEAR;

	/** A site: position, weight (val) and the area of its cell. */
	public static class Vertex implements Serializable {
		static final long serialVersionUID = 1L;

		public final Point2d p;
		public final double val;
		public final double area;

		public Vertex(Point2d p, double val, double area) {
			this.p = p;
			this.val = val;
			this.area = area;
		}

		/** val per area; 0 for an empty cell */
		public double getDensity() {
			return (this.area <= 0) ? 0 : this.val / this.area;
		}
	}

	/** Collects the weighted sites inside a box, then builds the field. */
	public static class Builder {
		private final AABox d_bounds;
		/** weights by position; sites at the same spot add up */
		private final Map<Point2d, Double> d_sites = new LinkedHashMap<>();

		public Builder(AABox bounds) {
			// Copied, so later changes to the caller's box do not move the field.
			d_bounds = new AABox(bounds);
		}

		/** Adds weight val at p; points outside the box (in plan) are left out. */
		public void add(Point2d p, double val) {
			Point3d min = d_bounds.getMin(), max = d_bounds.getMax();
			if (p.x < min.x || p.x > max.x || p.y < min.y || p.y > max.y)
				return;
			// A new key, so a caller reusing p cannot change a map key. Equal coordinates merge by
			// value.
			Point2d key = new Point2d(p);
			Double old = d_sites.get(key);
			d_sites.put(key, (old == null) ? val : old + val);
		}

		/** @return the field, or null when the sites cannot be triangulated */
		public VorDensityField build() {
			Point3d min = d_bounds.getMin(), max = d_bounds.getMax();
			// Also rejects NaN bounds. A box with no area in plan cannot be split into cells.
			if (!(max.x > min.x) || !(max.y > min.y))
				return null;

			List<Point2d> pts = new ArrayList<>(d_sites.size() + 4);
			List<Double> vals = new ArrayList<>(d_sites.size() + 4);
			Point2d[] corners = { new Point2d(min.x, min.y), new Point2d(max.x, min.y),
					new Point2d(max.x, max.y), new Point2d(min.x, max.y) };
			for (Point2d c : corners) {
				pts.add(c);
				// Corners take indices 0-3. An occupant exactly on a corner gives its weight to
				// that corner site and is removed, so it is not added twice.
				vals.add(d_sites.containsKey(c) ? d_sites.remove(c) : 0.0);
			}
			for (Map.Entry<Point2d, Double> e : d_sites.entrySet()) {
				pts.add(e.getKey());
				vals.add(e.getValue());
			}

			try {
				Mesh mesh = new Mesh();
				mesh.addPoints(pts);
				if (!mesh.triangulateConvexHull(0))
					return null;
				TriangulatorInfo ti = mesh.getOutput(Mesh.OUTOPT_ADJACENCY);
				// the output renumbers the sites it used, keeping their order; all must be used
				if (ti.points.length != pts.size())
					return null;
				VoronoiInfo vi = mesh.getVoronoiOutput();
				return new VorDensityField(d_bounds, ti.points, vals, ti.triangles, ti.adjTris, vi);
			} catch (RuntimeException ex) {
				return null;
			}
		}
	}

	private final AABox d_bounds;
	private final Vertex[] d_verts;
	private final int[] d_tris;
	private final int[] d_adj;
	private final Point2d[] d_vorPoints;
	private final int[][] d_vorPolys;

	private Interpolation d_interp = DEF_INTERP;
	private boolean d_fastSearch = true;

	/** triangle found last, where the next walk starts */
	private transient int d_lastTri = -1;
	/**
	 * Not serialized. getVoronoiInfo rebuilds it from d_vorPoints and d_vorPolys.
	 */
	private transient VoronoiInfo d_vorInfo;
	/** the sites' positions, for the walk */
	private transient List<Point2d> d_pointList;

	private VorDensityField(AABox bounds, Point2d[] points, List<Double> vals, int[] tris, int[] adj, VoronoiInfo vi) {
		d_bounds = bounds;
		d_tris = tris;
		d_adj = adj;
		d_vorInfo = vi;
		// Without Voronoi output the arrays are empty, and density still works.
		d_vorPoints = (vi == null) ? new Point2d[0] : vi.points;
		d_vorPolys = (vi == null) ? new int[0][] : vi.polys;

		double[] areas = new double[points.length];
		// Each triangle's three nearest parts cover it, so the summed areas split the hull, here
		// the box, among the sites. The corners have weight 0, so they add no density.
		for (int i = 0; i + 2 < tris.length; i += 3) {
			for (int k = 0; k < 3; ++k) {
				int a = tris[i + k], b = tris[i + (k + 1) % 3], c = tris[i + (k + 2) % 3];
				// For a=(0,0), b=(2,0), c=(0,2), the part nearest a is the unit square, area 1 of
				// the triangle's 2.
				areas[a] += nearestPartArea(points[a], points[b], points[c]);
			}
		}
		d_verts = new Vertex[points.length];
		for (int i = 0; i < points.length; ++i)
			d_verts[i] = new Vertex(points[i], vals.get(i), areas[i]);
	}

	/** Area of the part of triangle abc that is nearer to a than to b and to c. */
	private static double nearestPartArea(Point2d a, Point2d b, Point2d c) {
		List<Point2d> poly = new ArrayList<>(Arrays.asList(a, b, c));
		poly = clipNearer(poly, a, b);
		poly = clipNearer(poly, a, c);
		double area = 0;
		for (int i = 0, n = poly.size(); i < n; ++i) {
			Point2d p = poly.get(i), q = poly.get((i + 1) % n);
			area += p.x * q.y - q.x * p.y;
		}
		// Shoelace formula; the absolute value makes it independent of winding.
		return Math.abs(area) * 0.5;
	}

	/** Keeps the part of poly nearer to a than to b (one step of Sutherland-Hodgman). */
	private static List<Point2d> clipNearer(List<Point2d> poly, Point2d a, Point2d b) {
		// f(x) = |x-a|^2 - |x-b|^2 is linear in x and <= 0 on a's side
		double nx = 2 * (b.x - a.x), ny = 2 * (b.y - a.y);
		double w = (a.x * a.x + a.y * a.y) - (b.x * b.x + b.y * b.y);
		List<Point2d> out = new ArrayList<>(poly.size() + 1);
		for (int i = 0, n = poly.size(); i < n; ++i) {
			Point2d p = poly.get(i), q = poly.get((i + 1) % n);
			double fp = nx * p.x + ny * p.y + w, fq = nx * q.x + ny * q.y + w;
			// A point on the bisector (fp == 0) is kept and adds no crossing, so it is not added
			// twice.
			if (fp <= 0)
				out.add(p);
			if ((fp < 0 && fq > 0) || (fp > 0 && fq < 0)) {
				// fp and fq have opposite signs here, so t lies in 0..1. fp=-1, fq=3 gives t=0.25.
				double t = fp / (fp - fq);
				out.add(new Point2d(p.x + (q.x - p.x) * t, p.y + (q.y - p.y) * t));
			}
		}
		return out;
	}

	public Vertex[] getVerts() { return d_verts; }

	/** Delaunay triangles of the sites, three indices into getVerts() each. */
	public int[] getTris() { return d_tris; }

	/** The box the field covers. */
	public AABox getGeometryBounds() { return new AABox(d_bounds); }

	/** The Voronoi cells, for display. */
	public VoronoiInfo getVoronoiInfo() {
		if (d_vorInfo == null) {
			VoronoiInfo vi = new VoronoiInfo();
			vi.points = d_vorPoints;
			vi.polys = d_vorPolys;
			d_vorInfo = vi;
		}
		return d_vorInfo;
	}

	public void setInterpolation(Interpolation interp) { d_interp = interp; }

	public Interpolation getInterpolation() { return d_interp; }

	/** With fast searches the enclosing triangle is found by walking from the last one found. */
	public void setFastSearchesEnabled(boolean state) { d_fastSearch = state; }

	@Override
	public double getDensity(Point2d p) {
		int tri = findTri(p);
		// Outside the triangulation, which is the box, density is 0.
		if (tri < 0)
			return 0;
		Vertex a = d_verts[d_tris[3 * tri]], b = d_verts[d_tris[3 * tri + 1]], c = d_verts[d_tris[3 * tri + 2]];
		if (d_interp == Interpolation.NEAREST) {
			double da = a.p.distanceSquared(p), db = b.p.distanceSquared(p), dc = c.p.distanceSquared(p);
			// Ties go to a, then to b.
			Vertex n = (da <= db && da <= dc) ? a : ((db <= dc) ? b : c);
			return n.getDensity();
		}
		// barycentric weights
		double area = GeomTests.orient2d(a.p, b.p, c.p);
		// A degenerate triangle gives the plain mean of its three densities.
		if (area == 0)
			return (a.getDensity() + b.getDensity() + c.getDensity()) / 3.0;
		double wa = GeomTests.orient2d(b.p, c.p, p) / area;
		double wb = GeomTests.orient2d(c.p, a.p, p) / area;
		// The three weights sum to 1, so wc is the remainder. p at a gives wa=1, wb=0, wc=0.
		double wc = 1.0 - wa - wb;
		return wa * a.getDensity() + wb * b.getDensity() + wc * c.getDensity();
	}

	/** @return the index of the triangle holding p, or -1 outside the field */
	private int findTri(Point2d p) {
		if (d_tris.length == 0)
			return -1;
		if (d_fastSearch && d_adj != null) {
			// Built on first use. It is transient, so it is also rebuilt after deserialization.
			if (d_pointList == null) {
				List<Point2d> pts = new ArrayList<>(d_verts.length);
				for (Vertex v : d_verts)
					pts.add(v.p);
				d_pointList = pts;
			}
			// With no valid hint the walk starts without one. After deserialization d_lastTri
			// reads 0, not -1, which is still a valid start.
			int hint = (d_lastTri >= 0 && d_lastTri < d_tris.length / 3) ? d_lastTri : -1;
			DnyUtil.FindResult fr = DnyUtil.findTriangle(d_pointList, d_tris, d_adj, p, hint);
			if (fr != null) {
				d_lastTri = fr.tri;
				return fr.tri;
			}
			return -1;
		}
		// Linear scan when fast search is off or adjacency is missing; the first triangle that
		// contains p wins.
		for (int i = 0; i < d_tris.length / 3; ++i) {
			if (DnyUtil.contains(d_verts[d_tris[3 * i]].p, d_verts[d_tris[3 * i + 1]].p, d_verts[d_tris[3 * i + 2]].p, p))
				return i;
		}
		return -1;
	}
}
