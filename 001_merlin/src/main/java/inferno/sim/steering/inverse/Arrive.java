/*
 * Steers the agent to the end of its path, parameter 1.0, and then holds it there. While seeking
 * it reuses Seek's directions with separation forced on. Once the distance to the end falls within
 * the current stopping distance, it switches to sampling directions around its facing over a full
 * circle. In that mode its seek cost is always zero. The switch is one-way, because nothing sets
 * the flag back to true.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/** Path follow to 1.0 */
@SuppressWarnings("serial")
public class Arrive extends Seek implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Cleared permanently the first time the agent comes within stopping distance of the path end.
	 */
	private boolean d_seeking = true;

	public Arrive(KB kb, OccAgent agent, IPathPlanner planner) {
		super(kb, agent, planner, 1.0);
	}
	
	public SeekInfo getSeekInfo(KB kb, OccAgent agent, OccPriority priority, IParametric3D curve) {
		if (d_seeking) {
			if (isWithinStopDist(kb, agent, curve)) {
				d_seeking = false;
			}
		}

		if (d_seeking) {
			SeekInfo si = super.getSeekInfo(kb, agent, priority, curve);
			// Keeps Seek's priority, directions and field of view but sets forceSep, so the agent
			// separates instead of giving way.
			return new SeekInfo(si.defaultPriority, si.dirs, 
				si.sensingFOV, true);
		} else {		
			// sample directions all around the facing direction
			double[] angles = new double[] {
				Double.NaN, 0, Math.toRadians(-45), Math.toRadians(45), 
				Math.toRadians(-90), Math.toRadians(90), 
				Math.toRadians(-135), Math.toRadians(135), 
				Math.toRadians(180)};		
			Vector3d[] dirs = InvSteerUtil.generateSampleDirs(kb, agent, 
				agent.getDirFacing(), angles);
			// The full 2π field of view matches the samples that ring the agent.
			return new SeekInfo(priority, dirs, Math.PI*2, true);	
		}
	}
	
	public double getCost(KB kb, OccAgent agent, Senses senses, 
		Vector3d path, Vector3d dirGvtToFinalDest) 
	{
		// Once arrived, every direction costs nothing, so other cost terms alone choose the move.
		if (!d_seeking) return 0.0;
		return super.getCost(kb, agent, senses, path, dirGvtToFinalDest);
	}
	
	public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d dir, Vector3d dirToFinalDest) {
		if (dir == null) return true;	// staying still always allowed
		return super.isDirectionAllowed(kb, agent, dir, dirToFinalDest);
	}
	
	private boolean isWithinStopDist(KB kb, OccAgent agent, IParametric3D curve) {
		Point3d finalDest = getPath(agent).pointAt(1.0);
		double stopDist = OccAgent.calcStopDist(agent.getVel().length(), agent.getMaxStopAccel(kb));
		double distSq = finalDest.distanceSquared(agent.getPos());
		// Squared distances are compared, so a stop distance of 2 and a distance of 1.5 give 2.25
		// ≤ 4, which counts as arrived.
		return distSq <= stopDist * stopDist;
	}

}
