package merlin.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Finds the narrow places of a model: gaps narrower than a given width between its boundary edges,
 * for example a doorway left open between two wall ends. Each is given as a chain of points that,
 * added as edges, closes the gap.
 */
public class ModelConstrictor
{
	/** Tells the kinds of edges apart. */
	public static interface IEdgeClassifier
	{
		/** @return true for an edge that bounds the walkable area (a wall) */
		boolean isBoundary(Edge edge);

		/** @return true for an edge inside the walkable area, which a gap may cross */
		boolean isInternal(Edge edge);
	}

	private static final double EPS = 1e-6;

	/**
	 * For each end of a boundary edge, finds the nearest point on another boundary edge that is
	 * closer than maxGap and can be reached without crossing an edge other than internal ones.
	 * Edges next to the end's own edges are skipped, so corners are not reported.
	 * 
	 * @return chains of points, here each one gap from an edge end to the point found
	 */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier classifier, double maxGap)
	{
		List<List<Point3d>> chains = new ArrayList<List<Point3d>>();
		// A zero, negative or NaN maxGap finds nothing.
		if (!(maxGap > 0))
			return chains;

		// The set visits a vertex shared by several edges only once, and keeps the order of the
		// edges, so chains come out in a repeatable order.
		Set<Vertex> ends = new LinkedIdentityHashSet<Vertex>();
		for (Edge e : model.getEdges())
		{
			if (classifier.isBoundary(e))
			{
				ends.add(e.v1);
				ends.add(e.v2);
			}
		}

		for (Vertex v : ends)
		{
			Point3d p = v.loc;
			// Edges at this end, and the ends they lead to.
			Set<Edge> own = new IdentityHashSet<Edge>();
			Set<Vertex> near = new IdentityHashSet<Vertex>();
			near.add(v);
			for (Edge e : v.edges)
			{
				if (classifier.isBoundary(e))
				{
					own.add(e);
					near.add(e.v1);
					near.add(e.v2);
				}
			}

			Point3d best = null;
			// Starting at maxGap means only points strictly closer than maxGap are taken.
			double bestDist = maxGap;
			// The box is only a coarse query; the exact distance is checked below.
			for (Edge e : model.findEdges(box(p, p, maxGap)))
			{
				if (!classifier.isBoundary(e) || own.contains(e))
					continue;
				// An edge that shares an end with this end's own edges makes a corner, not a gap.
				if (near.contains(e.v1) || near.contains(e.v2))
					continue;
				Point3d q = closestPoint(e.v1.loc, e.v2.loc, p);
				double d = p.distance(q);
				// A point closer than EPS means the end lies on that edge, which is not a gap.
				if (d < EPS || d >= bestDist)
					continue;
				// This test queries the model again, so it runs only for a candidate that would
				// beat the current best.
				if (crossesBlocker(model, classifier, p, q, own, e))
					continue;
				best = q;
				bestDist = d;
			}

			// The same gap is usually found again from its far end; isKnown drops that reversed
			// copy.
			if (best != null && !isKnown(chains, p, best))
				chains.add(Arrays.asList(new Point3d(p), best));
		}
		return chains;
	}

	/** @return whether the gap, or the same gap found from its other end, is already listed */
	private static boolean isKnown(List<List<Point3d>> chains, Point3d a, Point3d b)
	{
		for (List<Point3d> c : chains)
		{
			Point3d c0 = c.get(0), c1 = c.get(c.size() - 1);
			if ((c0.epsilonEquals(a, EPS) && c1.epsilonEquals(b, EPS))
				|| (c0.epsilonEquals(b, EPS) && c1.epsilonEquals(a, EPS)))
				return true;
		}
		return false;
	}

	/**
	 * @return whether the segment from a to b crosses an edge that is not internal, other than the
	 *         given ones; the test is made in the xy plane
	 */
	private static boolean crossesBlocker(Model model, IEdgeClassifier classifier, Point3d a, Point3d b,
		Set<Edge> own, Edge target)
	{
		for (Edge e : model.findEdges(box(a, b, EPS)))
		{
			// The target and the end's own edges touch the segment at its ends and are not
			// blockers.
			if (e == target || own.contains(e) || classifier.isInternal(e))
				continue;
			if (segmentsCross(a, b, e.v1.loc, e.v2.loc))
				return true;
		}
		return false;
	}

	/** @return whether the open segments ab and cd cross in the xy plane */
	private static boolean segmentsCross(Point3d a, Point3d b, Point3d c, Point3d d)
	{
		double rx = b.x - a.x, ry = b.y - a.y;
		double sx = d.x - c.x, sy = d.y - c.y;
		double denom = rx * sy - ry * sx;
		// Parallel or collinear segments never count as crossing.
		if (Math.abs(denom) < 1e-12)
			return false;
		double qx = c.x - a.x, qy = c.y - a.y;
		double t = (qx * sy - qy * sx) / denom;
		double u = (qx * ry - qy * rx) / denom;
		// Touching at an end does not count as crossing.
		return t > EPS && t < 1 - EPS && u > EPS && u < 1 - EPS;
	}

	/** @return the point of segment p1 p2 nearest to p */
	private static Point3d closestPoint(Point3d p1, Point3d p2, Point3d p)
	{
		double dx = p2.x - p1.x, dy = p2.y - p1.y, dz = p2.z - p1.z;
		double len2 = dx * dx + dy * dy + dz * dz;
		// A zero-length edge gives its first end. Clamping keeps the point on the segment.
		double t = (len2 > 0) ? ((p.x - p1.x) * dx + (p.y - p1.y) * dy + (p.z - p1.z) * dz) / len2 : 0;
		t = Math.max(0, Math.min(1, t));
		return new Point3d(p1.x + t * dx, p1.y + t * dy, p1.z + t * dz);
	}

	private static AABox box(Point3d a, Point3d b, double grow)
	{
		return new AABox(Math.min(a.x, b.x) - grow, Math.min(a.y, b.y) - grow, Math.min(a.z, b.z) - grow,
			Math.max(a.x, b.x) + grow, Math.max(a.y, b.y) + grow, Math.max(a.z, b.z) + grow);
	}
}
