package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.ElevatorLevel;
import inferno.data2.IIdentifiable;
import inferno.data2.Mesh;
import inferno.data2.Mesh.EdgeCrossing;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IIdleGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.Util;
import inferno.sim.path.DoorFilters;
import inferno.sim.path.Path;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * The agent in the simulator, which wraps an Occupant struct with behaviors and
 * maintains temporary data.
 */
public class OccAgent implements Serializable, IIdentifiable {
	static final long	serialVersionUID		= 1L;
	
	private static final Vector3d	ZERO_VEC	= new Vector3d(0,0,0);
	private static final Plane3d	Z_PLANE		= new Plane3d(new Vector3d(0,0,1), new Point3d(0,0,0));
	
	/** Contains current state data */
	private final Occupant d_occ;
	
	/** Current steering behavior */
	private ISteeringBehavior	d_steer;
	/** The relevant steering data from the last steering behavior invocation */
	private ISteeringBehavior.Steer d_lastSteer = null;
	private double 				d_lastSteerTime = 0;
	
	private IParametric3D		d_seekCurve;
	
	private OccAgent d_occHit;
	
	/** The currently active goal */
	private int d_goalIndex;
	
	private double d_dtModified = 0;
	
	private double d_freePassEnd = 0;
	
	/** Whether this agent has been selected by the user */
	private boolean d_selected = false;
	
	private UpdatePacket d_nextLoc;
	
	public OccAgent(Occupant occ, Param param) {
		assert occ != null;
		
		d_occ = occ;
		d_seekCurve = null;
		d_goalIndex = -1;
		// The starting node is entered with no door. d_steer is still null here, and no door is
		// passed, so doorCrossed is never called.
		moveToNode(null, d_occ.tri.node, 0);
		
		// Without reactive steering, reaction time is forced to 0 so the steer is recomputed every
		// tick.
		if(!param.reactive_steering) {
			d_occ.reacTime = 0;
		}
	}
	
	@Override
	public int getId() {
		return d_occ.id;
	}
	
	public IGoal getCurrentGoal() {
		return d_occ.goal.get(d_goalIndex);
	}
	
	public ISeekGoal getCurrentSeekGoal() {
		// This searches back from the current goal for the nearest seek goal. If none exists, it
		// falls back to a point goal at the current location with a 0.5 radius.
		for(int i = d_goalIndex; i >= 0; --i) {
			IGoal goal = d_occ.goal.get(i);
			if(goal instanceof ISeekGoal) return (ISeekGoal) goal;
		}
		return new PointGoal(getLoc(), 0.5);
	}
	
	public IGoal getPreviousGoal() {
		return d_goalIndex > 0 ? d_occ.goal.get(d_goalIndex-1) : null;
	}
	
	/**
	 * @return the previous seek goal, or null if the current seek goal is the first one
	 */
	public ISeekGoal getPreviousSeekGoal() {
		int nsg = 0;
		for(int i = d_goalIndex; i >= 0; --i) {
			IGoal goal = d_occ.goal.get(i);
			if(goal instanceof ISeekGoal) {
				++nsg;
				if(nsg == 2) return (ISeekGoal) goal;
			}
		}
		// When only one seek goal exists, the starting location stands in as the previous one.
		return nsg == 1 ? new PointGoal(d_occ.initLoc, 0.5) : null;
	}

	/**
	 * Use to iterate to the next goal
	 * @param kb
	 */
	public void setToNextGoal(KB kb) {
		// The current goal is ended before advancing. At the last goal it is still ended, but the
		// index stays.
		if(d_goalIndex >= 0) getCurrentGoal().end(kb, this);
		if(d_goalIndex < d_occ.goal.size() - 1) {
			++d_goalIndex;
			d_steer = getCurrentGoal().begin(kb, this);
			modified(kb.getCurrentSimTime());
		}
	}
	
	/**
	 * @param kb
	 * @return the progress note for the current goal
	 */
	public IProgressNote getProgress(KB kb) {
		return new OccProgressNote(d_goalIndex, getCurrentGoal().getProgress(kb, this));
	}
	
	/*
	OCCUPANT METHODS
	*/
	
	@Override
	public String toString() {
		return "[OccAgent] " + d_occ.name + ": " + d_occ.loc;
	}
	
	public void setSelected(boolean selected) {
		d_selected = selected;
	}
	public boolean isSelected() { return d_selected; }
	
	public Occupant getOcc() { return d_occ; }
	
