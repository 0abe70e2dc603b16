/*
 * Computes a separation move for an agent. Each nearby agent from Senses that passes the priority
 * test, and whose edge-to-edge XY gap is under its separation distance, adds a 2D push. The push
 * runs straight away from that agent, or sideways off its line of travel. Pushes are summed,
 * averaged over their count, projected onto the agent's floor triangle and returned with a length.
 * A push along the path with nothing close ahead is given unbounded length. Agents that pushed are
 * recorded until the next init.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** Moves an agent away from nearby agents it should keep its distance from. */
public class Separation extends ASeparationCalc
{
	static final long serialVersionUID = 1L;

	public Separation(boolean forceSep, double sepDist) {
		d_forceSep = forceSep;
		d_sepDist = sepDist;
	}

	public OccPriority getDefaultPriority(KB kb, OccAgent oa, OccPriority p)
	{ return p; }

	public List<OccAgent> getInfluencingOccs()
	{ return d_influencingOccs; }

	@Override
	public void init(
		KB kb, OccAgent oa, IParametric3D flow, Senses senses, OccPriority prio)
	{
		// Cleared before the base init so the list holds only agents added since this call.
		d_influencingOccs.clear();
		super.init(kb, oa, flow, senses, prio);
	}

	/** How far away we like to be from others, plus the agent's radius, in meters. */
	public static double getSensingRadius(KB kb, OccAgent oa, double sepDist)
	{	return Math.max(sepDist, COMFORT_DIST) + oa.getRadius();
	}

	/**
	 * Example: sepDist 0.5 and radius 0.25 give 0.75; sepDist 0.1 gives 0.3048 plus 0.25, about
	 * 0.555.
	 */
	public double getOccSensingRadius(KB kb, OccAgent oa, double sepDist)
	{ return getSensingRadius(kb, oa, sepDist); }

	// Returns a null direction if no nearby agent influences this one,
	// otherwise the direction and length of the separating move.
	@Override
	protected Pair<Vector3d, Double> calcMove(
		KB kb, OccAgent oa, IParametric3D flow, Senses senses, OccPriority prio)
	{
		Vector3d flowTang = flow.getTangent(0.0);
		flowTang.normalize();
		Point2d oaPos = getPos2d(oa);
		// w tracks the smallest gap among agents that pushed, and wN how many pushed.
		double w = Double.MAX_VALUE;
		int wN = 0;
		Vector2d netDelta = new Vector2d(0.0, 0.0);
		for (OccAgent nearOA : senses.getNearOccs().occs) {
			double sDist = getSepDist(kb, oa, prio, nearOA, d_sepDist);
			Point2d nearPos = getPos2d(nearOA);
			double dist = oaPos.distance(nearPos);
			// Gap between the two discs' edges, negative when they overlap.
			double wSum = dist - oa.getRadius() - nearOA.getRadius();
			if (wSum < sDist && shouldSeparate(kb, oa, prio, nearOA, wSum)) {
				Vector2d v = getMoveVec(kb, oa, oaPos, nearOA, nearPos, wSum, sDist);
				if (v == null)
					continue;
				netDelta.add(v);
				++wN;
				d_influencingOccs.add(nearOA);
				w = Math.min(w, wSum);
			}
		}
		if (wN > 0) {
			// The summed push's length divided by the count: two 0.3 m pushes the same way give
			// 0.3. Opposite pushes cancel to a zero vector, which is handled below.
			double d = netDelta.length() / (double) wN;
			Vector3d dirV = inferno.geom.Util.projectAlongZ(oa.getOcc().tri.plane, new Vector3d(
				netDelta.x, netDelta.y, 0.0));
			if (dirV.lengthSquared() <= 0.0) {
				return new Pair<Vector3d, Double>(
					new Vector3d(0.0, 0.0, 0.0), 0.0);
			}
			dirV.normalize();
			// A push with a forward component is left unlimited only when the agent is not waiting
			// and no agent is sensed within its separation distance along that push.
			if (!oa.isWaiting() && // don't push waiting people
				dirV.dot(flowTang) > 0.0 &&
				!testNearHit(kb, oa, prio, flowTang, senses, dirV))
			{
				// moving along the path with nothing close ahead
				d = Double.POSITIVE_INFINITY;
			}
			// The move is kept if some gap is under 2 cm or its length is over 2 cm; otherwise a
			// zero move is returned. The 2D length is converted by the floor triangle.
			if (w < 0.02 || d > 0.02) { // MAGIC
				d = oa.getOcc().tri.project2dLength(d);
				return new Pair<Vector3d, Double>(dirV, d);
			} else
				return new Pair<Vector3d, Double>(new Vector3d(0.0, 0.0, 0.0), 0.0);
		} else
			return new Pair<Vector3d, Double>(null, Double.POSITIVE_INFINITY);
	}

