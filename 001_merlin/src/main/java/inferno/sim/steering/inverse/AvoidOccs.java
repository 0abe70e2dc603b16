package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.ISeekGoal;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

@SuppressWarnings("serial")
public class AvoidOccs implements Serializable {

	static final long serialVersionUID = 1L;
	
	public static double CRITICAL_REACTION_TIME = 1.5;

	/** True if the agent is seeking and no nearby occupant ahead of it, within
	 * separation distance, takes seek precedence over it. Always false while waiting.
	 */
	private final boolean d_highestPriorityForSeek;
	
	/**
	 * Works out once whether this agent leads the seek among nearby occupants ahead of it; the
	 * result is fixed for this instance.
	 */
	public AvoidOccs(KB kb, OccAgent agent, Senses senses, IParametric3D curve,
		OccPriority defPriority, double sepDist) 
	{
		boolean higherPriority = false;
		if (!agent.isWaiting()) {
			Vector3d dir = curve.getTangent(0.0);
			dir.normalize();
			
			// by default, agent has higher priority for seeking unless overridden
			// by another occ's priority below
			higherPriority = true;
			Vector3d src2other = new Vector3d();
			for (OccAgent seekingOther : senses.getNearOccs().occs) {
				src2other.sub(seekingOther.getPos(), agent.getPos());
				// accept agents only if they are roughly in direction of movement
				if (src2other.dot(dir) > 0 
					&& (seekingOther.getPos().distance(agent.getPos()) - 
							agent.getRadius() - seekingOther.getRadius())  < 
								Separation.getSepDist(kb, agent, defPriority, seekingOther, sepDist)) 
				{
					// An occupant of equal or lower priority than defPriority makes this agent
					// lose precedence.
					if (defPriority.compareTo(seekingOther.getPriority(kb)) >= 0) {
						higherPriority = false;
						break;
					}
				}
			}
		}
		d_highestPriorityForSeek = higherPriority;
	}
	
	public static double getSensingRadius(KB kb, OccAgent agent, double sepDist) {
		double vel = agent.getVel().length();
				
		// Radius plus the near and far hit distances, so sensing grows with current speed.
		return agent.getRadius() + 
			getMinHitDist(kb, agent, vel, true, sepDist)		
			+ getMaxHitDist(kb, agent, vel);
	}
	
	private static double getMinHitDist(KB kb, OccAgent agent, double vel,
		boolean allowSep, double sepDist) 
	{
		return (allowSep ? sepDist : 0)
			+ OccAgent.calcStopDist(vel, agent.getMaxStopAccel(kb)); 
	}
	
	private static double getMaxHitDist(KB kb, OccAgent agent, double vel) {
		// Max of stop dist at max vel and dist covered in the critical reaction time
		return Math.max(OccAgent.calcStopDist(
			agent.getMaxVel(kb), agent.getMaxStopAccel(kb)),
			vel * CRITICAL_REACTION_TIME);
	}
	
	/** Returns [0]: cost in [0:1] of moving in dir, [1]: dist along path
	 * that can be travelled before the nearest occ hit.
	 */
	public double[] getCost(KB kb, OccAgent agent, Senses senses,
			IParametric3D curve, Vector3d dir, 
			OccPriority defPriority,
			boolean allowSep, double sepDist,
			List<OccAgent> hitOccs_ot) 
	{
		// When standing still, an agent that leads the seek is fully penalised for not moving.
		if (dir == null) {	// not moving
			if (d_highestPriorityForSeek) return new double[] {1, 0};
		}
		
		List<Pair<OccAgent, Double>> hits = new ArrayList(2);
		senses.senseNearestOccHits(kb, agent, dir, hits);

		if (hits.isEmpty()) {
			// nothing in the way
			return new double[] {0, Double.POSITIVE_INFINITY};
		}
		
		Pair<OccAgent, Double> hit = hits.get(0);
		double minHitDist = getHitDist(kb, agent, dir, hit.v1, hit.v2);
		Vector3d dirToFinalDest = curve.getTangent(0.0);
		double[] costDist = getCost(kb, agent, defPriority, 
			hit.v1, minHitDist, allowSep, sepDist);
		
		// A leading agent moving against the path tangent gets full cost but keeps the computed
		// distance.
		if (d_highestPriorityForSeek && 
			dirToFinalDest.dot(dir) < 0)
		{
			return new double[] {1, costDist[1]};	// immaterial if agent eases off a bit!
		}
		if (costDist[0] == 0) return costDist;
		
		if (hitOccs_ot != null) {	// caller interested in which occs are hit
			if (!hitOccs_ot.contains(hit.v1)) hitOccs_ot.add(hit.v1);
			
			// only if cost of first hit >= 1.0, we go deeper - collect the following
			// hits as long as they are also fully blocking
			if (costDist[0] >= 1.0) {
				hitloop: for (int i = 1; i < hits.size(); i++) {			
					Pair<OccAgent, Double> hit2 = hits.get(i);
					if (hitOccs_ot.contains(hit2.v1)) continue hitloop;
	
					minHitDist = getHitDist(kb, agent, dir, hit2.v1, hit2.v2);
					double[] costDist2 = getCost(kb, agent, defPriority, 
						hit2.v1, minHitDist, allowSep, sepDist);
					if (costDist2[0] >= 1.0) {
						hitOccs_ot.add(hit2.v1);
					} else break hitloop;
				}
			}
		}
		
		return costDist;
	}

