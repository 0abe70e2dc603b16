package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.path.DoorFilters;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.geometry.Inter3D;
import melvotra.util.IObjectFilter;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Abstract base class for path planners that pick the locally quickest
 * door out of the current room, replanning each time the agent enters a
 * new room.  Inheritors implement getLocalDoorToTargetDistance() and may
 * override getTailTimeEstimate() and isTarget().
 * 
 * @param <T> type of the targets
 */
public abstract class ALocallyQuickest<T> implements IPathPlanner,
		Serializable {

	static final long serialVersionUID = 1L;

	// ******** RECOMPUTED PER ROOM ********

	/**
	 * Map from current room doors to path length estimates to minimum cost
	 * target, and the actual target.  The target is kept around so we don't
	 * have to recompute the minimum for each new door.
	 */
	private Map<WingedEdge, Pair<Double, T>> d_doorToGoalDist;

	/**
	 * Reference to doors that are not backtrack prevented from entering.
	 */
	private List<WingedEdge> d_validLocalDoors;
	
	/**
	 * Most recent room that we planned a path in, used for getting new
	 * d_doorToGoalDist.
	 */
	protected ANode d_room;

	/**
	 * Most recently selected door.
	 * 
	 * Null until a door has been chosen in the current room.
	 */
	private WingedEdge d_prevBestLocalDoor;

	// ******** LAST ROOM CONSIDERED ********
	//
	// Used for preventing the occupant from backtracking.
	
	/**
	 * Distance to local target from the door used to enter the room that
	 * we are currently in.  Used for backtrack prevention.
	 * 
	 * Infinity if that door is not backtrack prevented.
	 */
	private double d_backTrackPreventDist;
	
	/**
	 * Room that we left last. Used for backtrack prevention.
	 */
	private ANode d_backTrackPreventRoom;
	
	// ********************************************************************
	
	private LocalPathEstimate d_estimator;
	
	private Collection<T> d_targets;
	
	public ALocallyQuickest(LocalPathEstimate estimator, Collection<T> targets) {
		this.d_estimator = estimator;
		this.d_targets = targets;
		
		this.d_doorToGoalDist = null;
		this.d_room = null;
		this.d_prevBestLocalDoor = null;
		this.d_backTrackPreventDist = Double.POSITIVE_INFINITY;
		this.d_backTrackPreventRoom = null;
		this.d_validLocalDoors = null;
	}
	
	/**
	 * Estimate distance to the given target through given local door.
	 * 
	 * @param kb Knowledge base
	 * @param localDoor Door to estimate distance through
	 * @param target Target to estimate distance to
	 * @param currentRoom Current room
	 */
	protected abstract double getLocalDoorToTargetDistance(KB kb, 
		WingedEdge localDoor, T target, ANode currentRoom);
	
	/**
	 * @return Map from local doors to distance estimate and closest target.
	 */
	protected Map<WingedEdge, Pair<Double, T>> getDoorToGoalDist() {
		return d_doorToGoalDist;
	}
	
	/**
	 * Must be called every time occupant enters a new room.
	 * 
	 * Takes care of backtrack prevention.
	 * 
	 * @param dq
	 */
	@Override
	public void doorCrossed(DoorQueue dq) {

		// No room planned in yet, nothing to update.
		if (d_room == null) {
			return;
		}
		
		// The crossed door must touch the room we planned in; the other side of it becomes the new
		// room.
		assert dq.getR1() == d_room || dq.getR2() == d_room;
		ANode newRoom = dq.getR1() == d_room ? dq.getR2() : dq.getR1();
		
		// A door whose two sides are the same room does not count as entering a new room, so all
		// cached state is kept.
		if (d_room == newRoom) {
			return;
		}
			
		// Backtrack prevention stuff
		updateBacktrackPrevention(dq, newRoom);

		// Mark our new room so we don't backtrack prevent the door we 
		// entered through. 
		d_room = newRoom;

		// We always going to be creating a new path estimate of some kind,
		// after we go through a door, so flush the old estimate.  We do this
		// so we don't have corner cases where getLocalPath() is passed
		// a known unreachable door.
		d_prevBestLocalDoor = null;
		
		// Recompute local door set for new room.  
		d_doorToGoalDist = null;
		
		// Clear the list of only valid doors, so we compute new ones
		// on our next getPath() call.
		d_validLocalDoors = null;
	}
	
	// Update backtrack prevention.
	private void updateBacktrackPrevention(DoorQueue dq, ANode newRoom) {

		// Special case for beginning of simulation, where occupant 
		// never has a source room assigned.
		if (d_room == null) {
			return;
		}
	
		// No door was chosen, or no estimates exist, for the room being left, so only that room is
		// remembered and the distance bound keeps its previous value.
		if (d_prevBestLocalDoor == null || d_doorToGoalDist == null) {
			d_backTrackPreventRoom = d_room;
			return;
		}
		
		// The chosen door is not a door of the cached room, so there is no distance to record and
		// backtrack prevention stays as it was.
		if (!d_doorToGoalDist.containsKey(d_prevBestLocalDoor)) {
			return;
		}
		
		// We went through the door that we expected to take to the
		// target.
		if (dq.getNode() == d_prevBestLocalDoor.data.node) {
			d_backTrackPreventRoom = d_room;
			d_backTrackPreventDist = d_doorToGoalDist.get(
				d_prevBestLocalDoor).v1;
		}
		// Occupant went through some other door, so leave backtrack
		// prevention unchanged.
		else {
			System.err.printf("Occupant accidently enters %s, not " +
				"updating backtrack prevent.%n", newRoom);
		}
		
	}
	
	/**
	 * Occupant needs a new path when no local estimates exist yet, or when
	 * the local repath interval has passed since the last path computation.
	 * 
	 * @param occ
	 * @param lastPathCompute
	 * @return
	 */
	@Override
	public boolean needsNewPath(KB kb, OccAgent occ, double lastPathCompute) {
		// True when there are no estimates for this room, or when at least local_repath_dt of sim
		// time has passed since the last computation.
		return d_doorToGoalDist == null || 
			kb.getParams().local_repath_dt <= 
			kb.getCurrentSimTime() - lastPathCompute;
	}
	
	/**
	 * @return Estimated path through a particular local door through current
	 * room, using string pulling.  Returns null if no path could be built.
	 */
	protected Path getLocalPath(KB kb, OccAgent occentProxy, WingedEdge edge) {
		
		Occupant occ = occentProxy.getOcc();
		Mesh mesh = kb.getNavMesh();

		// ********** DEBUG **********
		if (edge == null) {
			assert false : 
				"getLocalPath() failed because getValidLocalDoors() let " +
				"the 'null' door through";
			return null;
		}

		PathGen.EdgeGoal goal = new PathGen.EdgeGoal(edge);
		
		// The A* search stays inside d_room, so a door reachable only by leaving the room has no
		// path.
		PathGen.MTSearchNode pathEnd = PathGen.getPathAStar(mesh, occ.tri, 
			occ.loc, goal, occ.radius, occ.radius, Double.MAX_VALUE, d_room);
		
		// ********** DEBUG **********
		if (pathEnd == null) {
			assert false : String.format("[%s, %s] getLocalPath() failed " +
				"because getValidLocalDoors() let an unreachable door " +
				"through.", occentProxy.getOcc().name, 
				edge.data.node.name);
			return null;
		}
		
		ArrayList<TriEdge> pathPoints = PathGen.getPathEdgePoints(pathEnd);
		// Assumes getPath() has already filled d_doorToGoalDist for this room.
		Pair<Double, T> distToGoal = d_doorToGoalDist.get(edge);
		List<TriPoint> pathVertices = PathGen.stringPullFixedEndPoints(mesh, 
			pathPoints, new TriPoint(occ.tri, occ.loc), occ.radius, 
			Double.MAX_VALUE);
		
		if (pathVertices == null) {
			return null;
		}
		
		// Append seek into the target room, if this door doesn't
		// lead directly to target.
		if (edge != distToGoal.v2) {
			
			TriEdge eToTarget = kb.getPathEstimates().getFirstEdgeOnPath(d_room, 
				edge, distToGoal.v2);
			
			assert eToTarget != null;
			pathPoints.add(eToTarget);
			pathVertices.add(new TriPoint(eToTarget.tri, 
				eToTarget.edge.base.midpoint()));
		}
		
		// Collect the doors the path passes through.
		ArrayList<ANode> doorNeighborsUsed = new ArrayList<ANode>(2);
		for (TriEdge e : pathPoints) {
			if (e.edge.isDoor()) {
				doorNeighborsUsed.add(e.edge.data.node);
			}
		}
		doorNeighborsUsed.trimToSize();
		// Steering through the path may only cross the doors that this path actually uses.
		IObjectFilter<ANode> filter = DoorFilters.accept(doorNeighborsUsed);	

		Path path;
		if (edge == distToGoal.v2) {
			path = createPathToExit(mesh, pathVertices, edge, 
				occ.radius, filter);
		}
		else {
			// The tri shared by the last two path edges is the tri just past the door, so the door
			// seek ends on the far side.
			path = createPathToInternalDoor(mesh, pathVertices, edge, 
				Mesh.getSharedTri(pathPoints.get(pathPoints.size() - 2).edge, 
					pathPoints.get(pathPoints.size() - 1).edge),
				occ.actualRadius, filter, distToGoal.v1);
		}

		return path;
	}
	
	/**
	 * This function is used to filter out doors that don't match
	 * a set of parameters.  The doors are then used as goals in A*
	 * searches, from which we select our next door.
	 * 
	 * @param doors
	 * @param prevDist
	 * @param prevRoom
	 * @return
	 */
	protected List<WingedEdge> getValidLocalDoors(
		Collection<WingedEdge> doors, double prevDist, ANode prevRoom,
		KB kb, Occupant occ) {
		
		List<WingedEdge> validDoors = new ArrayList<WingedEdge>();

		for (WingedEdge e : doors) {

			Pair<Double, T> doorInfo = d_doorToGoalDist.get(e);
			double thisDist = doorInfo.v1;
			T thisTarget = doorInfo.v2;

			// Prevent the occupant from backtracking.
			if (prevDist <= thisDist) {
				continue;
			}

			// Check to make sure this isn't the door that we just came
			// through (backtrack prevention).
			ANode t1 = e.t1 != null ? e.t1.node : null;
			ANode t2 = e.t2 != null ? e.t2.node : null;
			// Doors touching the room we just left are dropped, whichever side that room is on.
			if (prevRoom != null && (t1 == prevRoom || t2 == prevRoom)) {
				continue;
			}
			
			// Remove doors that can't be reached from the occupant's
			// location.
			PathGen.EdgeGoal goal = new PathGen.EdgeGoal(e);
			// This runs a full A* search for each candidate door, so this filter costs more than
			// the two checks above it.
			PathGen.MTSearchNode node = PathGen.getPathAStar(kb.getNavMesh(), 
				occ.tri, occ.loc, goal, occ.radius, occ.radius, 
				Double.MAX_VALUE, d_room);
			if (node == null) {
				continue;
			}

			validDoors.add(e);
		}

		return validDoors;
	}
	
	/**
	 * This function makes the decision as to which door the agent will use to
	 * travel to its goal, and then returns a path.
	 * 
	 * @param kb
	 * @param occentProxy
	 * @return Returns null, if no door could be chosen.
	 */
	@Override
	public Path getPath(KB kb, OccAgent occentProxy) {
		
		Occupant occ = occentProxy.getOcc();
		
		// Could happen if occupant is spawning.
		if (d_room == null) {
			d_room = occ.curNode;
		}
		else if (occ.curNode != d_room){
			System.err.printf(
				"Occupant, %s, trying to get locally quickest path " +
				"in wrong room.  Expected room %s, got room %s%n" +
				"Clearing backtrack prevention.%n",
				occentProxy.getOcc().name, d_room, 
				occ.curNode);
			// The room changed without doorCrossed() being told, so the cached estimates, valid
			// doors and door choice belong to another room and are dropped. The backtrack fields
			// are left unchanged.
			d_room = occ.curNode;
			d_prevBestLocalDoor = null;
			d_doorToGoalDist = null;
			d_validLocalDoors = null;
		}
		
		// Compute and cache local estimates.
		if (d_doorToGoalDist == null) {
			assert d_targets != null;
			d_doorToGoalDist = getLocalDoorEstimates(kb, d_targets, 
				occ.curNode);
		}
		
		// Compute and cache local doors
		if (d_validLocalDoors == null) {
			// Filter doors into valid doors we can head straight to.
			List<WingedEdge> doors = d_room.getDoorEdges();
			// The filters are relaxed step by step: first distance plus previous room, then
			// previous room only, then no restriction. The agent only gets no door when no door
			// can be reached at all.
			List<WingedEdge> vds = getValidLocalDoors(doors, 
				d_backTrackPreventDist, d_backTrackPreventRoom, 
				kb, occentProxy.getOcc());
			
			/*
			 * If no door is valid, drop the distance restriction and only
			 * exclude the doors leading back to the previous room.
			 */
			if (vds.isEmpty()) {
				vds = getValidLocalDoors(doors, Double.POSITIVE_INFINITY, 
					d_backTrackPreventRoom, kb, occentProxy.getOcc());
			}
			
			/*
			 * Still nothing, so drop backtrack prevention entirely.
			 */
			if (vds.isEmpty()) {
				vds = getValidLocalDoors(doors, Double.POSITIVE_INFINITY, 
					null, kb, occentProxy.getOcc());
			}
			
			d_validLocalDoors = vds;
		}
		
		// An empty list is cached, so this returns null on every call until the room changes.
		if (d_validLocalDoors.isEmpty()) {
			return null;
		}
		
		// Pick the best door.
		Pair<WingedEdge, Path> bestDoorInfo = getBestDoor(kb, occentProxy);
		if (bestDoorInfo == null) {
			return null;
		}
		
		// Keep track of our decision for the next door selection.
		d_prevBestLocalDoor = bestDoorInfo.v1;
		
		return bestDoorInfo.v2;
	}
	
	/**
	 * Uses the naive straight line distance to get locally quickest path
	 * time.
	 * 
	 * @param edge
	 * @return
	 */
	protected double getLocalTimeEstimateNaiveDist(KB kb, 
		OccAgent occent, WingedEdge edge) {
		
		assert edge != null;
		
		double straightLineDist = kb.getPathEstimates().getDistanceField(
			kb, d_room, edge).getValue(occent.getLoc());

		double est = d_estimator.getLocalPathTime(kb, occent, d_room, 
			edge, straightLineDist, Double.POSITIVE_INFINITY);
		
		return est;
	}
	
	protected double getLocalTimeEstimateKnownDist(KB kb, OccAgent occent, 
		WingedEdge edge, double distEst) {

		double est = d_estimator.getLocalPathTime(kb, occent, d_room, 
			edge, distEst, Double.POSITIVE_INFINITY);
		
		return est;
	}
	
	/**
	 * Calculate time-estimate from door edge into next room and onwards
	 * through the goal/exit.  If doorEdge is null, the tail time is zero.
	 * 
	 * This function may be overriden.
	 * 
	 * @param doorEdge
	 * @return
	 */
	protected double getTailTimeEstimate(KB kb, OccAgent occProxy, 
		WingedEdge doorEdge) {

		if (doorEdge == null) {
			return 0.0;
		}
		
		Pair<Double, T> ptEst = d_doorToGoalDist.get(doorEdge);
		// The remaining distance is turned into time at the occupant's max speed. For example, 12
		// m at 1.2 m/s gives 10 s.
		double time = ptEst.v1 / occProxy.getOcc().maxVel;
		
		// Add expected wait for a closed door to open.
		if (doorEdge.data.node.isClosed()) {
			// The wait is clamped at zero, so an estimated open time already in the past adds
			// nothing.
			time += Math.max(0, doorEdge.data.node.getNextOpenTimeEst(kb) - 
				kb.getCurrentSimTime());
		}
		
		return time;
	}

	// Calculate total time estimate (local time through the current room
	// plus the remainder of trip to goal).  Used by getBestDoor().
	private void getTimeThroughLocalDoor(KB kb, OccAgent occProxy, WingedEdge edge, 
		Map<WingedEdge, Path> pathMap, 
		Map<WingedEdge, Double> totalEstimateMap, 
		Map<WingedEdge, Double> door2goalDistMap, 
		Map<WingedEdge, Double> localEstimateMap) {

		// Get path from current room through edge.
		Path path = getLocalPath(kb, occProxy, edge);

		if (path != null) {
			pathMap.put(edge, path);
			double localPathLength = LocalPathEstimate.getLocalPathLength(path);
			double localTime = getLocalTimeEstimateKnownDist(
				kb, occProxy, edge, localPathLength);
			
			// Add estimate from next room/door to goal.
			double totalPathTime = localTime + 
				getTailTimeEstimate(kb, occProxy, edge);
			localEstimateMap.put(edge, localTime);
			door2goalDistMap.put(edge, localPathLength);
			totalEstimateMap.put(edge, totalPathTime); 
		}
		else {
			// Unreachable doors get infinite estimates so they sort last. Callers still look them
			// up in these maps, so every door must have an entry.
			pathMap.put(edge, null);
			door2goalDistMap.put(edge, Double.POSITIVE_INFINITY);
			totalEstimateMap.put(edge, Double.POSITIVE_INFINITY);
			localEstimateMap.put(edge, Double.POSITIVE_INFINITY);
		}

		if (KB.DEBUG_PATHS && occProxy.isSelected()) {
			System.out.printf("\tdoor=%s, t=%.2f localDist=%.2f " +
				"(discounted, prevBestLocalDoor)%n", 
				edge.data.node, 
				totalEstimateMap.get(edge), door2goalDistMap.get(edge));
		}
	}
	
	/**
	 * @param estimate
	 * @param edge
	 * @return Doors used by the estimate from edge to its target.
	 */
	protected Collection<WingedEdge> getDoorsOnAssumedPath(
		Estimate estimate, WingedEdge edge) {
		
		Pair<Double, T> estInfo = d_doorToGoalDist.get(edge);
		T target = estInfo.v2;
		
		return estimate.getDoorsUsedInDoorToGoalEstimate(edge, target, 
			d_room);
	}
	
	/**
	 * @return Returns door adjacent to room that we're going to take to the
	 * goal, with its path.
	 */
	private Pair<WingedEdge, Path> getBestDoor(KB kb, OccAgent occentProxy) {
	
		Occupant occ = occentProxy.getOcc();

		// ******* ONE VALID DOOR IS TRIVIAL CASE *******
		
		if (d_validLocalDoors.size() == 1) {
			WingedEdge myPick = d_validLocalDoors.get(0);
			Path myPath = getLocalPath(kb, occentProxy, myPick);
			
			if (myPath != null) {
				return new Pair<WingedEdge, Path>(myPick, myPath);
			}
			else {
				return null;
			}
		}
		
		if (KB.DEBUG_PATHS && occentProxy.isSelected()) {
			System.out.println("Optimal (Straight-line Distance) " +
				"Path Estimates:");
		}
		
		// ******* NAIVE DISTANCE FILTERING *******
		
		// Create naive estimates, for use in throwing out doors before
		// trying any slow computations.
		Map<WingedEdge, Double> naievePathTimeEstimate = 
			new HashMap<WingedEdge, Double>();
		// The cheap straight-line estimates are used only to prune doors before the string-pulled
		// path searches run.
		for (WingedEdge edge : d_validLocalDoors) {
			double est = getLocalTimeEstimateNaiveDist(kb, occentProxy, edge) +
				getTailTimeEstimate(kb, occentProxy, edge);

			naievePathTimeEstimate.put(edge, est);
			
			if (KB.DEBUG_PATHS && occentProxy.isSelected()) {
				System.out.printf("door=%s, t=%.2f%n", edge.data.node, est);
			}
		}
		
		if (KB.DEBUG_PATHS && occentProxy.isSelected()) {
			System.out.println("Path Estimates:");
		}

		// Total time estimate from the current room to the goal.
		Map<WingedEdge, Double> totalEstimateMap = new HashMap<WingedEdge, Double>();
		// Local time estimate through the current room.
		Map<WingedEdge, Double> localEstimateMap = new HashMap<WingedEdge, Double>();
		// List of paths with local replanning.
		Map<WingedEdge, Path> pathMap = new HashMap<WingedEdge, Path>();
		
		// Map from doors to local path length.
		Map<WingedEdge, Double> doorToGoalDistMap = new HashMap<WingedEdge, Double>();
		
		// List of doors that are close enough to our naive estimate so that
		// they might be our target.
		List<WingedEdge> filteredDoors = new ArrayList<WingedEdge>();
		double bestTime = Double.POSITIVE_INFINITY;
		
		// Always compute the estimate through the last local door we took
		double thresh = Double.POSITIVE_INFINITY;
		if (d_prevBestLocalDoor != null) {
			getTimeThroughLocalDoor(kb, occentProxy, 
				d_prevBestLocalDoor, pathMap, 
				totalEstimateMap, doorToGoalDistMap, localEstimateMap);
			
			double localEstimatePrev = localEstimateMap.get(d_prevBestLocalDoor);
			// The previous door is scored with a scaled local time, so by choosing the factor it
			// can be favoured over a new door. Its tail time is added after scaling, so only the
			// in-room part is scaled.
			bestTime = localEstimatePrev;

			// Scale the local time estimate through the previous door.
			double timeScalingFactor = getLocalRepathImproveFactor(
				kb.getParams(), localEstimatePrev);
			bestTime *= timeScalingFactor;
			
			bestTime += getTailTimeEstimate(kb, occentProxy, d_prevBestLocalDoor);
			
			// This overwrites the unscaled total that getTimeThroughLocalDoor() stored.
			totalEstimateMap.put(d_prevBestLocalDoor, bestTime);

			// The margin is the smaller of a fixed tolerance and a proportional one. For example,
			// with bestTime 50, tol_min 5 and factor 0.2, the margin is min(5, 10) = 5, so thresh
			// is 55.
			thresh = bestTime + Math.min(kb.getParams().local_repath_tol_min, 
				kb.getParams().local_repath_tol_factor * bestTime);
		}
		
		for (WingedEdge e : d_validLocalDoors) {
			// The previous door is always kept even if its naive estimate is above thresh.
			if (e == d_prevBestLocalDoor ||
				naievePathTimeEstimate.get(e) <= thresh) {
				filteredDoors.add(e);
			}
		}

		// Optimization
		if (filteredDoors.size() == 1) {
			// The only survivor is either the previous door or a door whose path has not been
			// computed yet. In the second case pathMap has no entry for it and the path returned
			// is null.
			return new Pair<WingedEdge, Path>(filteredDoors.get(0), 
				pathMap.get(filteredDoors.get(0)));
		}
		
		// ******* IMPROVED DISTANCE DOORS *******
		
		// Calculate all the estimates for the doors that might
		// be our new goal.
		for (WingedEdge doorEdge : filteredDoors) {
			if (!totalEstimateMap.containsKey(doorEdge)) {
				getTimeThroughLocalDoor(kb, occentProxy, doorEdge, pathMap, 
					totalEstimateMap, doorToGoalDistMap, localEstimateMap);
			}
		}
		
		Estimate oldPathEstimates = kb.getPathEstimates(); 
		
		Map<WingedEdge, Boolean> hasOtherDoorsMap = new HashMap<WingedEdge, Boolean>();

		// Penalize paths that pass through other local doors.
		for (WingedEdge pathDoorEdge : filteredDoors) {

			// If a door's assumed route to its target passes through other valid local doors,
			// those doors' estimates feed the penalty below.
			Collection<WingedEdge> pathDoors = getDoorsOnAssumedPath(
				oldPathEstimates, pathDoorEdge);
			Set<WingedEdge> altDoors = new HashSet<WingedEdge>(
				d_validLocalDoors);
			altDoors.remove(pathDoorEdge);
			altDoors.retainAll(pathDoors);
			
			// Mark if this door had other alternate doors on this path
			// (useful for determining if we're at a bottleneck).
			hasOtherDoorsMap.put(pathDoorEdge, !altDoors.isEmpty());

			for (WingedEdge altArc : altDoors) {
				// Get estimates for any other local doors on this path.
				if (!totalEstimateMap.containsKey(altArc)) {
					getTimeThroughLocalDoor(kb, occentProxy, altArc, pathMap, 
						totalEstimateMap, doorToGoalDistMap, localEstimateMap);
				}
				
				double estFree = totalEstimateMap.get(altArc);
				
				// Subtract the free travel time over the local path, so only
				// the extra time through that door is added as a penalty.
				double distFreeGoalPathTimeEstimate = 
					doorToGoalDistMap.get(altArc) / occentProxy.getOcc().maxVel;
					
				// Only the extra time through the other door, beyond free travel over its local
				// length, is added. The result is clamped at zero so the penalty can never lower a
				// total.
				estFree = Math.max(0, estFree - distFreeGoalPathTimeEstimate);
				
				totalEstimateMap.put(pathDoorEdge, 
					totalEstimateMap.get(pathDoorEdge) + estFree);
			}
		}

		// Sort the doors.
		Collections.sort(filteredDoors, new MapValueSorter(totalEstimateMap));
		WingedEdge minDoor = filteredDoors.get(0);
		
		// Some doors may be close enough in time that we use flags and
		// distance to discriminate.
		double minTime = totalEstimateMap.get(minDoor);

		// Tolerance for treating two times as equal.
		double eq_tol = Math.min(kb.getParams().local_repath_tol_min, 
			kb.getParams().local_repath_tol_factor * minTime);

		// minDoorDist starts at infinity and minDoorFlags at zero, so the first door within
		// tolerance always replaces the sort's pick, including the pick itself.
		double minDoorDist = Double.POSITIVE_INFINITY;
		int minDoorFlags = 0;
		
		for (WingedEdge thisDoor : filteredDoors) {
			if (theUtil.eq(totalEstimateMap.get(thisDoor), minTime, eq_tol)) {

				double thisDoorDist = doorToGoalDistMap.get(thisDoor);

				int thisDoorFlags = 0;

				if (thisDoor == d_prevBestLocalDoor) {
					// Flag bits are ranked by weight: being a target (4) beats having no other
					// local doors on the route (2), which beats being the previous door (1).
					thisDoorFlags |= 0x01;
				}
				if (!hasOtherDoorsMap.get(thisDoor)) {
					thisDoorFlags |= 0x02;
				}
				if (isTarget(thisDoor)) {
					thisDoorFlags |= 0x04;
				}
				
				// Prefer higher flags, then the shorter local distance.
				boolean gtComparison = minDoorFlags < thisDoorFlags;
				if (!gtComparison && minDoorFlags == thisDoorFlags) {
					gtComparison = thisDoorDist < minDoorDist;
				}

				if (gtComparison) {
					minDoor = thisDoor;
					minDoorFlags = thisDoorFlags;
					minDoorDist = thisDoorDist;
				}
			}
		}
		
		if (KB.DEBUG_PATHS && occentProxy.isSelected()) {
			System.out.printf("**** Selected Door: %s ****%n", minDoor.data.node.name);
		}
		
		return new Pair<WingedEdge, Path>(minDoor, pathMap.get(minDoor));
	}
	
	/**
	 * Factor applied to the local time estimate through the previously
	 * chosen door, interpolated from the parameter tables.
	 * 
	 * @param params
	 * @param time
	 * @return
	 */
	private double getLocalRepathImproveFactor(Param params, double time) {
		return KnownFuncs.stepwiseLinearInterp(
			params.local_repath_improve_factor_xs, 
			params.local_repath_improve_factor_ys, 
			time);
	}
	
	/**
	 * @param mesh
	 * @param pathVertices
	 * @param exitEdge
	 * @param occRadius
	 * @param neighborFilter
	 * @return
	 */
	private Path createPathToExit(Mesh mesh, List<TriPoint> pathVertices, 
		WingedEdge exitEdge, double occRadius, IObjectFilter<ANode> neighborFilter) {

		assert exitEdge.isExit();

		// Special case for when current tri is adjacent to exit edge.
		if (pathVertices.size() == 1) {
			// A single vertex is duplicated so the loop below runs once and the exit seek has an
			// end point.
			pathVertices.add(pathVertices.get(0));
		}

		// Translate the vertex (knot) lists into a path to goal.
		ArrayList<IPathSeek> path = new ArrayList<IPathSeek>(
			pathVertices.size());
		for (int i = 0; i < pathVertices.size() - 1; i++) {
			path.add(new WaypointSeek(pathVertices.get(i), neighborFilter));
		}

		path.add(new ExitSeek(mesh, exitEdge, pathVertices.get(pathVertices
			.size() - 1), occRadius, neighborFilter));

		return new Path(path);
	}
	
	/**
	 * @param mesh
	 * @param pathVertices
	 * @param edge
	 * @param doorTri
	 * @param occRadius
	 * @param neighborFilter
	 * @param pathCost
	 * @return
	 */
	private Path createPathToInternalDoor(Mesh mesh, List<TriPoint> pathVertices, 
		WingedEdge edge, Tri doorTri, double occRadius, 
		IObjectFilter<ANode> neighborFilter, double pathCost) {

		// The list is copied so the caller's list is not changed by the removal below.
		pathVertices = new ArrayList<TriPoint>(pathVertices);

		// Remove the last point; the door seek replaces it.
		TriPoint lastVert = pathVertices.remove(pathVertices.size() - 1);
		
		// The length is measured after the appended last vertex is removed.
		double pathLength = PathGen.getPathLength(pathVertices);

		// Special case for when current tri is adjacent to door edge. 
		// Since for knot list to create path, we need at least two
		// points (path still procedes in form of <verts> -> goal
		if (pathVertices.size() == 1) {
			pathVertices.add(pathVertices.get(0));
		}

		// Translate the vertex (knot) lists into a path to goal.
		ArrayList<IPathSeek> path = new ArrayList<IPathSeek>(
			pathVertices.size());
		for (int i = 0; i < pathVertices.size() - 1; i++) {
			path.add(new WaypointSeek(pathVertices.get(i), neighborFilter));
		}
		
		TriPoint lastWayPoint = pathVertices.get(pathVertices.size() - 1);
		
		// Project the last vertex onto the door edge.
		Point3d offDoor = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, 
			edge.base.n2.p, lastVert.p);
		
		// When no segment of the door edge fits the occupant's radius, a plain waypoint seek is
		// used instead of a door seek.
		Point3d[] doorEdge = mesh.getEdgeSegment(edge, offDoor, occRadius);
		
		if (doorEdge != null) {
			path.add(new DoorSeek(edge, doorEdge,
					new TriPoint(doorTri, lastWayPoint.p), neighborFilter));
		}
		else {
			path.add(new WaypointSeek(lastWayPoint, neighborFilter));
		}
		
		return new PartialPath(path, pathLength, pathCost);
	}
	
	/**
	 * @param kb
	 * @param targets
	 * @param room
	 * @return Door distance estimate to closest target
	 */
	private Map<WingedEdge, Pair<Double, T>> getLocalDoorEstimates(
		KB kb, Collection<T> targets, ANode room) {

		Map<WingedEdge, Double> door2goalDist = new HashMap<WingedEdge, Double>();
		Map<WingedEdge, T> door2goalTarget = new HashMap<WingedEdge, T>();

		// Find the closest target through each door.
		for (WingedEdge doorEdge : room.getDoorEdges()) {
			// A door starts at infinity; if no target gives a finite distance it keeps infinity
			// and its target stays null.
			door2goalDist.put(doorEdge, Double.POSITIVE_INFINITY);

			for (T target : targets) {
				double dist = getLocalDoorToTargetDistance(
					kb, doorEdge, target, room);
				// A strict less-than means that, on equal distances, the first target in iteration
				// order is kept.
				if (dist < door2goalDist.get(doorEdge)) {
					door2goalDist.put(doorEdge, dist);
					door2goalTarget.put(doorEdge, target);
				}
			}
		}
		
		Map<WingedEdge, Pair<Double, T>> door2goal = new HashMap<WingedEdge, Pair<Double,T>>();
		for (WingedEdge e : door2goalDist.keySet()) {
			door2goal.put(e, new Pair<Double, T>(door2goalDist.get(e), 
				door2goalTarget.get(e)));
		}
		
		return door2goal;
	}
	
	@SuppressWarnings("unused")
	private void printDoorToGoalDist(Map<WingedEdge, Pair<Double, T>> door2goal) {
		
		for (WingedEdge e : door2goal.keySet()) {
			Pair<Double, T> estimate = door2goal.get(e);
			String target = estimate.v2 != null ? estimate.v2.toString() : "null" ;
			System.out.printf("%s: dist=%.2f, exit=%s%n", e.data.node.name, 
				estimate.v1, target);
		}
		System.out.printf("%n");
	}

	/**
	 * Implementation must return true when given edge leads directly to
	 * the local target.
	 * 
	 * @param edge
	 * @return
	 */
	protected boolean isTarget(WingedEdge edge) {
		// By default a door counts as a target only when it is itself one of the targets.
		return d_targets.contains(edge);
	}
	
	/**
	 * Used to sort doors by their values in a map.
	 */
	private static class MapValueSorter implements Comparator<WingedEdge> {
		
		private Map<WingedEdge, Double> d_values;

		public MapValueSorter(Map<WingedEdge, Double> values) {
			this.d_values = values;
		}
		
		@Override
		public int compare(WingedEdge first, WingedEdge second) {
			// Unboxing throws if either door has no entry in the map.
			double v1 = d_values.get(first);
			double v2 = d_values.get(second);
			return Double.compare(v1, v2);
		}
	}

}
