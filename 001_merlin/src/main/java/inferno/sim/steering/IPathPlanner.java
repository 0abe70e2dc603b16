package inferno.sim.steering;

import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Path;

/**
 * Plans paths for an occupant and decides when it needs a new one.
 */
public interface IPathPlanner {
	
	/**
	 * Typically called every time an occupant needs a new path.
	 * 
	 * @param kb
	 * @param occ
	 * @return a list of seek commands to be generated in order to generate
	 * the current steer.
	 */
	public Path getPath(KB kb, OccAgent occ);
	
	/**
	 * Returns true when the planner wants getPath() to be called again; lastPathCompute is the sim
	 * time of the last path computation.
	 */
	public boolean needsNewPath(KB kb, OccAgent occ, double lastPathCompute);
	
	/**
	 * Called when the occupant crosses a door.
	 * @param dq
	 */
	public void doorCrossed(DoorQueue dq);
}
