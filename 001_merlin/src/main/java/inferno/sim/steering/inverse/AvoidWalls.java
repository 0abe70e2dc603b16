package inferno.sim.steering.inverse;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Util;
import melvotra.util.IObjectFilter;

@SuppressWarnings("serial")
public class AvoidWalls implements Serializable {

	private AvoidWalls() {}
	
	static final long serialVersionUID = 1L;
	
	private static final double STANDING_COMFORT_DIST = 
		Util.feetToMeters(1.0);
	
	private static final double WALKING_COMFORT_DIST = 
		Util.feetToMeters(5.0);
	
	/** Returns cost based on dist to nearest wall ahead */
	public static double[] getCost(KB kb, OccAgent agent, Senses senses, 
			IParametric3D curve, Vector3d path)
	{
		Point3d finalDest = curve.get(1.0);
		IObjectFilter allowedDoors = agent.getAllowedExitFilter();
		
		Senses.WallHit nearestHit = senses.senseNearestWallHit(
			kb, agent.getRadius(), agent.getLoc(), 
			path, finalDest,
			allowedDoors);

		if (nearestHit == null) return new double[] {0, Double.POSITIVE_INFINITY};
		
		// A wall beyond the final destination is ignored.
		if (agent.getPos().distance(finalDest) < nearestHit.dist) 
			return new double[] {0, Double.POSITIVE_INFINITY}; // don't bother about walls
				// beyond goal
		
		double maxVel = agent.getMaxVel(kb);		
		
		// Comfort distance grows linearly with speed, from 1 ft when standing to 5 ft at max
		// speed.
		double comfortDist = STANDING_COMFORT_DIST
				+ (agent.getVel().length()/maxVel) * 
					(WALKING_COMFORT_DIST - STANDING_COMFORT_DIST);
		
		if (comfortDist < nearestHit.dist) return new double[] {0, Double.POSITIVE_INFINITY};
		
		double c = nearestHit.dist / comfortDist;
		assert 0 <= c && c <= 1;
		c = 1 - c;
		// Squaring keeps the cost low until the wall is near, e.g. at half the comfort distance
		// the cost is 0.25.
		c = c * c;
		
		// we might be missing obstacles that our fat body might be rubbing into
		// so check for thin-body strut ahead - this will tend to keep us away from obstacles
		// better
		double thinBodyRad = agent.getRadius() / 4.0;
		Senses.WallHit nearHitThin = senses.senseNearestWallHitUncached(kb, thinBodyRad, 
			agent.getLoc(), path, finalDest, allowedDoors);
			
		double cost = 0;
		if (nearHitThin != null) {
			// The thin probe's hit distance is reduced by the radius difference so it is measured
			// from the full body surface.
			double distToFattyBody = agent.getRadius() - thinBodyRad;
			if ((nearHitThin.dist - distToFattyBody) < comfortDist) {
				cost = 1 - (nearHitThin.dist - distToFattyBody) / comfortDist;
				cost = cost * cost;
			}
		}		
		
		double distToWall = nearHitThin != null ? nearHitThin.dist : Double.POSITIVE_INFINITY;
		// The fat-body term is weighted 4:1 against the thin-probe term; the returned distance
		// comes from the thin probe only.
		return new double[] {(4 * c + cost) / 5.0, distToWall};
	}

	public static Vector3d adjustDir(KB kb, OccAgent agent, Senses senses, Vector3d dir) {
		Senses.NearWalls nearWalls_doAdjustIf = senses.getNearWalls();
		List<WingedEdge> slideWalls = new ArrayList<WingedEdge>(nearWalls_doAdjustIf.walls.length);
		for (WingedEdge w : nearWalls_doAdjustIf.walls) {
			// Keeps every wall that is not a door, plus open doors (the only open doors here are
			// exits this agent may not take); closed doors are left out, so the agent still heads
			// for a door that is shut for now.
			if (!w.isDoor() || !w.data.node.isClosed()) slideWalls.add(w);
		}
		Vector3d adjustedDir = inferno.geom.Util.getSlideDir(kb, agent, 
			dir, true, true, slideWalls);
		// If no slide direction is found, the original direction is kept.
		return adjustedDir == null ? dir : adjustedDir;
	}	
	
}
