package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The part of a base curve between two of its parameters: t in [0, 1] on this curve is
 * t0 + t*(t1 - t0) on the base (t1 < t0 runs the base backwards).
 */
public class TrimmedCurve3D implements IParametric3D {

	static final long serialVersionUID = 1L;

	/** samples used by the numeric searches on curves that are not straight */
	static final int SAMPLES = 64;

	private final IParametric3D d_base;
	private final double d_t0;
	private final double d_t1;

	public TrimmedCurve3D(IParametric3D base, double t0, double t1) {
		d_base = base;
		d_t0 = t0;
		d_t1 = t1;
	}

	private double toBase(double t) {
		// For example, with t0 = 0.2 and t1 = 0.6, t = 0.5 maps to 0.4 on the base.
		return d_t0 + t * (d_t1 - d_t0);
	}

	@Override
	public Point3d get(double t) {
		return d_base.get(toBase(t));
	}

	@Override
	public Vector3d getTangent(double t) {
		Vector3d tan = d_base.getTangent(toBase(t));
		// By the chain rule the base tangent is scaled by t1 - t0. When the curve runs backwards
		// the factor is negative and the tangent flips.
		tan.scale(d_t1 - d_t0);
		return tan;
	}

	@Override
	public double getClosestT(Point3d p) {
		if (isLinear()) {
			return Inter3D.nearestTOnLineSeg(get(0), get(1), p);
		}
		return closestT(this, p);
	}

	@Override
	public double[] getIsects(Plane3d plane, double tol) {
		if (isLinear()) {
			Point3d a = get(0), b = get(1);
			Point3d p = Inter3D.lineSegPlaneIntersection(a, b, plane, tol);
			// Because a and b are get(0) and get(1), the parameter on the segment is already this
			// curve's t.
			return p == null ? new double[0] : new double[] { Util3D.tOnLineSeg(a, b, p) };
		}
		return planeIsects(this, plane, tol);
	}

	@Override
	public boolean isLinear() {
		return d_base.isLinear();
	}

	@Override
	public double length() {
		if (isLinear()) {
			return get(0).distance(get(1));
		}
		return length(this);
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d wlXform) {
		// The base's projection is trimmed with the same base parameters, so a backwards trim also
		// runs backwards in 2d.
		return d_base.projectToPlane(plane, wlXform).subsegment(d_t0, d_t1);
	}

	@Override
	public IParametric3D transform(Matrix4d xform) {
		return new TrimmedCurve3D(d_base.transform(xform), d_t0, d_t1);
	}

	@Override
	public IParametric3D reverse() {
		// Swapping the two ends walks the same stretch of the base the other way.
		return new TrimmedCurve3D(d_base, d_t1, d_t0);
	}

	// ------------------------------------------------ numeric helpers for curves that are not straight

	/** @return the t in [0, 1] of the point of c nearest p: the best sample, refined by golden section. */
	static double closestT(IParametric3D c, Point3d p) {
		int best = 0;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i <= SAMPLES; i++) {
			double d = c.get((double)i / SAMPLES).distanceSquared(p);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		// The search is bracketed one sample on each side of the best sample and clamped to [0,
		// 1]. For best = 0 this gives [0, 1/64]. A nearer point in another part of the curve is
		// not found.
		double lo = Math.max(0, (best - 1.0) / SAMPLES);
		double hi = Math.min(1, (best + 1.0) / SAMPLES);
		// g is about 0.618; each round keeps that share of the interval.
		final double g = (Math.sqrt(5) - 1) / 2;
		// The starting width is at most 2/64. The 1e-12 limit then ends the search after about 51
		// rounds, before the cap of 60.
		for (int i = 0; i < 60 && hi - lo > 1e-12; i++) {
			double a = hi - g * (hi - lo);
			double b = lo + g * (hi - lo);
			if (c.get(a).distanceSquared(p) < c.get(b).distanceSquared(p)) {
				hi = b;
			} else {
				lo = a;
			}
		}
		return (lo + hi) * 0.5;
	}

	/** @return the length of c, summed over a fine polyline. */
	static double length(IParametric3D c) {
		double len = 0;
		Point3d last = c.get(0);
		// 256 chords are summed. A chord is never longer than its arc, so the sum never exceeds
		// the true length.
		for (int i = 1; i <= SAMPLES * 4; i++) {
			Point3d p = c.get((double)i / (SAMPLES * 4));
			len += last.distance(p);
			last = p;
		}
		return len;
	}

	/** @return where c crosses the plane: sign changes of the samples, refined by bisection. */
	static double[] planeIsects(IParametric3D c, Plane3d plane, double tol) {
		double nLen = plane.getNormal().length();
		// A zero normal defines no plane, so no crossings are reported.
		if (nLen == 0) {
			return new double[0];
		}
		List<Double> result = new ArrayList<>();
		double lastT = 0;
		// Dividing by the normal's length lets tol act as a distance whatever the normal's length.
		double lastD = plane.dot(c.get(0)) / nLen;
		if (Math.abs(lastD) <= tol) {
			result.add(0.0);
		}
		for (int i = 1; i <= SAMPLES; i++) {
			double t = (double)i / SAMPLES;
			double d = plane.dot(c.get(t)) / nLen;
			if (Math.abs(d) <= tol) {
				// A run of samples within tol is reported once, at its first sample.
				if (Math.abs(lastD) > tol) {
					result.add(t);
				}
			} else if (Math.abs(lastD) > tol && (d > 0) != (lastD > 0)) {
				double lo = lastT, hi = t, dLo = lastD;
				// Sixty halvings of a 1/64 step go below double resolution.
				for (int k = 0; k < 60; k++) {
					double mid = (lo + hi) * 0.5;
					double dm = plane.dot(c.get(mid)) / nLen;
					// lo always stays on the same side of the plane as the earlier sample.
					if ((dm > 0) == (dLo > 0)) {
						lo = mid;
						dLo = dm;
					} else {
						hi = mid;
					}
				}
				result.add((lo + hi) * 0.5);
			}
			lastT = t;
			lastD = d;
		}
		// The samples run in increasing t, so the results are already sorted.
		double[] ts = new double[result.size()];
		for (int i = 0; i < ts.length; i++) {
			ts[i] = result.get(i);
		}
		return ts;
	}
}
