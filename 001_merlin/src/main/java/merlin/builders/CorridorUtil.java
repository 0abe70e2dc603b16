package merlin.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitDouble;

/**
 * Finds corridors (stairs, ramps) that join room edges. A corridor starts on a span of an edge of
 * one room (its start room) and either ends on an edge of another room, found by picking, or runs
 * away from the start room until a termination criterion stops it, as made by a boundary
 * generator. Corridors never start or end on other corridors.
 * <p>
 * Start edges are oriented with their room on the left, so their right-hand horizontal normal
 * points out of the room; a positive width runs along that orientation.
 */
public class CorridorUtil {
	/** Steepest a room edge may be, against the horizontal, to carry a corridor end. */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(12., NonSI.DEGREE_ANGLE);

	/** how far an edge may lie from a given point and still be taken to pass through it */
	private static final double EDGE_TOL = 1e-4;

	/**
	 * Says where a corridor leaving a start span ends.
	 */
	public interface ITermCriteria {
		/**
		 * @param p1 first point of the start span
		 * @param p2 second point of the start span
		 * @param dir direction in which the corridor leaves the span
		 * @return the plane on which the corridor ends
		 */
		Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir);
	}

	/**
	 * Makes the boundary of a corridor that leaves a span of a base edge.
	 */
	public interface IBoundaryGen {
		/**
		 * @param baseEdge the start edge, oriented so that its right-hand horizontal normal points
		 *        away from the start room
		 * @param p1 one end of the start span
		 * @param p2 other end of the start span
		 * @return {p2, p1, end above p1, end above p2}, or null if no corridor can be made
		 */
		Point3d[] getBoundary(LineSeg baseEdge, Point3d p1, Point3d p2, ITermCriteria criteria);
	}

	/**
	 * A corridor of constant slope (rise over horizontal run) leaving the base edge straight out.
	 */
	public static class SlopedBoundaryGen implements IBoundaryGen {
		/**
		 * Rise per unit of horizontal run; e.g. 0.5 climbs 1 for every 2 out.
		 */
		private final double d_slope;

		public SlopedBoundaryGen(double slope) {
			d_slope = slope;
		}

		public Point3d[] getBoundary(LineSeg baseEdge, Point3d p1, Point3d p2, ITermCriteria criteria) {
			Vector3d dir = outwardNormal(baseEdge);
			if (dir == null)
				return null;
			// dir is a unit horizontal vector, so a z of d_slope gives that rise per unit of run.
			dir.z = d_slope;
			Plane3d tp = criteria.getTermPlane(p1, p2, dir);
			if (tp == null)
				return null;
			// Both sides run parallel from the span ends, so the far end is as wide as the span
			// only when the end plane is parallel to it.
			Point3d ip3 = rayPlane(p1, dir, tp);
			Point3d ip4 = rayPlane(p2, dir, tp);
			if (ip3 == null || ip4 == null)
				return null;
			// Order {p2, p1, end above p1, end above p2}, as IBoundaryGen requires.
			return new Point3d[] { p2, p1, ip3, ip4 };
		}
	}

	/** @return a boundary generator for a ramp at the given angle above (below, if negative) level */
	public static IBoundaryGen getSlopedBoundaryGenDeg(UnitDouble angle) {
		// tan turns the angle into a slope; e.g. 12 degrees gives about 0.2126.
		return new SlopedBoundaryGen(Math.tan(angle.getValue(SI.RADIAN)));
	}

	/**
	 * Ends a corridor a fixed horizontal distance (in Geometry.LENGTH_UNIT) from its start span.
	 */
	public static class LengthTermCrit implements ITermCriteria {
		public final double d_length;

		public LengthTermCrit(double length) {
			d_length = length;
		}

		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
			Vector3d h = new Vector3d(dir.x, dir.y, 0);
			// A purely vertical direction has no horizontal run to measure.
			if (h.lengthSquared() == 0)
				return null;
			h.normalize();
			// Measured from the midpoint of the span.
			Point3d mid = new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
			mid.scaleAdd(d_length, h, mid);
			// The end plane is vertical, so a sloped ray from the midpoint meets it after d_length
			// of horizontal run, whatever the slope.
			return new Plane3d(h, mid);
		}
	}

	/**
	 * Ends a corridor on a given plane.
	 */
	public static class CustomTermCrit implements ITermCriteria {
		public final Plane3d d_plane;

		public CustomTermCrit(Plane3d plane) {
			d_plane = plane;
		}

		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d dir) {
			return d_plane;
		}
	}

	/**
	 * A corridor found, with the rooms it joins; room2 is null when the far end does not lie on a
	 * room edge.
	 */
	public static class SearchResult {
		public final EgressCorridor.CorridorGeom geom;
		public final IEgressOccupiable room1, room2;

		public SearchResult(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
			this.geom = geom;
			this.room1 = room1;
			this.room2 = room2;
		}
	}

	// ---------------------------------------------------------------- searches

	/**
	 * One-point search: a corridor starting on the span p0-p1 of a room edge, leaving the room
	 * until the criteria end it.
	 */
	public static SearchResult findCorr(MerlinData data, Point3d p0, Point3d p1, double eps, ITermCriteria crit,
			IBoundaryGen gen, boolean ignoreVisibility) {
		// Equal points give a span with no width.
		if (p0 == null || p1 == null || p0.epsilonEquals(p1, eps))
			return null;
		// Edges are tried nearest first; the first that gives a corridor wins.
		for (Object[] seg : getValidStartingSegs(data, p0, p1, eps, ignoreVisibility)) {
			IEgressOccupiable room = (IEgressOccupiable) seg[0];
			LineSeg edge = (LineSeg) seg[1];
			// Oriented so the generator's right-hand normal points out of the room.
			LineSeg oriented = orientOutward(room, edge, p0, p1);
			Point3d[] bdy = gen.getBoundary(oriented, p0, p1, crit);
			// Only four-point boundaries are used; anything else moves on to the next edge.
			if (bdy == null || bdy.length != 4)
				continue;
			SearchResult res = toResult(data, room, edge, bdy, eps, ignoreVisibility);
			if (res != null)
				return res;
		}
		return null;
	}

	/**
	 * One-point search: a corridor of the given width starting at p0 on a room edge (a negative
	 * width runs against the edge's orientation).
	 */
	public static SearchResult findCorr(MerlinData data, Point3d p0, UnitDouble width, double eps, ITermCriteria crit,
			IBoundaryGen gen, boolean ignoreVisibility) {
		if (p0 == null || width == null)
			return null;
		// Snapping is on here, so a width running past the edge end is cut there.
		Point3d[] pts = getBeginningPointsFromSide(data, p0, width.getValue(Geometry.LENGTH_UNIT), true, ignoreVisibility);
		if (pts == null)
			return null;
		return findCorr(data, pts[0], pts[1], eps, crit, gen, ignoreVisibility);
	}

	/**
	 * Two-point search: a corridor of the given width starting at p0 on a room edge and ending on
	 * the edge of another room through p2.
	 */
	public static SearchResult findCorr(MerlinData data, Point3d p0, Point3d p2, UnitDouble width, double maxEdgeAngle,
			double eps, boolean doSnap, boolean ignoreVisibility) {
		if (p0 == null || p2 == null || width == null)
			return null;
		// doSnap applies to both the start span and the far edge.
		Point3d[] pts = getBeginningPointsFromSide(data, p0, width.getValue(Geometry.LENGTH_UNIT), doSnap, ignoreVisibility);
		if (pts == null)
			return null;
		return findCorr(data, pts[0], pts[1], p2, maxEdgeAngle, eps, doSnap, ignoreVisibility);
	}

	/**
	 * Two-point search: a corridor starting on the span p0-p1 of a room edge and ending on the
	 * edge of another room through p2.
	 */
	public static SearchResult findCorr(MerlinData data, Point3d p0, Point3d p1, Point3d p2, double maxEdgeAngle,
			double eps, boolean doSnap, boolean ignoreVisibility) {
		if (p0 == null || p1 == null || p2 == null)
			return null;
		// Without a start edge no corridor can be made, so the end search is skipped.
		Collection<Object[]> starts = getValidStartingSegs(data, p0, p1, eps, ignoreVisibility);
		if (starts.isEmpty())
			return null;
		// End edges may be at most maxEdgeAngle steep; the tolerance is never below EDGE_TOL.
		Collection<Object[]> ends = getPotentialEdgeLocs(data, p2, Math.max(eps, EDGE_TOL), maxEdgeAngle, ignoreVisibility);
		for (Object[] start : starts) {
			IEgressOccupiable room1 = (IEgressOccupiable) start[0];
			LineSeg edge1 = (LineSeg) start[1];
			double t1 = ((Double) start[2]).doubleValue(), t2 = ((Double) start[3]).doubleValue();
			for (Object[] end : ends) {
				IEgressOccupiable room2 = (IEgressOccupiable) end[0];
				// A corridor must join two different rooms.
				if (room2 == room1)
					continue;
				// The first start and end pair that gives a corridor is returned, starts and ends
				// each nearest first.
				EgressCorridor.CorridorGeom geom = findBoundaryCorr(room1, edge1, t1, t2, room2, (LineSeg) end[1], null, null,
						maxEdgeAngle, doSnap);
				if (geom != null)
					return new SearchResult(geom, room1, room2);
			}
		}
		return null;
	}

	/**
	 * Makes the corridor between the span [t1, t2] of the edge ax and the edge edge2.
	 * 
	 * @param room1 the room of ax, may be null
	 * @param room2 the room of edge2, may be null
	 * @param maxEdgeAngle how far the two edges may turn from parallel, in radians
	 * @param doSnap true, the span is cut to what the edges can carry; false, it must fit whole
	 * @return the corridor, or null if none can be made
	 */
	public static EgressCorridor.CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg ax, double t1, double t2,
			IEgressOccupiable room2, LineSeg edge2, Double door1Width, Double door2Width, double maxEdgeAngle, boolean doSnap) {
		// NaN span ends cannot be placed.
		if (ax == null || edge2 == null || Double.isNaN(t1) || Double.isNaN(t2))
			return null;
		double len1 = ax.p1.distance(ax.p2), len2 = edge2.p1.distance(edge2.p2);
		// A zero-length edge has no direction to build on.
		if (len1 < 1e-9 || len2 < 1e-9)
			return null;
		// A maxEdgeAngle of pi skips the parallel check; lineAngle is at most pi/2.
		if (maxEdgeAngle < Math.PI && lineAngle(ax, edge2) > maxEdgeAngle + 1e-9)
			return null;

		// t1 and t2 may come in either order.
		double lo = Math.min(t1, t2), hi = Math.max(t1, t2);
		if (doSnap) {
			// Snapping cuts the span to the edge; e.g. [-0.2, 0.5] becomes [0, 0.5].
			lo = clamp(lo);
			hi = clamp(hi);
		} else if (lo < -1e-9 || hi > 1 + 1e-9) {
			return null;
		}
		// e.g. span 0.25 to 0.75 of an edge 4 long gives width 2.
		double width = (hi - lo) * len1;
		if (width < 1e-6)
			return null;

		// The corridor is centred on the middle of the span.
		EgressCorridor.CorridorGeom geom = new EgressCorridor.CorridorGeom(ax, (lo + hi) * 0.5, edge2, width, door1Width,
				door2Width);
		Point3d[] bdy = geom.getBoundary();
		if (bdy == null)
			return null;
		// the far edge may carry less than the whole span
		double carried = bdy[0].distance(bdy[1]);
		// e.g. width 2 where the far edge carries only 1.5.
		if (carried < width - 1e-6) {
			if (!doSnap || carried < 1e-6)
				return null;
			// The carried part is projected back onto ax to find its centre there.
			double ta = tOnSeg(ax, bdy[0]), tb = tOnSeg(ax, bdy[1]);
			geom = new EgressCorridor.CorridorGeom(ax, (ta + tb) * 0.5, edge2, carried, door1Width, door2Width);
			// Rebuilt at the narrower width and checked again, as the shifted centre may not fit.
			if (!geom.isValid())
				return null;
		}
		return geom;
	}

	// ---------------------------------------------------------------- edges

	/**
	 * @return for each (non-corridor) room with an edge through both points: {room, edge, t of p0,
	 *         t of p1}
	 */
	public static Collection<Object[]> getValidStartingSegs(MerlinData data, Point3d p0, Point3d p1, double eps,
			boolean ignoreVisibility) {
		List<Object[]> segs = new ArrayList<Object[]>();
		// Equal points give no span; an empty list, not null, is returned.
		if (p0 == null || p1 == null || p0.epsilonEquals(p1, eps))
			return segs;
		double tol = Math.max(eps, EDGE_TOL);
		// Pi lets edges of any steepness start a corridor.
		for (Object[] loc : getPotentialEdgeLocs(data, p0, tol, Math.PI, ignoreVisibility)) {
			LineSeg edge = (LineSeg) loc[1];
			// Both points must lie on the same edge.
			if (distToSeg(edge, p1) > tol)
				continue;
			// t values are not clamped; they may run slightly past 0 or 1 within tol, and callers
			// clamp or reject them.
			segs.add(new Object[] { loc[0], edge, tOnSeg(edge, p0), tOnSeg(edge, p1) });
		}
		return segs;
	}

	/**
	 * @return for each edge of a (non-corridor) room within tol of the point, and no steeper than
	 *         maxEdgeAngle: {room, edge}, nearest first, longer edges first at equal distance
	 */
	public static Collection<Object[]> getPotentialEdgeLocs(MerlinData data, Point3d point, double tol, double maxEdgeAngle,
			boolean ignoreVisibility) {
		final List<Object[]> locs = new ArrayList<Object[]>();
		if (point == null)
			return locs;
		PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<IEgressOccupiable>(point, tol,
				IEgressOccupiable.class);
		data.geomLocation.getLocator().find(finder.test, finder.result, ignoreVisibility);
		for (IEgressOccupiable room : finder.getResults().keySet()) {
			// Corridors never serve as start or end rooms.
			if (room instanceof EgressCorridor)
				continue;
			for (LineSeg edge : GeomUtil.convertToLineSegs(0.1, room.getGeom())) {
				// Zero-length segments are skipped.
				if (edge.p1.epsilonEquals(edge.p2, 1e-6))
					continue;
				// The 1e-9 slack keeps an edge lying exactly at the limit.
				if (slopeAngle(edge) > maxEdgeAngle + 1e-9)
					continue;
				double d = distToSeg(edge, point);
				if (d <= tol)
					locs.add(new Object[] { room, edge, Double.valueOf(d) });
			}
		}
		Collections.sort(locs, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				int c = Double.compare((Double) a[2], (Double) b[2]);
				if (c != 0)
					return c;
				// Comparing b before a puts the longer edge first.
				return Double.compare(((LineSeg) b[1]).length(), ((LineSeg) a[1]).length());
			}
		});
		// The distance used for sorting is dropped, leaving {room, edge}.
		List<Object[]> res = new ArrayList<Object[]>(locs.size());
		for (Object[] loc : locs)
			res.add(new Object[] { loc[0], loc[1] });
		return res;
	}

	/**
	 * The start span of a corridor: from the point, the width along the room edge through it (a
	 * negative width runs against the edge's orientation, which has the room on its left).
	 * 
	 * @param doSnap true, a span running off the edge's end is cut there
	 * @return {point, other end}, or null if the point is on no room edge or the span does not fit
	 */
	public static Point3d[] getBeginningPointsFromSide(MerlinData data, Point3d point, double width, boolean doSnap,
			boolean ignoreVisibility) {
		// A zero width gives no span.
		if (point == null || Math.abs(width) < 1e-9)
			return null;
		Point3d[] snapped = null;
		// Edges near the point are tried in order; the first where the span fits whole wins.
		for (Object[] loc : getPotentialEdgeLocs(data, point, EDGE_TOL, Math.PI, ignoreVisibility)) {
			IEgressOccupiable room = (IEgressOccupiable) loc[0];
			LineSeg edge = (LineSeg) loc[1];
			// Oriented along the whole edge with the room on the left, so a positive width runs
			// along that orientation.
			LineSeg oriented = orientOutward(room, edge, edge.p1, edge.p2);
			double len = oriented.length();
			// A point just past the edge end is pulled onto it.
			double t0 = clamp(tOnSeg(oriented, point));
			// e.g. t0 0.2 on an edge 4 long: width 1 gives t1 0.45, width -1 gives -0.05, which
			// does not fit.
			double t1 = t0 + width / len;
			Point3d start = oriented.evaluate(t0);
			// Fits with 1e-9 slack; clamping removes that slack from the end point.
			if (t1 >= -1e-9 && t1 <= 1 + 1e-9)
				return new Point3d[] { start, oriented.evaluate(clamp(t1)) };
			// Only the first cut-off span is kept, and only if some of it remains; it is used when
			// no edge fits whole.
			if (doSnap && snapped == null && Math.abs(clamp(t1) - t0) * len > 1e-6)
				snapped = new Point3d[] { start, oriented.evaluate(clamp(t1)) };
		}
		return snapped;
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Turns a start boundary {p2, p1, end above p1, end above p2} into a corridor from edge1 to a
	 * room edge under the far end, if there is one, or else to the far end itself.
	 */
	private static SearchResult toResult(MerlinData data, IEgressOccupiable room1, LineSeg edge1, Point3d[] bdy, double eps,
			boolean ignoreVisibility) {
		// a is the far end above p2 and b the one above p1, so a to b runs like the start span p2
		// to p1.
		Point3d a = bdy[3], b = bdy[2];
		if (a.epsilonEquals(b, 1e-9))
			return null;
		double width = bdy[0].distance(bdy[1]);
		if (width < 1e-6)
			return null;
		// Centre of the start span, as a parameter on edge1.
		double e1t = (tOnSeg(edge1, bdy[0]) + tOnSeg(edge1, bdy[1])) * 0.5;

		// a room whose edge runs through both far corners takes the corridor's other end
		double tol = Math.max(eps, EDGE_TOL);
		for (Object[] loc : getPotentialEdgeLocs(data, a, tol, Math.PI, ignoreVisibility)) {
			IEgressOccupiable room2 = (IEgressOccupiable) loc[0];
			LineSeg edge2 = (LineSeg) loc[1];
			// The far edge must pass through both far corners and belong to another room.
			if (room2 == room1 || distToSeg(edge2, b) > tol)
				continue;
			EgressCorridor.CorridorGeom geom = new EgressCorridor.CorridorGeom(edge1, e1t, edge2, width, null, null);
			// An invalid fit moves on to the next candidate edge.
			if (geom.isValid())
				return new SearchResult(geom, room1, room2);
		}

		// No room edge there, so the corridor ends on the open segment a-b with no second room.
		EgressCorridor.CorridorGeom geom = new EgressCorridor.CorridorGeom(edge1, e1t, new LineSeg(a, b), width, null, null);
		if (!geom.isValid())
			return null;
		return new SearchResult(geom, room1, null);
	}

	/**
	 * @return the edge between the given points, oriented so that the room lies on its left
	 */
	private static LineSeg orientOutward(IEgressOccupiable room, LineSeg edge, Point3d p0, Point3d p1) {
		// The edge is first turned to run from p0 toward p1.
		LineSeg seg = tOnSeg(edge, p0) <= tOnSeg(edge, p1) ? edge : edge.negate();
		Vector3d out = outwardNormal(seg);
		if (out == null)
			return seg;
		// The sides are tested at the middle of the span, clamped onto the edge.
		double ta = clamp(Math.min(tOnSeg(edge, p0), tOnSeg(edge, p1)));
		double tb = clamp(Math.max(tOnSeg(edge, p0), tOnSeg(edge, p1)));
		Point3d mid = edge.evaluate((ta + tb) * 0.5);
		// The test step is 0.01, less on short edges; e.g. 0.005 on an edge 0.05 long.
		double step = Math.min(0.01, 0.1 * seg.length());
		// Test points keep the height of the edge.
		Point3d right = new Point3d(mid.x + out.x * step, mid.y + out.y * step, mid.z);
		Point3d left = new Point3d(mid.x - out.x * step, mid.y - out.y * step, mid.z);
		// the right side should be outside the room
		if (room.isWalkable(right) && !room.isWalkable(left))
			return seg.negate();
		// If both sides or neither side is walkable, the p0-to-p1 direction is kept.
		return seg;
	}

	/** @return the unit horizontal right-hand normal of the edge, or null for a vertical edge */
	private static Vector3d outwardNormal(LineSeg edge) {
		// The right-hand normal of (dx, dy) is (dy, -dx); e.g. an edge along +x gives (0, -1, 0).
		Vector3d n = new Vector3d(edge.p2.y - edge.p1.y, -(edge.p2.x - edge.p1.x), 0);
		// A vertical edge has no horizontal direction.
		if (n.lengthSquared() < 1e-18)
			return null;
		n.normalize();
		return n;
	}

	private static Point3d rayPlane(Point3d from, Vector3d dir, Plane3d plane) {
		// The plane holds points with x*px + y*py + z*pz + w = 0.
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		// A ray parallel to the plane never meets it.
		if (Math.abs(denom) < 1e-12)
			return null;
		double t = -(plane.x * from.x + plane.y * from.y + plane.z * from.z + plane.w) / denom;
		// Only forward hits count; a plane behind the start point gives null.
		if (t < -1e-9)
			return null;
		Point3d p = new Point3d(from);
		p.scaleAdd(t, dir, p);
		return p;
	}

	/** parameter of the point's projection on the edge's line */
	private static double tOnSeg(LineSeg edge, Point3d p) {
		Vector3d d = new Vector3d();
		d.sub(edge.p2, edge.p1);
		double lsq = d.lengthSquared();
		// A zero-length edge maps every point to 0.
		if (lsq == 0)
			return 0;
		Vector3d v = new Vector3d();
		v.sub(p, edge.p1);
		return v.dot(d) / lsq;
	}

	private static double distToSeg(LineSeg edge, Point3d p) {
		// Distance to the nearest point of the segment, not of the infinite line.
		return edge.evaluate(clamp(tOnSeg(edge, p))).distance(p);
	}

	private static double clamp(double t) {
		return t < 0 ? 0 : t > 1 ? 1 : t;
	}

	/** angle between the two edges' lines, 0 to pi/2 */
	private static double lineAngle(LineSeg e1, LineSeg e2) {
		Vector3d a = new Vector3d(), b = new Vector3d();
		a.sub(e1.p2, e1.p1);
		b.sub(e2.p2, e2.p1);
		a.normalize();
		b.normalize();
		// abs folds opposite directions together; min keeps rounding from pushing acos past 1.
		double c = Math.min(1.0, Math.abs(a.dot(b)));
		return Math.acos(c);
	}

	/** angle of the edge against the horizontal */
	private static double slopeAngle(LineSeg edge) {
		double dx = edge.p2.x - edge.p1.x, dy = edge.p2.y - edge.p1.y, dz = edge.p2.z - edge.p1.z;
		// abs of dz treats rising and falling edges alike; 0 is level and pi/2 is vertical.
		return Math.atan2(Math.abs(dz), Math.sqrt(dx * dx + dy * dy));
	}
}