	public float getMass() { return d_occ.mass; }
	public double getRadius() { return d_occ.radius; }
	public Vector3d getVel() { return d_occ.vel; }
	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, d_occ.loc);
	}
	public Point3d getPos() { return d_occ.loc; }
	public Vector3d getDirFacing() { return d_occ.orient; }
	
	public boolean isDone() { return d_occ.isDone(); }
	
	public double dtModified() { return d_dtModified; }
	
	/**
	 * @param kb
	 * @return calculated max vel
	 */
	public double getMaxVel(KB kb) {
		double f = KnownFuncs.velFactorInTri(kb.getParams().sfpe_vel_factor_min, d_occ.tri, 0);
		double maxv = d_occ.maxVel * f;
		return maxv;
	}
	
	public double getMaxStartAccel(KB kb) {
		return Math.abs(d_occ.maxVel) * 2;
	}
	
	public double getMaxStopAccel(KB kb) {
		return Math.abs(d_occ.maxVel) * 2;
	}
	
	public double getMaxForce(KB kb) {
		double maxVel = getMaxVel(kb);
		return maxVel * getMass() + maxVel * getMass()*0.5;
	}
	
	public static double calcStopTime(double speed, double maxStopAccel) {
		return speed / maxStopAccel;
	}
	
	public static double calcSpeedupTime(double speed, double maxVel, double maxStartAccel) {
		return (maxVel - speed) / maxStartAccel;
	}
	
	public static double calcStopDist(double speed, double maxStopAccel) {
		return 0.5 * speed * speed / maxStopAccel;
	}
	
	public static double calcDistance(double v_i, double a, double time) {
		return v_i * time + 0.5 * a * time * time;
	}
	
	public static double calcVelToStop(double distToStop, double maxStopAccel) {
		return Math.sqrt(2 * distToStop * maxStopAccel);
	}
	
	public Path getPath() {
		return d_steer.getPath(this);
	}
	
	/**
	 * @return true iff waiting for event to occur (not currently because moving to a door)
	 */
	public boolean isWaiting() {
		return getCurrentGoal() instanceof IIdleGoal;
	}
	
	/**
	 * @return the priority, or GODLIKE if there is a free pass
	 */
	public OccPriority getPriority(KB kb) {
		return hasFreePass(kb) ? OccPriority.GODLIKE : d_occ.priority;
	}
	
	public void moveToNode(DoorQueue door, ANode newNode, double curSimTime) {
		ANode node = d_occ.curNode;
		// Enter and exit are called only when the node changes. Exit is called before enter, so
		// node counts never hold the agent twice.
		if(node != newNode) {
			d_occ.curNode = newNode;
			if(node != null) node.exit(this, curSimTime);
			if(newNode != null) newNode.enter(this, curSimTime);
			if(door != null) d_steer.doorCrossed(this, door);
		}
		
		// Passing a null node from a real node counts as leaving the building through that node.
		if(newNode == null && node != null) {
			node.incrementExitCount();
		}
	}
	
	public boolean init(KB kb, Param param) {
		
		try {
			d_seekCurve = d_steer.generateSeekCurve(kb, this);
		}
		catch(LostException ex) {
            param.out.printf("[error] %s unable to reach an exit door\n", d_occ.name);
			return false;
		}
		
		// The agent starts facing along the seek curve. A zero tangent is replaced by a random
		// horizontal direction seeded from rseed, so runs can be repeated.
		d_occ.orient = d_seekCurve.getTangent(0);
		//check if the direction needs to be randomized
		if(d_occ.orient.lengthSquared() > 0) {
			d_occ.orient.normalize();
		}
		else {
			Vector2d vec = Util2D.newRandomVec2D(new Random(d_occ.rseed));
			d_occ.orient = new Vector3d(vec.x, vec.y, 0);
		}
		Util.projectAlongZEq(Z_PLANE, d_occ.orient);
		
		return true;
	}
	
	/**
	 * @return the occ last obstructing this agent, or null
	 */
	public OccAgent getAvoidOcc() {
		if(d_lastSteer != null && d_lastSteer.avoidOcc != null) return d_lastSteer.avoidOcc;
		return d_occHit;
	}
	
	public boolean isStuck(KB kb, double deltaSimTime) {
		// Done, queued and idle agents are never counted as stuck, only moving-goal agents with
		// exactly zero velocity.
		return !isDone() && !d_occ.waiting && !isWaiting() && getVel().lengthSquared() == 0;
	}
	
	public IParametric3D getSeekCurve() {
		return d_seekCurve;
	}
	
	public boolean clipsBoundary(KB kb) {
		SortedMap<Double, ?> walls = kb.getGeomMesh().getCloseBoundaries(d_occ.tri, d_occ.loc, d_occ.radius,
				getAllowedExitFilter(), getAllowedClosedDoorFilter(kb));
		double r2 = d_occ.radius * d_occ.radius;
		for(Double testR2 : walls.keySet()) {
			// Boundary keys are squared distances. A wall closer than the radius, with a 1e-12
			// tolerance, means the agent's circle crosses it.
			if(theUtil.lt(testR2, r2, 1e-12)) return true;
		}
		return false;
	}
	
	/**
	 * Gives this agent a free pass so that it can compute a curve free of other agents,
	 * instead of waiting for another agent to yield ahead of it
	 * @param kb
	 * @param deltaSimTime
	 */
	public void giveFreePass(KB kb, double deltaSimTime) {
		double dt = getFreePassTime(kb, deltaSimTime);
		d_freePassEnd = kb.getCurrentSimTime() + dt;
		// Setting the time to the lowest value makes isSteeringDirty true on the next preMove, so
		// the pass takes effect at once.
		d_lastSteerTime = -Double.MAX_VALUE;	//force recalculate steer immediately
	}
	
	/**
	 * @param kb
	 * @return true iff currently there is a free pass for this agent
	 */
	public boolean hasFreePass(KB kb) {
		return kb.getCurrentSimTime() < d_freePassEnd;
	}
	
	/**
	 * @param kb
	 * @param deltaSimTime
	 * @return the time to perform a free pass
	 */
	private double getFreePassTime(KB kb, double deltaSimTime) {
		OccAgent occ = getAvoidOcc();
		if(occ == null) return deltaSimTime * 1.01;	//free pass for just the next tick
		Vector3d dirVec = getSeekCurve().getTangent(0);
		dirVec.normalize();
		// This projects the distance to the obstructing agent onto the heading and doubles it as a
		// loose estimate of the pass distance. Agents behind get a one-tick pass.
		double distAhead = dirVec.dot(Util3D.vector(getPos(), occ.getPos())) * 2;	//set loose bound
		if(distAhead <= 0) return deltaSimTime * 1.01;
		
		double dt = 0;
		if(kb.getParams().inertia) {
			//dist = vel_i*t + 0.5*a*t^2 = 0.5 * a * t^2
			//=> sqrt(2*dist/a) = t
			double a = getMaxStartAccel(kb);
			// This equals sqrt(2*dist/a): the time to cover distAhead from rest at the start
			// acceleration.
			dt = Math.sqrt(2 * a * distAhead) / a;
		}
		else {
			double v;
			if(kb.getParams().vel_from_density) {
				//get minimum td/f velocity
				double tdf = kb.getParams().sfpe_vel_factor_min;
				v = d_occ.maxVel * KnownFuncs.velFactorInTri(tdf, d_occ.tri);
			}
			else v = getMaxVel(kb);
			dt = distAhead / v;
		}
		// The pass always lasts a little longer than one tick (1.01 times deltaSimTime), so it is
		// still active during the next move.
		dt = Math.max(deltaSimTime * 1.01, dt);
		return dt;
	}
	
	public void preMove(KB kb, Param param, double clampDeltaSimTime) {
		if(d_occ.waiting) return;
		
		assert !isDone();
		
		IParametric3D newCurve = null;
		try {
			newCurve = d_steer.generateSeekCurve(kb, this);
		}
		catch(LostException ex) {
			param.out.printf("[error] %s unable to reach an exit door\n", d_occ.name);
			d_occ.finishNoExit();
			return;
		}
		
		ISteeringBehavior.Steer steer = steer(kb, param, clampDeltaSimTime, newCurve);
		
		d_nextLoc = calcTravel(kb, param, clampDeltaSimTime, steer, newCurve);
	}
	
	private ISteeringBehavior.Steer steer(KB kb, Param param, double clampDeltaSimTime, IParametric3D newCurve) {
		ISteeringBehavior.Steer steer = null;
		if(isSteeringDirty(kb)) {
			// During a free pass, every other agent is filtered out of steering.
			IObjectFilter<OccAgent> filter = hasFreePass(kb) ? ACCEPT_NONE_FILTER : ACCEPT_ALL_FILTER;
			steer = d_steer.steer(kb, this, newCurve, filter);
		}
		else steer = d_lastSteer;
		return steer;
	}
	
	private boolean isSteeringDirty(KB kb) {
		// A cached steer is reused until reacTime has passed since it was computed. reacTime 0 (no
		// reactive steering) recomputes it every tick.
		return d_lastSteer == null || kb.getCurrentSimTime() >= d_lastSteerTime + d_occ.reacTime;
	}
	
	public void enterQueue(DoorQueue door, double curSimTime) {
		d_occ.waiting = true;
		d_occ.doorQueue = door;
	}
	
	public void exitQueue(KB kb, DoorQueue door, ANode newNode, double curSimTime) {
		d_occ.waiting = false;
		d_occ.prevNode = d_occ.curNode;
		
		assert door == d_occ.doorQueue;
		// Leaving a queue also exits the door's node before moving into the next node.
		door.getNode().exit(this, curSimTime);
		
		moveToNode(door, newNode, curSimTime);
		
		// Passing through the door can satisfy the current goal. Otherwise only the modified time
		// is updated.
		if(getCurrentGoal().isReached(kb, this, door, getLoc(), newNode)) {
			setToNextGoal(kb);
		}
		else modified(curSimTime);
	}
	
	private void modified(double curSimTime) {
		d_dtModified = curSimTime;
	}
	
	private UpdatePacket calcTravel(KB kb, Param param, double deltaSimTime, ISteeringBehavior.Steer steer, IParametric3D seekCurve) {
		Mesh navMesh = kb.getGeomMesh();
		final double MIN_VEL_DELTA = 1e-6;
		
		final Vector3d dist_vec;
		
		TriPoint loc = getLoc();
		
		if(param.inertia) {
			//calc force, accel, vel, loc, orientation
			
			Vector3d dvel = Inter.sub(steer.vel, getVel());
			double ds = dvel.length();
			
			Vector3d acc_dir;
			if(ds == 0) {
				acc_dir = new Vector3d(0,0,0);
			}
			else {
				double forceMag = getMaxStartAccel(kb);
				
				//dv = a * t
				double time_needed = ds / forceMag;
				if(time_needed < deltaSimTime) {
					// When the velocity change can be done within one tick, the force is reduced
					// so the velocity lands exactly on the target and does not overshoot.
					forceMag = ds / deltaSimTime;
				}
				// Scaling by mass here and dividing by mass below cancel out, so the acceleration
				// is forceMag in the direction of dvel.
				acc_dir = Inter.scaleEq(Inter.scaleEq(dvel, forceMag / ds), getMass());
			}
			
			Vector3d accel = Inter.scale(acc_dir, 1.0/getMass());
			Vector3d vel = Inter.add(d_occ.vel, Inter.scale(accel, deltaSimTime));
			
			// This compares squared speed, so speeds below about 1e-3 snap to zero, avoiding
			// endless tiny drifting.
			if(vel.dot(vel) < MIN_VEL_DELTA) {
				vel.set(0,0,0);
			}
			dist_vec = vel;
		}
		else {
			//calc movement, get loc, calc velocity, orientation
			double maxv;
			if(param.vel_from_density) {
				//get minimum td/f velocity
				maxv = d_occ.maxVel * KnownFuncs.velFactorInTri(param.sfpe_vel_factor_min, loc.tri);
			}
			else maxv = getMaxVel(kb);
			dist_vec = new Vector3d(steer.vel);
			// A zero steer velocity stays zero, since normalize would otherwise give NaN.
			if(dist_vec.lengthSquared() > 0) {
				dist_vec.normalize();
				dist_vec.scale(maxv);
			}
		}
		
		//get collisions
		List<OccAgent> collide_occs = Collections.emptyList();
		
		// max_dist is the speed before the slide corrections. The vector is rescaled to it
		// afterwards, so sliding changes direction but not speed.
		double max_dist = dist_vec.length();
		if(max_dist > 0) {
			//adjust vector along tri plane
			Tri tri = loc.tri;
			Util.projectAlongZEq(tri.plane, dist_vec);
			
			//follow wall if travel vec is into the wall
			if(param.wall_slide) {
				correctTravelDirForWallSlide(kb, dist_vec, dist_vec);
			}
			
			
			if(param.handle_collisions) {
				//detect collision, adjust vector
				collide_occs = getPotentialAgentHits(kb, dist_vec, max_dist, deltaSimTime, steer);
				
				// Sliding around agents is applied only without inertia. With inertia, the agents
				// found here are only used for collision timing.
				if(!param.inertia) {
					Vector3d new_dist_vec = new Vector3d();
					OccAgent closerOcc = correctTravelDirForAgentSlide(collide_occs, dist_vec, new_dist_vec);
					if(closerOcc != null) {
						//return final steer info
						steer = new ISteeringBehavior.Steer(steer.vel, steer.goalOrient, steer.priority, closerOcc);
					}
					dist_vec.set(new_dist_vec);
				}
			}
			
			//readjust along plane again
			double d2 = dist_vec.dot(dist_vec);	//squared distance
			if(d2 > 0) {
				dist_vec.scale(max_dist / Math.sqrt(d2));
				Util.projectAlongZEq(tri.plane, dist_vec);
			}
		}
		
		UpdatePacket info = calcTravel(kb, param, deltaSimTime, collide_occs, dist_vec, steer);
		
		//face towards the goal orientation if given, otherwise along the velocity
		Vector3d goal_orient = steer.goalOrient;
		Vector3d new_orient;
		if(param.inertia) {
			if(goal_orient != null && !ZERO_VEC.equals(goal_orient)) {
				Vector3d flat_goal_orient = Util.projectAlongZ(Z_PLANE, goal_orient);
				new_orient = getNewOrientation(kb, this, d_occ.orient, flat_goal_orient, info.vel, deltaSimTime);
			}
			else new_orient = Util.projectAlongZ(Z_PLANE, info.vel);
		}
		else if(goal_orient != null && !ZERO_VEC.equals(goal_orient)) {
			new_orient = Util.projectAlongZ(Z_PLANE, goal_orient);
		}
		else new_orient = Util.projectAlongZ(Z_PLANE, info.vel);
		
		info.orient = new_orient;
		info.steer = steer;
		info.seekCurve = seekCurve;
		info.callElevator = getCallElevator(kb, info.loc);
		return info;
	}
	
	private ElevatorLevel getCallElevator(KB kb, TriPoint loc) {
		IGoal goal = getCurrentGoal();
		if(!(goal instanceof RoomGoal)) return null;
		RoomGoal roomGoal = (RoomGoal) goal;
		List<ANode> goalRoomNodes = null;
		for(ANode node : roomGoal.getRooms()) {
			if(node.getElevatorLevel() != null) {
				if(goalRoomNodes == null) goalRoomNodes = new ArrayList<ANode>();
				goalRoomNodes.add(node);
			}
		}
		if(goalRoomNodes == null) return null;
		
		//get close doors
		IObjectFilter<WingedEdge> edgeFilter = new IObjectFilter<WingedEdge>() {
			public boolean shouldFilter(WingedEdge obj) {
				return !obj.isDoor();
			}
		};
		// Only doors within elevator_call_distance count. If either side of a door is an elevator
		// level in the goal rooms, that elevator is called.
		Collection<WingedEdge> doors = kb.getNavMesh().getCloseEdges(loc.tri, loc.p, kb.getParams().elevator_call_distance,
				getAllowedExitFilter(), DoorFilters.acceptAll(), edgeFilter).values();
		for(WingedEdge door : doors) {
			assert door.isDoor();
			for(ANode node : new ANode[] {door.getNode1(), door.getNode2()}) {
				if(node != null && node.getElevatorLevel() != null && goalRoomNodes.contains(node)) {
					return node.getElevatorLevel();
				}
			}
		}
		return null;
	}
	
	private void correctTravelDirForWallSlide(KB kb, Vector3d travel_dir, Vector3d slide_dest) {
		assert slide_dest != null;
		
		//puts in vec that slides along wall
		Vector3d slideVec = Util.getSlideDir(kb, this, travel_dir, getAllowedExitFilter(), getAllowedClosedDoorFilter(kb), false, false);
		
		kb.getProps().setDbg(d_occ, "geom_collide", slideVec != null);
		
		if(slideVec != null)
			slide_dest.set(slideVec);
		else slide_dest.set(travel_dir);
	}
	
	/**
	 * @param occlist
	 * @param org_vec
	 * @param slide_dest the Vector3d set to the calculated path along other agents
	 * @return the touching occ lying most in the travel direction, or null
	 */
	private OccAgent correctTravelDirForAgentSlide(List<OccAgent> occlist, Vector3d org_vec, Vector3d slide_dest) {
		slide_dest.set(org_vec);
		
		if(occlist.isEmpty()) return null;
		
		Point3d me = d_occ.loc;
		
		Point2d p2 = new Point2d(me.x, me.y);
		Vector2d v2 = new Vector2d(org_vec.x, org_vec.y);
		double dotMax = 0;
		OccAgent nbor = null;
		
		for(OccAgent occ : occlist) {
			Occupant o = occ.getOcc();
			Point3d oloc = o.loc;
			Point2d op2 = new Point2d(oloc.x, oloc.y);
			
			//first check if really nearby (and not simply on different floor)
			if(d_occ.loc.z + d_occ.height >= oloc.z && d_occ.loc.z <= oloc.z + o.height &&
					theUtil.le(p2.distance(op2), d_occ.radius + o.radius, 1e-2)) {
				
				Vector2d vec = Util2D.vector(p2, op2);
				vec.normalize();
				
				double dotv = v2.dot(vec);
				// Using >= with a start of 0 picks neighbours that are not behind the travel
				// direction, keeping the one most in line with it.
				if(dotv >= dotMax) {
					dotMax = dotv;
					nbor = occ;
				}
			}
		}
		
		if(nbor != null) {
			Point3d oloc = nbor.getOcc().loc;
			//get perpendicular force, normal to vec between them
			Vector3d slide = new Vector3d(d_occ.loc.y - oloc.y, oloc.x - d_occ.loc.x, 0);
			slide.normalize();
			
			//negative scale the vector to force to the other direction when necessary
			double scale = Util3D.normalize(org_vec).dot(slide);
			// Alignments within 0.17 of zero are treated as head-on and give no slide, so the
			// agent stops rather than wobbling sideways.
			if(theUtil.eq0(scale, 0.17)) {
				scale = 0;
			}
			slide.scale(scale);
			slide_dest.set(slide);
		}
		
		return nbor;
	}
	
	/**
	 * Return a list of other agents nearby
	 * @param kb
	 * @param travel_dir
	 * @param max_dist
	 * @param deltaSimTime
	 */
	private List<OccAgent> getPotentialAgentHits(KB kb, Vector3d travel_dir, double max_dist, double deltaSimTime, ISteeringBehavior.Steer steer) {
		if(hasFreePass(kb)) {
			return Collections.emptyList();
		}
		
		// Purely vertical or zero travel is not tested against other agents.
		if(theUtil.eq0(travel_dir.x*travel_dir.x + travel_dir.y*travel_dir.y, 1e-6)) {
			return Collections.emptyList();
		}
		
		// The search radius covers this agent's travel plus the fastest in-use agent's travel over
		// the tick, plus this agent's radius.
		double searchDist = (max_dist + kb.getMaxInUseVel()) * deltaSimTime + d_occ.radius;
		
		List<OccAgent> nearbyAgents = kb.occsNear(this, searchDist);

		// Without reactive steering, only agents with an equal current goal are collision
		// candidates, and none at all while waiting to get inside.
		if(kb.getParams().reactive_steering == false) {
			//only keep agents pursuing the same goal
			IGoal goal = getCurrentGoal();
			if(goal instanceof WaitUntilInsideGoal) {
				nearbyAgents.clear();
			} else {
				for(int i = nearbyAgents.size()-1; i >= 0; --i) {
					if(!nearbyAgents.get(i).getCurrentGoal().equals(goal)) {
						nearbyAgents.remove(i);
					}
				}
			}
		}
		
		return nearbyAgents;
	}
	
	private Pair<OccAgent,Double> detectOccCollision(Collection<OccAgent> nearbyAgents, Point3d p_orig, Vector3d vec, double mint, double maxt) {
		OccAgent closerOcc = null;
		double closerDist = Double.MAX_VALUE;
		
		for(OccAgent occ : nearbyAgents) {
			double dp = vec.dot(Inter.vector(p_orig, occ.getPos()));
			// Agents that are not ahead along the travel vector (dot product of 1e-6 or less) are
			// ignored, so agents behind never block the move.
			if(theUtil.le0(dp, 1e-6)) continue;
			
			double[] ts = Inter.movingCylCylIsect(p_orig, d_occ.radius, d_occ.height,
					vec, occ.getPos(), occ.getRadius(), occ.d_occ.height, 1e-6);
			// Intersections that start past the leg's length, end before it starts, or are no
			// nearer than the current best are skipped. ts is relative to the leg start.
			if(ts == null || ts[0] >= maxt - mint || ts[1] <= 0 || ts[0] >= closerDist) continue;
			
			closerOcc = occ;
			closerDist = Math.max(0, ts[0]);	//make sure >=0
		}
		
		// Hit times found on a leg are moved to absolute time by adding the leg's start time mint.
		// Double.MAX_VALUE stays as the "no hit" marker.
		if(closerDist < Double.MAX_VALUE) closerDist += mint;
		return new Pair<OccAgent,Double>(closerOcc, closerDist);
	}
	
	private Pair<OccAgent,Double> getOccCollision(double maxt, Vector3d vel, Point3d p_orig,
			List<EdgeCrossing> crossings, Collection<OccAgent> nearbyAgents) {
		Pair<OccAgent,Double> bestCollision = new Pair<OccAgent, Double>(null, maxt);
		if(nearbyAgents.isEmpty()) return bestCollision;
		
		Vector3d row_dir = vel;
		Vector3d row_dir_norm = Util3D.normalize(row_dir);
		double mint = 0;
		Point3d row_orig = p_orig;
		
		for(int i = 0; i < crossings.size(); ++i) {
			EdgeCrossing ec2 = crossings.get(i);
			
			Vector3d row_dir2 = ec2.tangentVel;
			Vector3d row_dir_norm2 = Util3D.normalize(row_dir2);
			// Collisions are tested one straight leg at a time. A new leg starts only when the
			// tangent direction changes at a crossing; collinear crossings are merged into the
			// current leg.
			if(!row_dir_norm.epsilonEquals(row_dir_norm2, 1e-6)) {
				Pair<OccAgent,Double> rc = detectOccCollision(nearbyAgents, row_orig, row_dir, mint, ec2.t);
				// The first leg that holds a hit closer than the current best ends the search.
				// Later legs start later, so they cannot be closer.
				if(rc.v2 < bestCollision.v2) {
					bestCollision = rc;
					mint = bestCollision.v2;
					break;
				}
				row_orig = ec2.enterLoc.p;
				mint = ec2.t;
				row_dir = row_dir2;
				row_dir_norm = row_dir_norm2;
			}
		}
		// This tests the last leg, from the final direction change up to maxt or the hit time.
		if(mint < bestCollision.v2) {
			Pair<OccAgent,Double> rc = detectOccCollision(nearbyAgents, row_orig, row_dir, mint, bestCollision.v2);
			if(rc.v2 < bestCollision.v2) {
				bestCollision = rc;
			}
		}
		
		return bestCollision;
	}
	
	public IObjectFilter<ANode> getAllowedExitFilter() {
		if(getCurrentGoal() instanceof ExitGoal) {
			ExitGoal goal = (ExitGoal) getCurrentGoal();
			// Only exit goals allow exit edges. A null node list allows every exit.
			return goal.nodes == null ? DoorFilters.acceptAll() : DoorFilters.accept(goal.nodes);
		}
		return DoorFilters.acceptNone();
	}
	
	public IObjectFilter<ANode> getAllowedClosedDoorFilter(KB kb) {
		if(kb.getParams().use_door_queues && d_occ.doorQueue != null) {
			return new IObjectFilter<ANode>() {
				public boolean shouldFilter(ANode obj) {
					// While queued, the queue's own door is filtered out of the closed-door
					// checks, so it does not block the agent.
					return obj == d_occ.doorQueue.getNode();
				}
			};
		}
		else return DoorFilters.acceptAll();
	}
	
	private EdgeCrossings getEdgeCrossings(KB kb, Param param, double deltaSimTime, Collection<OccAgent> checkOccs, Vector3d vel) {
		//return empty list if object can't move
		if(vel.dot(vel) <= 1e-12) {
			return new EdgeCrossings(Collections.<EdgeCrossing>emptyList(), 0, null);
		}
		
		// Times here are in the same units as deltaSimTime. maxt is the fraction of the tick
		// actually travelled, and 0 means no movement.
		double mint = deltaSimTime;
		double maxt = mint;
		
		List<EdgeCrossing> crossings = Collections.emptyList();
		OccAgent closerOcc = null;
		
		//get collisions (only when reaching the end of a triangle)
		Mesh navMesh = kb.getGeomMesh();
		TriPoint loc = getLoc();
		final IObjectFilter<ANode> allowedExits = getAllowedExitFilter();
		final IObjectFilter<ANode> allowedClosedDoors = getAllowedClosedDoorFilter(kb);
		
		EdgeCrossing ec = null;
		
		//consider walls and closed doors
		{
			ec = navMesh.getCrossedEdges(loc.tri, loc.p, vel, allowedExits,
					allowedClosedDoors, deltaSimTime);
			// Crossing a boundary or an exit edge stops travel at that edge. Both mint and maxt
			// shrink so later checks never look past it.
			if(ec != null && (Mesh.isBoundary(ec.edge, allowedExits, allowedClosedDoors)
					|| ec.edge.isExit())) {
				maxt = ec.t;
				mint = maxt;
			}
		}
		
		{
			EdgeCrossing ec2 = navMesh.getBoundaryHit(loc.tri, loc.p, vel, d_occ.radius + 1e-6,
					allowedExits, allowedClosedDoors, maxt);
			if(ec2 != null) {
				assert ec2.t < maxt;
				maxt = ec2.t;
				// A boundary hit at almost zero time means the agent is already touching a wall in
				// this direction, so it does not move and no crossings are reported.
				if(theUtil.eq0(maxt, 1e-6)) {
					return new EdgeCrossings(Collections.<EdgeCrossing>emptyList(), 0, null);
				}
				
				//counteract last getCrossedEdges() from above
				while(ec != null && ec.t >= maxt) ec = ec.parent;
			}
		}
		
		if(ec != null) crossings = ec.flatten();
		
		{
			Pair<OccAgent,Double> occCollision = getOccCollision(maxt, vel, loc.p, crossings, checkOccs);
			closerOcc = occCollision.v1;
			if(occCollision.v2 < maxt) {
				maxt = occCollision.v2;
				// An agent collision at almost zero time means no movement this tick. The
				// colliding agent is still reported as occHit.
				if(theUtil.eq0(maxt, 1e-6)) {
					return new EdgeCrossings(Collections.<EdgeCrossing>emptyList(), 0, occCollision.v1);
				}
			}
		}
		
		//consider other unclosed doors and check closed again for inner edges
		if(maxt < mint) {
			EdgeCrossing ec2 = navMesh.getCrossedEdges(loc.tri, loc.p, vel,
					allowedExits, allowedClosedDoors, maxt);
			if(ec2 != null) {
				if(Mesh.isBoundary(ec2.edge, allowedExits, allowedClosedDoors) || ec2.edge.isExit()) {
					maxt = ec2.t;
				}
				crossings = ec2.flatten();
			}
			else crossings = Collections.emptyList();
		}
		
		return new EdgeCrossings(crossings, maxt, closerOcc);
	}
	
	private UpdatePacket calcTravel(KB kb, Param param, double deltaSimTime, Collection<OccAgent> checkOccs, Vector3d travel_dir, ISteeringBehavior.Steer steer) {
		
		final Vector3d vel = travel_dir;
		
		UpdatePacket info = new UpdatePacket(d_occ);
		
		EdgeCrossings ecs = getEdgeCrossings(kb, param, deltaSimTime, checkOccs, vel);
		List<EdgeCrossing> crossings = ecs.crossings;
		double maxt = ecs.maxt;
		if(maxt == 0) {
			//don't move
			travel_dir = Util3D.scale(travel_dir, 0);
		}
		info.occHit = ecs.occHit;
		
		if(param.use_door_queues) {
			info = calcTravelSFPE(kb, param, deltaSimTime, checkOccs,
					travel_dir, maxt,
					crossings, info);
		}
		else {
			info = calcTravelSteering(kb, param, deltaSimTime, checkOccs,
					travel_dir, maxt,
					crossings, info);
		}
		
		return info;
	}
	
	/**
	 * Perform SFPE-type node queueing and delays.
	 * @param kb
	 * @param param
	 * @param deltaSimTime
	 * @param checkOccs
	 * @param travel_dir
	 * @param maxt
	 * @param crossings
	 * @param info
	 */
	private UpdatePacket calcTravelSFPE(KB kb, Param param, double deltaSimTime, Collection<OccAgent> checkOccs,
			Vector3d travel_dir, double maxt, List<EdgeCrossing> crossings, UpdatePacket info) {
		
		final DoorQueue prevDoorQueue = d_occ.doorQueue;
		// A failed move test means the agent stays in its previous door queue with zero velocity,
		// though the goal is still checked at the current location.
		if(!testMoveSFPE(kb, maxt, crossings, prevDoorQueue)) {
			info.reenterQueue = true;
			info.vel = new Vector3d(0,0,0);
			info.incrementGoal = getCurrentGoal().isReached(kb, this, null, getLoc(), getOcc().curNode);
			return info;
		}
		
		//collect the queueable door crossings up to the first exit
		ArrayDeque<EdgeCrossing> canQueueCrossings = new ArrayDeque<EdgeCrossing>(crossings.size());
		for(int i = 0; i < crossings.size(); ++i) {
			EdgeCrossing ec = crossings.get(i);
			if(!isQueuableDoorEdge(kb, ec.edge, prevDoorQueue)) continue;
			
			// Only crossings that share one time, within 1e-9, are grouped. The first queueable
			// door starts the group, and doors are added until an exit. The last one added
			// becomes the queue door.
			if(canQueueCrossings.isEmpty() || theUtil.eq(ec.t, canQueueCrossings.getLast().t, 1e-9)) {
				canQueueCrossings.add(ec);
			}
			else break;
			
			if(ec.edge.isExit()) break;
		}
		
		final TriPoint destLoc;
		final Vector3d destVel;
		
		if(!canQueueCrossings.isEmpty()) {
			final IGoal goal = getCurrentGoal();
			// The last queueable crossing is where the agent queues. Earlier ones are recorded as
			// doors passed through this tick.
			EdgeCrossing lastCross = canQueueCrossings.removeLast();
			
			//log movement up to last crossings (that pass tests)
			for(EdgeCrossing ec : canQueueCrossings) {
				info.crossedDoors.add(new Pair<ANode,ANode>(ec.edge.data.node, ec.enterLoc.tri.node));
			}
			info.queueDoor = lastCross.edge.data.node;
			//get loc on edge
			maxt = lastCross.t;
			
			//get new loc closer to queue location
			destLoc = adjustSFPEQueueLoc(lastCross, travel_dir);
			// A zero tangent at the queue edge would give zero velocity, so the raw travel
			// direction is used instead.
			destVel = lastCross.tangentVel.lengthSquared() == 0 ? travel_dir : lastCross.tangentVel;
		}
		else if(crossings.isEmpty()) {
			destLoc = new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, travel_dir, maxt));
			destVel = travel_dir;
		}
		else {
			EdgeCrossing lastCross = crossings.get(crossings.size()-1);
			destLoc = new TriPoint(lastCross.enterLoc.tri, lastCross.destPt);
			destVel = lastCross.tangentVel;
		}

		assert locValid(destLoc, info.queueDoor != null && info.queueDoor.doorQueue.isExitDoor());
		
		calcLoc(kb, destLoc, destVel, travel_dir.length() * maxt, deltaSimTime, info);
		
		//check the goal only when not queueing at a door
		if(info.queueDoor == null) {
			final IGoal currentGoal = getCurrentGoal();
			info.incrementGoal = currentGoal.isReached(kb, this, null, info.loc, info.loc.tri.node);
		}
		
		return info;
	}
	
	private TriPoint adjustSFPEQueueLoc(EdgeCrossing ec, Vector3d travel_dir) {
		if(ec.edge.t1 == null || ec.edge.t2 == null) {
			return ec.enterLoc;
		}
		
		// A triangle whose normal has no z part is vertical. Queue locations are placed on the
		// non-vertical side of the door edge.
		boolean t1IsVert = theUtil.eq0(ec.edge.t1.normal.z, 1e-9);
		boolean t2IsVert = theUtil.eq0(ec.edge.t2.normal.z, 1e-9);
		
		if(!t1IsVert && !t2IsVert) {
			//not as simple...need to figure out which tri the point actually is in
			Tri tri_set = ec.edge.triForPt(ec.enterLoc.p);
			
			return new TriPoint(tri_set, ec.enterLoc.p);
		}
		else if(t1IsVert && t2IsVert) {
			System.err.println("[0x22f9] Trying to queue at a door between two vertical triangles: " + d_occ.name);
			return ec.enterLoc;
		}
		
		Tri tri_set = !t1IsVert ? ec.edge.t1 : ec.edge.t2;
		
		WingedEdgeUse wedgeUse;
		if(ec.edge == tri_set.eu[0].wedge) {
			wedgeUse = tri_set.eu[0];
		}
		else if(ec.edge == tri_set.eu[1].wedge) {
			wedgeUse = tri_set.eu[1];
		}
		else {
			wedgeUse = tri_set.eu[2];
		}
		
		//project travel_dir onto tri_set
		Vector3d dir_vec = Util.projectAlongZ(new Vector3d(), tri_set.plane, travel_dir, false);
		double eps = 1e-9;
		
		// The step goes into tri_set. If travel points out of it, the step direction is flipped.
		if(!Mesh.travellingIntoTri(tri_set, wedgeUse, dir_vec, 1e-9)) {
			eps = -eps;
		}
		
		// This tries steps of 1e-9, 2e-9, 3e-9 and 4e-9 off the edge until a point lies strictly
		// inside tri_set. If none does, the edge point is used as is.
		for(double i = 1; i < 5; ++i) {
			Point3d pt = Util3D.linePoint(ec.enterLoc.p, dir_vec, eps * i);
			
			if(tri_set.containsExact(pt)) {
				return new TriPoint(tri_set, pt);
			}
		}
		
		System.err.println("[0x92384] Could not find a valid triangle location for occ: " + d_occ.name);
		return ec.enterLoc;
	}
	
	private boolean testMoveSFPE(KB kb, double maxt, List<EdgeCrossing> crossings, DoorQueue prevDoorQueue) {
		// No test is needed without a previous queue, or when the queue's two sides are the same
		// node.
		if(prevDoorQueue == null || prevDoorQueue.getR1() == prevDoorQueue.getR2()) return true;
		
		// A move is allowed when "the last queue move kept the agent in the same node" matches
		// "this move keeps it in prevNode". This stops an agent from crossing back over the door
		// it just queued at.
		return (d_occ.prevNode == d_occ.curNode) == stayingInNode(maxt, crossings, prevDoorQueue);
	}
	
	private boolean stayingInNode(double t, List<EdgeCrossing> crossings, DoorQueue prevDoorQueue) {
		assert prevDoorQueue != null;
		if(!crossings.isEmpty()) {
			EdgeCrossing cross = crossings.get(0);
			// Only the first crossing matters, and only when it is the previous queue's door and
			// is reached within time t. The node entered then decides whether the agent stays.
			if(cross.edge.isDoor() && cross.edge.data.node.doorQueue == prevDoorQueue && cross.t <= t) {
				return cross.enterLoc.tri.node == d_occ.prevNode;
			}
		}
		return d_occ.tri.node == d_occ.prevNode;
	}
	
	/**
	 * Perform steering-type and node behavior.
	 * 
	 * @param kb
	 * @param param
	 * @param deltaSimTime
	 * @param checkOccs
	 * @param travel_dir
	 * @param maxt
	 * @param crossings
	 * @param info
	 */
	private UpdatePacket calcTravelSteering(KB kb, Param param, double deltaSimTime, Collection<OccAgent> checkOccs,
			Vector3d travel_dir, double maxt, List<EdgeCrossing> crossings, UpdatePacket info) {
		
		final IGoal currentGoal = getCurrentGoal();
		
		if(travel_dir.dot(travel_dir) <= 1e-12) {
			info.vel = new Vector3d(0,0,0);
			info.incrementGoal = currentGoal.isReached(kb, this, null, getLoc(), getOcc().curNode);
			return info;
		}
		
		// Travel ended early (boundary, agent, or crossing), so the steer is redone next tick
		// instead of waiting for reacTime.
		if(maxt < deltaSimTime) info.updateSteerOnNext = true;

		EdgeCrossing targetExit = null;
		
		for(int i = 0; i < crossings.size(); ++i) {
			EdgeCrossing ec = crossings.get(i);
			if(isQueuableDoorEdge(kb, ec.edge, null)) {
				// An exit edge leaves the mesh, so its destination node is null and moveToNode
				// treats the agent as having exited.
				ANode node = ec.edge.isExit() ? null : ec.enterLoc.tri.node;
				info.crossedDoors.add(new Pair<ANode,ANode>(ec.edge.data.node, node));
				
				// The first door crossing that satisfies the goal stops travel at that door. Any
				// later crossings this tick are dropped.
				if(currentGoal.isReached(kb, this, ec.edge.data.node.doorQueue, ec.enterLoc, node)) {
					targetExit = ec;
					info.incrementGoal = true;
					break;
				}
			}
		}
		
		TriPoint nodePt;
		Vector3d destVel;
		if(targetExit != null) {
			destVel = targetExit.tangentVel;
			nodePt = targetExit.enterLoc;
			maxt = targetExit.t;
		}
		else {
			if(crossings.isEmpty()) {
				//no edge crossed
				nodePt = new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, travel_dir, maxt));
				destVel = travel_dir;	//keep going straight even if stopping soon
			} else {
				EdgeCrossing lastCross = crossings.get(crossings.size()-1);
				nodePt = new TriPoint(lastCross.enterLoc.tri, lastCross.destPt);
				destVel = lastCross.tangentVel;
			}
			info.incrementGoal = currentGoal.isReached(kb, this, null, nodePt, nodePt.tri.node);
		}

		assert locValid(nodePt, !info.crossedDoors.isEmpty() &&
				info.crossedDoors.get(info.crossedDoors.size()-1).v1.doorQueue.isExitDoor());

		calcLoc(kb, nodePt, destVel, travel_dir.length() * maxt, deltaSimTime, info);
		
		return info;
	}
	
	private void calcLoc(KB kb, TriPoint nodePt, Vector3d destVel, double destDist, double deltaSimTime, UpdatePacket info) {
		//make sure locModified is correct, based on plausible threshold
		double destDelta = destVel.length() * deltaSimTime;
		// Example: destVel 1.2 over a 0.1 tick gives a destDelta of 0.12 and a threshold of
		// min(0.0012, 1e-4) = 1e-4. Moves smaller than that, inside the same triangle, don't mark
		// the location as modified.
		double distThreshold = Math.min(destDelta * 0.01, 1e-4);
		info.locModified = d_occ.tri != nodePt.tri || !d_occ.loc.epsilonEquals(nodePt.p, distThreshold);
		
		info.loc = nodePt;
		
		if(destDelta == 0) {
			info.vel = new Vector3d(0,0,0);
		}
		else {
			info.vel = new Vector3d(destVel);
			// The direction stays that of destVel, scaled so the speed covers destDist over the
			// whole tick. Example: destDist 0.06 with destDelta 0.12 halves the speed.
			info.vel.scale(destDist / destDelta);
		}
	}
	
	private static boolean locValid(TriPoint loc, boolean flag) {
		// This always returns true, so the asserts that call it only log bad locations and never
		// fail. Locations at an exit door are not checked.
		if(flag || loc.tri.containsExact(loc.p)) {}
		else System.err.println("TriPoint invalid: " + loc);
		return true;
	}
	
	private static Vector3d getNewOrientation(KB kb, OccAgent occ, Vector3d cur_orient, Vector3d goal_orient, Vector3d destVel, double deltaSimTime) {
		Vector3d new_orient = new Vector3d(cur_orient);
		//if heading in different direction of the goal, rotate towards it
		if(goal_orient.lengthSquared() > 0) {
			goal_orient = new Vector3d(goal_orient);
			goal_orient.normalize();
			
			if(!new_orient.epsilonEquals(goal_orient, 1e-3)) {
				double maxv = occ.getMaxVel(kb);
				double stopDt = calcStopTime(maxv, occ.getMaxStopAccel(kb));
				double accelDt = calcSpeedupTime(0, maxv, occ.getMaxStartAccel(kb));
				//rotate at most PI rads over a full stop and speed-up
				double maxRotPerSec = Math.PI / (stopDt + accelDt);
				
				double angleDiff = Util3D.angle(cur_orient, goal_orient, GeomConstants.VEC3D_ZPOS);
				// The turn keeps its sign but is limited to the per-tick maximum. The Z axis is
				// the reference, so all turning happens in the horizontal plane.
				angleDiff = Math.signum(angleDiff) * Math.min(Math.abs(angleDiff), maxRotPerSec*deltaSimTime);
				
				Matrix3d rotMat = new Matrix3d();
				rotMat.rotZ(angleDiff);
				rotMat.transform(new_orient);
			}
		}
		return new_orient;
	}
	
	private boolean isQueuableDoorEdge(KB kb, WingedEdge edge, DoorQueue prevDoorQueue) {
		if(edge == null) return false;
		EdgeData data = edge.data;
		// Bit 1 of the edge type marks a door that can be queued at. Doors of the current node and
		// of the queue just left are excluded, so the agent does not queue twice at the same door.
		return data != null && (data.type & 1) > 0 && data.node != d_occ.curNode && data.node.doorQueue != prevDoorQueue;
	}
	
	/*
	UPDATE METHODS
	*/
	
	public void update(KB kb, Param param) {
		// The move is computed in preMove and applied here. Splitting it lets every agent compute
		// against the same previous state before any agent moves.
		if(d_nextLoc != null) {
			update(kb, param, d_nextLoc);
			d_nextLoc = null;
		}
	}
	
	/**
	 * Applies a precomputed update to this agent's state and the door queues.
	 * @param kb
	 * @param param
	 * @param packet
	 */
	private void update(KB kb, Param param, UpdatePacket packet) {
		// This is only called from update(KB, Param) while d_nextLoc is still set, which is why
		// the field is cleared after this returns.
		assert d_nextLoc != null;
		
		final double curSimTime = kb.getCurrentSimTime();
		
		//make valid location and vel
		d_occ.loc = packet.loc.p;
		d_occ.tri = packet.loc.tri;
		d_occ.vel = packet.vel;
		d_occ.orient = packet.orient;
		d_occ.priority = packet.steer.priority;
		
		if(packet.locModified) {
			modified(curSimTime);
		}
		// The steer timestamp only restarts when a new Steer object arrives. Reusing the cached
		// steer keeps the old time, so reacTime is measured from the moment the steer was
		// computed.
		if(d_lastSteer != packet.steer) {
			d_lastSteerTime = curSimTime;
		}
		// A packet flagged updateSteerOnNext clears the cached steer, so the next tick recomputes
		// it even if the reaction time has not passed. This is set when the move was cut short
		// before the full time step.
		d_lastSteer = packet.updateSteerOnNext ? null : packet.steer;
		d_seekCurve = packet.seekCurve;
		d_occHit = packet.occHit;
		
		final ANode prevNode = d_occ.prevNode;
		final DoorQueue prevDoorQueue = d_occ.doorQueue;
		
		// prevNode and doorQueue are cleared before the queue updates below. A queue entry made in
		// this update sets them again, so values from the last tick never leak into the next one.
		d_occ.prevNode = null;
		d_occ.doorQueue = null;
		
		// When the move was rejected, the agent goes back into the same door queue it was in.
		// Crossed doors and queueDoor are not applied in that case.
		if(packet.reenterQueue) {
			assert prevDoorQueue != null;
			prevDoorQueue.getNode().reEnter(this, curSimTime);
			prevDoorQueue.enter(kb, this);
		} else {
			//perform updates to queues
			for(Pair<ANode,ANode> pair : packet.crossedDoors) {
				pair.v1.enter(this, curSimTime);
				pair.v1.exit(this, curSimTime);
				moveToNode(pair.v1.doorQueue, pair.v2, curSimTime);
			}
			
			if(packet.queueDoor != null) {
				packet.queueDoor.enter(this, curSimTime);
				packet.queueDoor.doorQueue.enter(kb, this);
			}
		}
		
		// Goal advance comes after the node and queue updates, so the next goal's begin() sees the
		// agent already in its new node.
		if(packet.incrementGoal) {
			setToNextGoal(kb);
		}
		
		if(packet.callElevator != null) {
			packet.callElevator.call();
		}
	}
	
	/*
	PRIVATE CLASSES
	*/
	
	private static class UpdatePacket implements Serializable {
		static final long	serialVersionUID	= 1L;
		
		/** The new location of this agent */
		public TriPoint loc;
		/** Velocity should correspond to the entire sim time delta, or 0 if stopped */
		public Vector3d vel;
		/** The new orientation */
		public Vector3d orient;
		/** True if location was modified by enough to notify listeners */
		public boolean	locModified		= false;
		
		/** The current Steer data */
		public ISteeringBehavior.Steer steer;
		
		/** True if the last Steer calculated should be regenerated in next frame */
		public boolean	updateSteerOnNext		= false;
		
		/** The new seek curve */
		public IParametric3D	seekCurve			= null;
		
		/** Nearby occ that is obstructing this agent's target location */
		public OccAgent	occHit				= null;

		/** Holds info about crossed doors and their destination */
		public List<Pair<ANode,ANode>>	crossedDoors		= new ArrayList<Pair<ANode,ANode>>(2);
		/** The door this occ ended in */
		public ANode	queueDoor			= null;
		/** If true, put this occ back into the door queue it came from */
		public boolean	reenterQueue		= false;
		
		/** Flag for incrementing the goal stack */
		public boolean	incrementGoal		= false;
		
		/** The elevator to call, otherwise null */
		public ElevatorLevel callElevator = null;
		
		public UpdatePacket() {
		}
		
		public UpdatePacket(Occupant occ) {
			loc = new TriPoint(occ.tri, occ.loc);
			vel = occ.vel;
			orient = occ.orient;
		}
	}
	
	private static class EdgeCrossings {
		public EdgeCrossings(List<EdgeCrossing> crossings, double maxt, OccAgent occHit) {
			this.crossings = crossings;
			this.maxt = maxt;
			this.occHit = occHit;
		}
		public final List<EdgeCrossing> crossings;
		public final double maxt;
		public final OccAgent occHit;
	}
	
	private static class OccProgressNote implements IProgressNote {
		private final int d_goalix;
		private final IProgressNote d_goalProgress;
		
		public OccProgressNote(int goalix, IProgressNote goalProgress) {
			d_goalix = goalix;
			d_goalProgress = goalProgress;
		}
		
		public boolean isMakingProgress(KB kb, OccAgent occ, IProgressNote old) {
			// A note of an unknown type always counts as progress. A higher goal index is progress
			// and a lower one is not. Only at the same index does the goal's own note decide.
			if(!(old instanceof OccProgressNote)) return true;	//treat unknown notes as progress
			OccProgressNote other = (OccProgressNote) old;
			if(other.d_goalix < d_goalix) return true;
			if(other.d_goalix > d_goalix) return false;
			return d_goalProgress.isMakingProgress(kb, occ, other.d_goalProgress);
		}
	}
	
	private static final IObjectFilter<OccAgent> ACCEPT_ALL_FILTER = new IObjectFilter<OccAgent>() {
		public boolean shouldFilter(OccAgent obj) {
			return false;
		}
	};
	
	private static final IObjectFilter<OccAgent> ACCEPT_NONE_FILTER = new IObjectFilter<OccAgent>() {
		public boolean shouldFilter(OccAgent obj) {
			return true;
		}
	};
	
}
