/*
 * Numeric fallbacks for the IParametric2D searches, for curves that only supply get. Each method
 * samples the curve at SAMPLES + 1 evenly spaced parameters. getClosestT refines the nearest
 * sample with a golden-section search. getLineIsects bisects sign changes of the signed distance
 * to the line. getIsects intersects the sampled polylines piece by piece, and isValid measures the
 * polyline's length. LineSeg2D gets exact one-piece handling in getIsects and getAlignedSegs.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Numeric versions of the IParametric2D searches, built on get and getTangent, for curves without
 * closed forms. Subclasses override what they can do exactly.
 */
public abstract class AParametric2D implements IParametric2D {

	static final long serialVersionUID = 1L;

	/** samples used by the numeric searches */
	protected static final int SAMPLES = 64;

	@Override
	public double getClosestT(Point2d p) {
		int best = 0;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i <= SAMPLES; i++) {
			double d = get((double)i / SAMPLES).distanceSquared(p);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		// Bracket the minimum between the neighbouring samples, clamped to [0, 1]; for best = 0
		// this gives lo = 0 and hi = 1/64.
		double lo = Math.max(0, (best - 1.0) / SAMPLES);
		double hi = Math.min(1, (best + 1.0) / SAMPLES);
		final double g = (Math.sqrt(5) - 1) / 2;
		// Each step keeps the part of the bracket holding the nearer probe, shrinking it by g
		// (about 0.618), so 60 steps take a 1/32 bracket well below 1e-12.
		for (int i = 0; i < 60 && hi - lo > 1e-12; i++) {
			double a = hi - g * (hi - lo);
			double b = lo + g * (hi - lo);
			if (get(a).distanceSquared(p) < get(b).distanceSquared(p)) {
				hi = b;
			} else {
				lo = a;
			}
		}
		return (lo + hi) * 0.5;
	}

	@Override
	public List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol) {
		double len = dir.length();
		if (len == 0) {
			return Collections.emptyList();
		}
		List<double[]> result = new ArrayList<>();
		double lastT = 0;
		// The start sample is checked here because the loop begins at t = 1/64.
		double lastD = side(get(0), p, dir, len);
		if (lastD == 0) {
			result.add(lineHit(0, p, dir));
		}
		for (int i = 1; i <= SAMPLES; i++) {
			double t = (double)i / SAMPLES;
			double d = side(get(t), p, dir, len);
			if (d == 0) {
				result.add(lineHit(t, p, dir));
			} else if (lastD != 0 && (d > 0) != (lastD > 0)) {
				double lo = lastT, hi = t, dLo = lastD;
				for (int k = 0; k < 60; k++) {
					double mid = (lo + hi) * 0.5;
					double dm = side(get(mid), p, dir, len);
					if (dm == 0) {
						lo = hi = mid;
						break;
					}
					if ((dm > 0) == (dLo > 0)) {
						lo = mid;
						dLo = dm;
					} else {
						hi = mid;
					}
				}
				result.add(lineHit((lo + hi) * 0.5, p, dir));
			}
			lastT = t;
			lastD = d;
		}
		return result;
	}

	/** signed distance of q to the left of the line p + s*dir */
	private static double side(Point2d q, Point2d p, Vector2d dir, double len) {
		// The cross product of dir and q - p, divided by |dir|, is positive when q lies to the
		// left of dir.
		return ((q.y - p.y) * dir.x - (q.x - p.x) * dir.y) / len;
	}

	private double[] lineHit(double t, Point2d p, Vector2d dir) {
		Point2d q = get(t);
		// For p = (0,0), dir = (2,0) and q = (3,1), s = 6/4 = 1.5, in units of dir.
		double s = ((q.x - p.x) * dir.x + (q.y - p.y) * dir.y) / dir.lengthSquared();
		return new double[] { t, s };
	}

	/** Crossings found between the polylines of both curves (exact when both are line segments). */
	@Override
	public List<double[]> getIsects(IParametric2D other, double tol) {
		int n1 = this instanceof LineSeg2D ? 1 : SAMPLES;
		int n2 = other instanceof LineSeg2D ? 1 : SAMPLES;
		List<double[]> result = new ArrayList<>();
		for (int i = 0; i < n1; i++) {
			Point2d a1 = get((double)i / n1), a2 = get((double)(i + 1) / n1);
			for (int j = 0; j < n2; j++) {
				Point2d b1 = other.get((double)j / n2), b2 = other.get((double)(j + 1) / n2);
				double[] st = Inter2D.isectLinesegLineseg(a1, a2, b1, b2, tol);
				if (st != null) {
					// The piece's local hit maps to the whole curve; for example, piece 3 of 64
					// hit at its middle gives (3 + 0.5) / 64.
					double s = (i + Math.max(0, Math.min(1, st[0]))) / n1;
					double t = (j + Math.max(0, Math.min(1, st[1]))) / n2;
					// A crossing at a shared piece end is found by both neighbouring pieces, so
					// the repeat is dropped.
					if (!contains(result, s, t, tol)) {
						result.add(new double[] { s, t });
					}
				}
			}
		}
		return result;
	}

	private static boolean contains(List<double[]> ts, double s, double t, double tol) {
		for (double[] st : ts) {
			if (Math.abs(st[0] - s) <= tol && Math.abs(st[1] - t) <= tol) {
				return true;
			}
		}
		return false;
	}

	/** Only straight curves can be aligned; others give none. */
	@Override
	public List<double[][]> getAlignedSegs(IParametric2D other, double tol) {
		if (this instanceof LineSeg2D && other instanceof LineSeg2D) {
			double[][] overlap = Inter2D.lineSeglineSegOverlap(get(0), get(1), other.get(0), other.get(1), tol);
			if (overlap != null) {
				List<double[][]> result = new ArrayList<>(1);
				result.add(overlap);
				return result;
			}
		}
		return Collections.emptyList();
	}

	@Override
	public boolean isValid(double tol) {
		// The curve counts as valid only when the summed 64 chord lengths exceed tol.
		double len = 0;
		Point2d last = get(0);
		for (int i = 1; i <= SAMPLES; i++) {
			Point2d p = get((double)i / SAMPLES);
			len += last.distance(p);
			last = p;
		}
		return len > tol;
	}
}