	private boolean shouldSeparate(
		KB kb, OccAgent oa, OccPriority prio, OccAgent otherOA, double wSum)
	{
		// Only agents whose priority is at most ours push us. Equal-priority agents push only when
		// separation is forced or the gap passes theUtil.le0 with 0.01.
		int pCmp = prio.compareTo(otherOA.getPriority(kb));
		return pCmp >= 0 &&
			(d_forceSep || pCmp > 0 || theUtil.le0(wSum, 0.01));
	}

	// The given distance if the other agent's priority is at least ours,
	// otherwise the comfort distance.
	public static double getSepDist(
		KB kb, OccAgent oa, OccPriority prio, OccAgent context, double defl)
	{
		// Since only agents of priority at most ours push, equal priority gets the configured
		// distance and lower priority gets COMFORT_DIST.
		return
			prio.compareTo(context.getPriority(kb)) <= 0 ?
				defl : COMFORT_DIST;
	}

	private static Vector2d getMoveVec(
		KB kb, OccAgent oa, Point2d oaPos, OccAgent otherOA, Point2d otherPos,
		double wSum, double sDist)
	{
		// Default push: straight away from the other agent, by how far the gap falls short of
		// sDist.
		double d = sDist - wSum;
		Vector2d dV = Util2D.vectorN(otherPos, oaPos);
		if (!otherOA.isWaiting()) {
			Vector2d avoidVec = toDir2d(getAvoidDir(kb, otherOA));
			// When we are ahead of a moving agent along its direction, the push sidesteps its line
			// of travel instead. With radii 0.3 and 0.3, sDist 0.3 and a 0.5 m offset from that
			// line, d is 0.4.
			if (avoidVec.dot(dV) > 0.0) {
				double dist = Math.sqrt(Inter2D.distSqToNearestPtOnLine(
					otherPos.x, otherPos.y, avoidVec.x, avoidVec.y, oaPos.x, oaPos.y));
				d = Math.max(0.0,
					oa.getRadius() + otherOA.getRadius() + sDist - dist);
				if (d == 0.0) // (do nothing about this)
					return null;

				// step sideways from the other agent's line of travel
				double cross = Util2D.cross(dV, avoidVec);
				// The cross product only chooses the side, since the vector is normalized next;
				// zero, meaning directly on the line, defaults to one side.
				if (cross == 0.0)
					cross = 1.0;
				dV.set(cross * avoidVec.y, cross * -avoidVec.x);
				dV.normalize();
			}
		}
		dV.scale(d);
		return dV;
	}

	private static Vector3d getAvoidDir(KB kb, OccAgent oa)
	{
		// Below a tenth of maximum speed the zero vector is returned, so its dot in getMoveVec is
		// 0 and no sidestep is made.
		if (oa.getVel().length() < 0.1 * oa.getMaxVel(kb) /*is about to stop?*/)
			return GeomConstants.VEC3D_ZERO;
		else
			return oa.getSeekCurve().getTangent(0.0);
	}

	private static Point3d calcStopPos(KB kb, OccAgent oa)
	{
		double stopDist = OccAgent.calcStopDist(
			oa.getVel().length(),
			oa.getMaxStopAccel(kb));
		Vector3d v = oa.getVel();
		if (v.lengthSquared() > 0.0) {
			v.normalize();
		}
		v.scale(stopDist);
		return Util3D.add(oa.getPos(), v);
	}

	private static Vector2d toDir2d(Vector3d v)
	{
		Vector2d rv = new Vector2d(v.x, v.y);
		double nLen = rv.lengthSquared();
		// A zero vector is returned unscaled rather than divided by zero.
		if (nLen > 0.0)
			rv.scale(1.0 / Math.sqrt(nLen));
		return rv;
	}

	private static Point2d getPos2d(OccAgent oa)
	{ return toP2d(oa.getPos()); }

	/**  Eliminate the p.z coord., which is supposed to be inconsequential. */
	private static Point2d toP2d(Point3d p)
	{ return new Point2d(p.x, p.y); }

	private boolean testNearHit(
		KB kb, OccAgent oa, OccPriority prio, Vector3d flowTang,
		Senses senses, Vector3d vel)
	{
		List<Pair<OccAgent, Double>> hits = new ArrayList<Pair<OccAgent, Double>>();
		senses.senseNearestOccHits(kb, oa, vel, hits);
		if (hits.isEmpty())
			return false;
		else {
			Pair<OccAgent, Double> hit = hits.get(0); // get the nearest
			// The soonest hit's time times maximum speed gives a distance: 0.2 s at 1.5 m/s is 0.3
			// m, compared with the separation distance for that agent.
			double hitDist = hits.get(0).v2 * oa.getMaxVel(kb);
			double sDistMax =
				getSepDist(kb, oa, prio, hit.v1, d_sepDist);
			return hitDist <= sDistMax;
		}
	}

	/** Distance, in meters, kept from agents of lower priority. */
	public static final double COMFORT_DIST =
		Util.feetToMeters(1.0);
	/**
	 * Filled by calcMove and returned directly by getInfluencingOccs.
	 */
	private final List<OccAgent> d_influencingOccs = new ArrayList<OccAgent>();
	private final boolean d_forceSep;
	private final double d_sepDist;
}