	/** Gives cost in [0:1], dist along path to stay within
	 */
	private static double[] getCost(KB kb, OccAgent agent,
		OccPriority defPriority, OccAgent otherAgent, 
		double dist, boolean allowSep, double sepDist) 
	{
		// A hit distance of about zero means contact already, so the cost is full and no travel is
		// allowed.
		if (theUtil.eq0(dist, 1e-6)) {
			return new double[] {1, 0};	// immediate collision, don't move
		}
		boolean doesNeedSep = allowSep && (defPriority.compareTo(otherAgent.getPriority(kb)) >= 0);
		
		double vel = agent.getVel().length();
		
		// With separation, cost falls linearly from 1 at minHitDist to 0 at minHitDist plus
		// maxHitDist, and the allowed distance stops at the separation margin.
		if (doesNeedSep) {
			double minHitDist = getMinHitDist(kb, agent, vel, doesNeedSep, 
				Separation.getSepDist(kb, agent, defPriority, otherAgent, sepDist));
			double c = KnownFuncs.linInterp(minHitDist, 1, 
				minHitDist + getMaxHitDist(kb, agent, vel), 0, dist);
			c = InvSteerUtil.clampCost(c);
			double separDist = Math.max(0, dist - minHitDist);
			return new double[] {c, separDist};
		} else {
			// hurtling at an occupant - get slightly cautious when it's closer
			double minStopDist = OccAgent.calcStopDist(
				Math.max(1e-6, agent.getVel().length()),
					agent.getMaxStopAccel(kb));
			double c = InvSteerUtil.clampCost(minStopDist / dist);
			return new double[] {c, dist};
		}
	}
	
	private static double getHitDist(KB kb, OccAgent agent, Vector3d dir,
			OccAgent otherAgent, double hitDist) 
	{
		// The sensed value is multiplied by max speed, so it acts as a time; zero or negative
		// means an immediate hit.
		if (hitDist <= 0) return 0;
		if (dir == null) return Double.POSITIVE_INFINITY;
		return Math.max(0, agent.getMaxVel(kb) * hitDist);
	}

	public static FreePassResult getFreePass(KB kb, OccAgent agent, 
				List<OccAgent> hitOccs_ot, IParametric3D curve)
	{
		if (hitOccs_ot.isEmpty()) return FreePassResult.pass();
		Vector3d path = getNormalizedPathTan(agent.getSeekCurve());
		OccPriority agentPriority = agent.getOcc().priority;
		for (int i = 0; i < hitOccs_ot.size() ; i++) {
			OccAgent hitOcc = hitOccs_ot.get(i);
			int c = agentPriority.compareTo(hitOcc.getPriority(kb));
			// Stricter priority than the hit occupant gives no pass; on equal priority the arrival
			// comparison decides.
			if (c > 0) {
				return FreePassResult.noPass(hitOcc);
			} else if (c >= 0) {
				if (compare(kb, agent, path, hitOcc) >= 0) {
					return FreePassResult.noPass(hitOcc);
				}
			}
		}
		
		return FreePassResult.pass();
	}
	
	/** Compares time to position. 1 if agent reaches min dist quicker */
	private static int compare(KB kb, OccAgent pathAgent,
		Vector3d path, OccAgent otherAgent)
	{		
		// A waiting path agent always counts as reaching first.
		if (pathAgent.isWaiting()) return 1;
		if (otherAgent.isWaiting()) {
			// is OTHER agent in our goal space?
			return isInGoalSpace(kb, pathAgent, otherAgent) ? 1 : -1;
		}
		
		return compareSeekingOccs(kb, pathAgent, path, otherAgent);
	}

	private static boolean isInGoalSpace(KB kb, OccAgent agent, OccAgent otherAgent) {		
		ISeekGoal goal = agent.getCurrentSeekGoal();
		ISeekGoal goal2 = otherAgent.getCurrentSeekGoal();
		return goal.contains(otherAgent.getLoc()) || 
			GoalUtil.overlap(kb, agent, goal, otherAgent, goal2);
	}
	
	private static boolean isLeavingGoalSpace(KB kb, OccAgent agent, OccAgent otherAgent) {
		ISeekGoal goal = agent.getCurrentSeekGoal();
		ISeekGoal prevGoalOt = otherAgent.getPreviousSeekGoal();
		// Callers must only pass occupants that have a previous seek goal.
		assert prevGoalOt != null;
		if (GoalUtil.overlap(kb, agent, goal, otherAgent, prevGoalOt)) {
			return true;
		}
		return false;
	}
	
	/** Compares time to position. 1 if pathAgent reaches min dist quicker */
	private static int compareSeekingOccs(KB kb, OccAgent pathAgent,
		Vector3d path, OccAgent otherAgent)
	{
		if (isLeavingGoalSpace(kb, pathAgent, otherAgent)) return 1;
		if (isLeavingGoalSpace(kb, otherAgent, pathAgent)) return -1;
		
		Vector3d pathOt = getNormalizedPathTan(otherAgent.getSeekCurve());
		if (path == null && pathOt == null) return 0;
		
		if (path == null) return 1;
		if (pathOt == null) return -1;
		// An occupant that is stopped and not heading the same way as the path yields to it.
		if (path.dot(pathOt) <= 0 && theUtil.eq0(otherAgent.getVel().lengthSquared(), 1e-12)) {
			return -1;					
		}
		
		double[] ts = Inter3D.lineLineProximityT(pathAgent.getPos(), path, otherAgent.getPos(), 
			pathOt, 1e-6);
		// Both closest-approach parameters must lie ahead; the smaller one reaches the crossing
		// first.
		if (ts != null && ts[0] > 0 && ts[1] > 0) {				
			return Double.compare(ts[0], ts[1]);
		}
		// no proximity point ahead on both lines
		Vector3d forwPtOt = Util3D.vectorN(pathAgent.getPos(), otherAgent.getPos());
			
		if (path.dot(pathOt) >= 0) {
			// lines are going in same dir
			return (int) Math.signum(path.dot(forwPtOt));
		}
		// lines in opposite dirs.
		double t1 = forwPtOt.dot(path);
		// With opposite directions, the agent wins only if the other occupant is ahead of it; the
		// projections along each line are compared.
		if (t1 > 0) {
			return Double.compare(t1, - forwPtOt.dot(pathOt));
		}
		
		return -1;
	}

	private static Vector3d getNormalizedPathTan(IParametric3D curve) {
		if (curve == null) return null;
		Vector3d path = curve.getTangent(0);
		double len = path.lengthSquared();
		if (len == 0) return null;
		// Normalizes with the squared length already computed; a zero tangent returns null
		// instead.
		path.scale(1/Math.sqrt(len));
		return path;
	}

	public static class FreePassResult {
		public final boolean freePass;
		public final OccAgent avoidOcc;
		private FreePassResult(boolean freePass, OccAgent avoidOcc) {
			this.freePass = freePass;
			this.avoidOcc = avoidOcc;
		}
		
		public static FreePassResult noPass(OccAgent avoidOcc) {
			return new FreePassResult(false, avoidOcc);
		}
		public static FreePassResult pass() {
			return new FreePassResult(true, null);
		}
	}
	
}
