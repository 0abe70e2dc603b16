package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LocalPathEstimate;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point3d;

import melvotra.util.Pair;

/**
 * Estimate class
 * 
 * Class to keep track of door to door distances
 * Class to help with service position in doors
 * 
 * used by other classes (e.g. in agent) to avoid recomputing tricky/expensive stuff
 */

public class Estimate  implements Serializable {
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	private double d_radiusMin;
	private Map<ANode, Map<WingedEdge, OccQueue>> d_queuePositions;
	
	public Estimate(KB kb)
	{
		d_kb = kb;
		
		memo_doorToDoorDistance = new HashMap<DoorToDoorKey, DoorToDoorValue>();
		memo_doorToDoorDistanceSameRoom = new HashMap<DoorToDoorKey, DoorToDoorValue>();
		
		d_distanceFieldMap = new HashMap<Pair<ANode, WingedEdge>, IValueField>();
	}
	
	public void init()
	{
		// Smallest radius among all occupants. With no occupants it stays Double.MAX_VALUE.
		d_radiusMin = Double.MAX_VALUE;
		for (Occupant occ : d_kb.getOccs())
			d_radiusMin = Math.min(d_radiusMin, occ.radius);
		
		updateQueuePositions();
	}
	
	public void updateQueuePositions()
	{
		// Rebuilt from scratch on each call; rooms with nobody heading for a door or exit get no
		// entry, so getQueue returns null for them.
		d_queuePositions = new IdentityHashMap<ANode, Map<WingedEdge, OccQueue>>();
		
		for (ANode node: d_kb.getNodes()) {

			Map<WingedEdge, OccQueue> map = new IdentityHashMap<WingedEdge, OccQueue>();
			
			for (OccAgent occ: node.getCurrentUsage()) {

				OccAgent const_occ = occ;
				Path path = const_occ.getPath();
				
				if (path == null) continue;
				
				IPathSeek goal = path.getGoal();
				if (goal == null) continue;
				
				WingedEdge queueEdge = null;
				if (goal instanceof DoorSeek) {
					
					queueEdge = ((DoorSeek)goal).door;
					
				} else  if (goal instanceof ExitSeek) {
					
					queueEdge = ((ExitSeek)goal).edge;
					
				} else continue;
				
				if (queueEdge == null) continue;
				
				OccQueue q = map.get(queueEdge);
				if (q == null) {
					
					q = new OccQueue();
					map.put(queueEdge, q);
				}
				
				// Occupants are queued by their local path length to the edge, then sorted once in
				// finish().
				q.add(occ, (double)LocalPathEstimate.getLocalPathLength(path));
			}
			
			// put them in order
			Comparator<OccDist> cmp = EdgeDistanceComparator.INSTANCE;
			for (OccQueue q: map.values()) q.finish();
			
			if (!map.isEmpty())
				d_queuePositions.put(node, map);
		}
	}
	
	public int getQueuePosition(ANode node, WingedEdge edge, OccAgent occ, double travelDist)
	{
		// get the node
		OccQueue q = getQueue(node, edge);
		if (q == null) return -1;

		// ask for how we add up
		Comparator<OccDist> cmp = EdgeDistanceComparator.INSTANCE;
		// A negative result from binarySearch is -(insertionPoint) - 1.
		int i = q.find(new OccDist(occ, travelDist));
		if (i >= 0) return i;
	
		int pos = q.indexOf(occ);
		// Not in the queue: returns the negative binarySearch code unchanged.
		if (pos < 0) return i;
		
		// occupant already queued ahead of the insertion point
		if (pos < -i - 1)
			i += 1;
		return i;
	}
	
	public OccQueue getQueue(ANode node, WingedEdge edge)
	{
		// get the node
		Map<WingedEdge, OccQueue> map = d_queuePositions.get(node);
		if (map == null) return null;
		
		// get the door/exit
		return map.get(edge);
	}
	
	private Map<Pair<ANode,WingedEdge>,IValueField> d_distanceFieldMap;
	
	/**
	 * Get a distance field for the room and door to compensate for estimates
	 * Note the field may have not be initalized so use with caution
	 * @param kb
	 * @param node
	 * @param edge
	 * @return an empty distance field for this door
	 */
	public IValueField getDistanceField(KB kb, ANode node, WingedEdge edge)
	{
		Pair<ANode, WingedEdge> key = new Pair<ANode, WingedEdge>(node, edge);
		// Creates each field once per (room, door) pair under the map lock. The read after the
		// block is outside the lock.
		synchronized (d_distanceFieldMap) {
			if (!d_distanceFieldMap.containsKey(key)) {

				d_distanceFieldMap.put(key, new NaiveDistanceField(edge));
			}
		}
		return d_distanceFieldMap.get(key);
	}
	
	public static class OccDist implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final OccAgent occ;
		public final double dist;
		
		public OccDist(OccAgent occ, double dist)
		{
			this.occ = occ;
			this.dist = dist;
		}
	}
	
	public static class OccQueue implements Serializable {
		private static final long serialVersionUID = 2347127239847234234L;
		
		private final List<OccDist> d_occs = new ArrayList<OccDist>();
		private Map<OccAgent, Integer> d_positions = new IdentityHashMap<OccAgent, Integer>();
		
		public int find(OccDist key)
		{
			return Collections.binarySearch(d_occs, key, EdgeDistanceComparator.INSTANCE);
		}
		
		protected void add(OccAgent occ, double dist)
		{
			d_occs.add(new OccDist(occ, dist));
		}

		/**
		 * Must run after the last add and before find or indexOf. Both rely on the sorted order
		 * and the position map built here.
		 */
		protected void finish()
		{
			Collections.sort(d_occs, EdgeDistanceComparator.INSTANCE);
			d_positions = new IdentityHashMap<OccAgent, Integer>(d_occs.size());
			int p = 0;
			for (OccDist od: d_occs)
				d_positions.put(od.occ, p++);
		}
		
		public int indexOf(OccAgent occ)
		{
			Integer x = d_positions.get(occ);
			return x == null ? -1 : x;
		}
		
		public OccDist get(int position)
		{
			return d_occs.get(position);
		}
		
		public int size()
		{
			return d_occs.size();
		}
	}
	
	/**
	 * Comparator helper class for sorting queueing occupants
	 */
	private static class EdgeDistanceComparator implements Comparator<OccDist> {
	
		public static final EdgeDistanceComparator INSTANCE = new EdgeDistanceComparator();
		public int compare(OccDist x, OccDist y) {
			int c = Double.compare(x.dist, y.dist);
			if (c == 0)
				return x.occ.getOcc().id - y.occ.getOcc().id;
			return c;
		}
	}
	
	//
	// estimates to help avoid back-tracking in multi-room steers (e.g. multi-room departing)
	// 
	
	/**
	 * Estimate of what doors are on the A* path from door-to-room or door-to-door
	 * @param start the door to start from
	 * @param goal the goal door, room or point
	 * @param dest the room of origin
	 * @return the doors on the shortest path, empty set if no estimate is stored
	 */
	public Collection<WingedEdge> getDoorsUsedInDoorToGoalEstimate(WingedEdge start, Object goal, ANode dest) {
	
		DoorToDoorKey key = new DoorToDoorKey(start, goal, dest);
		
		DoorToDoorValue val;
		synchronized (memo_doorToDoorDistance) {			 
			val = memo_doorToDoorDistance.get(key);
		}
		
		if (val != null) {
			synchronized (val) {
				// Polls every millisecond until another thread fills the value. If interrupted, it
				// keeps waiting.
				while (!val.isInitialized()) {
					try {
						val.wait(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (val != null) return val.usedDoors;
		else return Collections.emptySet();
	}
	
	
	/**
	 * Target distance heuristic
	 * Estimate from start door to the nearest door of a room, caching the visited doors
	 * @param mesh the navigation mesh
	 * @param start the door to start from
	 * @param dest the target room
	 * @param currentNode the room of origin
	 * @return 0 if currentNode is dest or start is a door of dest, otherwise the distance to the
	 *  nearest door of dest, POSITIVE_INFINITY if none is reachable
	 */
	public double doorToRoomDistance(Mesh mesh, WingedEdge start, ANode dest, ANode currentNode)
	{	
		Collection<WingedEdge> minDoorList = Collections.emptySet();
		double doorToRoomDist = Double.POSITIVE_INFINITY;
		// Find door-door distance for all doors in room
		WingedEdge minEdge = null;
		
		// Each door of dest is tried, and the closest one is kept along with the doors on its
		// path.
		if (currentNode != dest) {		
			// Check if start is one of the doors of the destination
			boolean inEdge = false;
			for (WingedEdge v: dest.getDoorEdges()) {
				if (v == start) {
					inEdge = true;
					break;
				}
			}
			
			if (!inEdge) {
	
				for (WingedEdge door: dest.getDoorEdges()) {
					DoorToDoorValue doorVal = new DoorToDoorValue();
					double returnDist = doorToDoorDistance(start, door, currentNode, doorVal);
					if (returnDist < doorToRoomDist) {
						doorToRoomDist = returnDist;
						minEdge = door;
						minDoorList = doorVal.usedDoors;
					}
				}
			} else {
				doorToRoomDist = 0.0;
				minEdge = start;
				minDoorList = Arrays.asList(start);
			}
		} else {
			// Return there and then
			doorToRoomDist = 0.0;
			minEdge = start;	
		}
		
		if (doorToRoomDist != Double.POSITIVE_INFINITY) {
			// Inject value into the memoization table
			DoorToDoorKey fromDoorRoomKey = new DoorToDoorKey(start, minEdge, currentNode);
			DoorToDoorKey doorToRoomKey = new DoorToDoorKey(start, dest, currentNode);
			synchronized (memo_doorToDoorDistance) {
				// The first result stored for (start, dest, currentNode) is kept. For minEdge !=
				// start, the entry stored for the door-to-door key is shared as is, not copied.
				if (!memo_doorToDoorDistance.containsKey(doorToRoomKey)) {
								
					DoorToDoorValue dtdVal;
					if (minEdge == start) {
											
						TriEdge seek = getFirstEdgeInRoom(minEdge, dest);
						dtdVal = new DoorToDoorValue(start, minEdge, 0.0, seek, seek, minDoorList);
					} else 
						dtdVal = memo_doorToDoorDistance.get(fromDoorRoomKey);
					
					memo_doorToDoorDistance.put(doorToRoomKey, dtdVal);
				}
			}
		}
		
		return doorToRoomDist; 
	}

	/**
	 * Estimate from start door to a point via the doors of the point's room, caching the visited doors
	 * @param start
	 * @param targetEdge the target point
	 * @return the shortest distance to the point, POSITIVE_INFINITY if unreachable
	 */
	public double doorToPointDistance(Mesh mesh, WingedEdge start, TriPoint targetEdge, ANode currentNode)
	{		
		
		ANode dest = targetEdge.tri.node;

		double doorToPointDist = Double.POSITIVE_INFINITY;
		// Find door-door distance for all doors in room
		WingedEdge minEdge = null;
		Collection<WingedEdge> minDoorList = Collections.emptySet();
		for (WingedEdge door: targetEdge.tri.node.getDoorEdges()) {
			// Skips leaving by the same door into the room it came from, so the point must be
			// reached through another door.
			if (door == start && currentNode == dest) continue;
			
			DoorToDoorValue doorVal = new DoorToDoorValue();
			// Adds a straight line from the door midpoint to the point, so the total is an
			// estimate and not a measured path length.
			double returnDist = doorToDoorDistance(start, door,  currentNode, doorVal) + door.base.midpoint().distance(targetEdge.p);
			if (returnDist < doorToPointDist) {
				minEdge = door;
				doorToPointDist = returnDist;
				minDoorList = doorVal.usedDoors;
			}
		}
		
		if (doorToPointDist != Double.POSITIVE_INFINITY) {
			// Inject value into the memoization table
			DoorToDoorKey doorToDoorKey = new DoorToDoorKey(start, minEdge, currentNode);
			DoorToDoorKey doorToPointKey = new DoorToDoorKey(start, targetEdge, currentNode);
			synchronized (memo_doorToDoorDistance) {
				if (!memo_doorToDoorDistance.containsKey(doorToPointKey)) {
								
					DoorToDoorValue dtdVal;
					if (minEdge == start) {
											
						TriEdge seek = getFirstEdgeInRoom(minEdge, dest);
						dtdVal = new DoorToDoorValue(start, minEdge, 0.0, seek, seek, minDoorList);
					} else 
						dtdVal = memo_doorToDoorDistance.get(doorToDoorKey);
					
					memo_doorToDoorDistance.put(doorToPointKey, dtdVal);
				}
			}
		}
		
		return doorToPointDist;
	}
	
	/**
	 * Get the TriEdge that adjacent (openly) to currentNode
	 * @param currentNode the current node to find adjacent edge in
	 * @param start the edge in question
	 * @return the tri-edge of the tri in currentNode
	 */
	private static TriEdge getFirstEdgeInRoom(WingedEdge start, ANode currentNode)
	{
		// Uses the side tri whose room is currentNode; if t1 is missing or in another room, t2 is
		// used even if it is also outside currentNode.
		Tri t = start.t1 == null || start.t1.node != currentNode ? start.t2 : start.t1;
		
		WingedEdge outEdge = null;
		for (WingedEdgeUse wEdgeUse: t.eu) {
			if (wEdgeUse.wedge != start) {
				// Prefers a non-boundary edge of the tri other than start; falls back to a
				// boundary edge only if no other exists.
				if (outEdge == null || !wEdgeUse.wedge.isBoundary())
					outEdge = wEdgeUse.wedge;					
			}
		}
		assert outEdge != null;
		
		return new TriEdge(t, outEdge);
	}
	
	// cache of door to door results within a single room
	private Map<DoorToDoorKey, DoorToDoorValue> memo_doorToDoorDistanceSameRoom;
	
	private static class DoorToDoorKey implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public DoorToDoorKey(WingedEdge doorStart, Object doorGoal, ANode roomOrigin)
		{
			this.doorStart = doorStart;
			this.doorGoal = doorGoal;
			this.roomOrigin = roomOrigin;
		}
		
		public final WingedEdge doorStart;
		public final Object doorGoal;
		public final ANode roomOrigin;
		
		public int hashCode()
		{
			return 1118783 + 
					System.identityHashCode(doorStart) + 
					System.identityHashCode(doorGoal) + 
					System.identityHashCode(roomOrigin);
		}
		
		public boolean equals(Object o)
		{
			if (o == this) return true;
			if (!(o instanceof DoorToDoorKey)) return false;
			
			DoorToDoorKey k = (DoorToDoorKey)o;
			
			// Matches exact (start, goal, origin) triples, and also a swapped pair with either
			// origin: (a, b, r1) equals (b, a, r2). hashCode sums identity hashes, so swapped keys
			// hash alike and both lookups land on one entry.
			return (roomOrigin == k.roomOrigin &&
					doorGoal == k.doorGoal &&
					doorStart == k.doorStart) ||
						(doorGoal == k.doorStart && doorStart == k.doorGoal);
		}
	}
	
	/*
	 * Thread safe DoorToDoorValue
	 * Can be modified once
	 * set to immutable values passed to ctors
	 * NaN distance indicated threadsafe unitialized state
	 * Any threads waiting on value to be set wait on monitor lock (this)
	 */
	private static class DoorToDoorValue implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		// start and end door edges
		public WingedEdge door1;
		public WingedEdge door2;

		// distance of the shortest path between door1 door2
		public double dist;
		
		// first edge on the path when leaving door1
		private TriEdge firstEdge1;
		
		// first edge on the path when leaving door2
		private TriEdge firstEdge2;
		
		// all doors and exits on the shortest path
		public Collection<WingedEdge> usedDoors;
		
		public DoorToDoorValue(WingedEdge door1, WingedEdge door2, double dist,
				TriEdge firstEdge1, TriEdge firstEdge2, Collection<WingedEdge> usedDoors)
		{
			this.door1 = door1;
			this.door2 = door2;
			this.dist = dist;
			this.firstEdge1 = firstEdge1;
			this.firstEdge2 = firstEdge2;
			this.usedDoors = usedDoors;
		}
		
		public DoorToDoorValue(DoorToDoorValue other)
		{
			this(other.door1, other.door2, other.dist,
					other.firstEdge1, other.firstEdge2, other.usedDoors);
		}
		
		public DoorToDoorValue()
		{
			this(null, null, Double.NaN, null, null, null);
		}
		
		public boolean areDoorsConnected()
		{
			return !Double.isInfinite(dist);
		}
		
		public TriEdge getFirstEdge(WingedEdge door)
		{
			return door == door1 ? firstEdge1 : firstEdge2;
		}
		
		// copies all fields from other
		public void set(DoorToDoorValue other)
		{
			this.door1 = other.door1;
			this.door2 = other.door2;
			this.dist = other.dist;
			this.firstEdge1 = other.firstEdge1;
			this.firstEdge2 = other.firstEdge2;
			this.usedDoors = other.usedDoors;
		}
		
		public boolean isInitialized()
		{
			return !Double.isNaN(dist);
		}
		
		/**
		 * For testing mainly, checking key is performed elsewhere
		 */
		public boolean isValid()
		{
			boolean v = isInitialized();
			if (!v) return false;
			// Unconnected or zero-length results need no first edges. Otherwise each first edge
			// must be a different edge of a tri on that door.
			return !areDoorsConnected() || dist == 0.0 ||
				(isValidFirstEdge(door1, firstEdge1) &&
				isValidFirstEdge(door2, firstEdge2));
		}
		
		
		private static boolean isValidFirstEdge(WingedEdge door, TriEdge firstEdge)
		{
			if ((door == firstEdge.edge) ||
				(!triContainsEdge(door.t1, firstEdge.edge) &&
				!triContainsEdge(door.t2, firstEdge.edge)))
				return false;
			return true;
		}
		
		private static boolean triContainsEdge(Tri tri, WingedEdge wedge)
		{
			if (tri == null) return false;
			for (int i=0; i < 3; i++)
				if (tri.eu[i].wedge == wedge) return true;
			return false;
		}
	}
	
	private static class CameFrom {
		public final WingedEdge door;
		public final TriEdge firstEdge;
		public final TriEdge lastEdge;

		
		public CameFrom(WingedEdge door, TriEdge firstEdge, TriEdge lastEdge)
		{
			this.door = door;
			this.firstEdge = firstEdge;
			this.lastEdge = lastEdge;
		}

	}


	private DoorToDoorValue doorToDoorDistanceSameRoom(final WingedEdge start, final WingedEdge dest, final ANode currentNode)
	{
		DoorToDoorKey key = new DoorToDoorKey(start, dest, currentNode);
		
		DoorToDoorValue value;
		
		synchronized (memo_doorToDoorDistanceSameRoom) {
			value = memo_doorToDoorDistanceSameRoom.get(key);
			if (value == null) {
				value = new DoorToDoorValue();
				memo_doorToDoorDistanceSameRoom.put(key, value);
			}
		}
		
		synchronized (value) {
			if (!value.isInitialized()) {
				value.set(doorToDoorDistanceSameRoomImpl(start, dest, currentNode));
			}
		}
		
		return value;
	}
	
	private DoorToDoorValue doorToDoorDistanceSameRoomImpl(WingedEdge start, WingedEdge dest, ANode currentNode)
	{
		// Same door: zero distance and no first edges. isValid accepts this through its dist ==
		// 0.0 branch.
		if (start == dest) {
			return new DoorToDoorValue(start, dest, 0.0, null, null, Arrays.asList(start));
		}
			
		Mesh nmesh = d_kb.getNavMesh();
		Point3d start3d = start.base.midpoint();
		// The result is unused.
		dest.base.midpoint();

		PathGen.EdgeGoal goal = new PathGen.EdgeGoal(dest);
		
		Tri startTri = start.t1 != null ? start.t1 : start.t2;
		// Searches with the smallest occupant radius set by init(), so the cached path fits every
		// occupant. Before init() this radius is 0.0.
		PathGen.MTSearchNode aStarTree = PathGen.getPathAStar(nmesh, startTri, start3d, goal, d_radiusMin, d_radiusMin, Double.MAX_VALUE, currentNode);
		
		if (aStarTree == null) {
			return new DoorToDoorValue(start, dest, Double.POSITIVE_INFINITY, null, null, Arrays.asList(start));
		}
		
		ArrayList<TriEdge> pathEdgePoints = PathGen.getPathEdgePoints(aStarTree);
		List<TriPoint> path = PathGen.stringPullSlidingEndPoints(nmesh, pathEdgePoints, d_radiusMin, Double.MAX_VALUE);
		if (path == null) {
			return new DoorToDoorValue(start, dest, Double.POSITIVE_INFINITY, null, null, Arrays.asList(start));
		}
		
		assert pathEdgePoints.get(0).edge == start : "first edge is not start";
		assert pathEdgePoints.get(pathEdgePoints.size() - 1).edge == dest : "last edge is not dest";
		
		Set<WingedEdge> usedDoors = new HashSet<WingedEdge>();
		
		for (TriEdge edge: pathEdgePoints) {

			if (!edge.edge.isDoor() && !edge.edge.isExit()) continue;

			usedDoors.add(edge.edge);
		}
		
		// the first edges from each end, paired with the tri they share with the door
		TriEdge firstEdge = pathEdgePoints.get(0);
		TriEdge secondEdge = pathEdgePoints.get(1);
		int L = pathEdgePoints.size();
		TriEdge lastEdge = pathEdgePoints.get(L-1);
		// Assumes at least two path edges; start != dest with start first and dest last ensures
		// that.
		TriEdge beforeLastEdge = pathEdgePoints.get(L-2);
		
		Tri firstTri = Mesh.getSharedTri(firstEdge.edge, secondEdge.edge);
		Tri endTri = Mesh.getSharedTri(lastEdge.edge, beforeLastEdge.edge);
		firstEdge = new TriEdge(firstTri, secondEdge.edge);
		lastEdge = new TriEdge(endTri, beforeLastEdge.edge);
		
		DoorToDoorValue dtdVal = new DoorToDoorValue(start, dest, PathGen.getPathLength(path), firstEdge, lastEdge, usedDoors);
		
		return dtdVal;
	}
	
	/**
	 * Get the first edge on the cached path leaving goal
	 * @param currentNode
	 * @param goal
	 * @param start
	 * @return
	 */
	public TriEdge getFirstEdgeOnPath(ANode currentNode, WingedEdge goal, Object start)
	{			
		
		DoorToDoorKey doorToDoorKey = new DoorToDoorKey(goal, start, currentNode);
		DoorToDoorValue dtdVal;

		synchronized (memo_doorToDoorDistance) {
			dtdVal = memo_doorToDoorDistance.get(doorToDoorKey);
		}
		// Assumes a value was stored for this key already. With no entry, dtdVal is null and the
		// next line throws.
		assert dtdVal.isInitialized();

		return dtdVal.getFirstEdge(goal);
	}
	
	// memoization table for the distance between two doors, most generalized against order such that
	// both doors are found in the table so long as one is there
	private Map<DoorToDoorKey, DoorToDoorValue> memo_doorToDoorDistance;
	
	/**
	 * Get the door-to-door distance of the shortest path between start and dest
	 * @param start
	 * @param dest
	 * @param currentNode
	 * @param copyTo receives a copy of the result if not null
	 * @return
	 */
	public double doorToDoorDistance(WingedEdge start, WingedEdge dest, ANode currentNode, DoorToDoorValue copyTo)
	{	
		Engine.TIME_ACCUM.begin("DTD");
		DoorToDoorKey doorToDoorKey = new DoorToDoorKey(start, dest, currentNode);
		DoorToDoorValue dtdVal;
		
		// Only the map lookup and a NaN placeholder insert are done under the table lock, so no A*
		// search ever runs while the whole table is held.
		synchronized (memo_doorToDoorDistance) {
			dtdVal = memo_doorToDoorDistance.get(doorToDoorKey);
			if (dtdVal == null) {
				dtdVal = new DoorToDoorValue();
				memo_doorToDoorDistance.put(doorToDoorKey, dtdVal);
			}
		}
		
		// Lock per value so threads asking for other door pairs don't wait. A second thread for
		// the same key blocks here until the first has filled the value, then reads the finished
		// result.
		synchronized (dtdVal) {
		
			if (!dtdVal.isInitialized()) {	
				
				// Searches with no room restriction first. Only if that path leaves start back
				// into currentNode is it redone with rooms never revisited.
				DoorToDoorValue result = doorToDoorDistanceSameRoom(start, dest, null);
				assert result.isValid();
				
				// the path leads back into the current room, so search without revisiting rooms
				TriEdge fE = result.getFirstEdge(start);
				if (fE != null && fE.tri.node == currentNode) {
					result = doorToDoorDistanceNeverRevistAnyRoom(start, dest, currentNode);
					assert result.isValid();
				}
				
				dtdVal.set(result);
			}
			if (copyTo != null) copyTo.set(dtdVal);			
			Engine.TIME_ACCUM.end("DTD");
			
			return dtdVal.dist;			
		}
	}
	
	private DoorToDoorValue doorToDoorDistanceNeverRevistAnyRoom(final WingedEdge start, final WingedEdge dest, final ANode currentNode) {
		// A* over the doors, never entering a room twice along a path
		final Map<WingedEdge, Double> gScore = new HashMap<WingedEdge, Double>();
		final Map<WingedEdge, Double> hScore = new HashMap<WingedEdge, Double>();
		// The open set orders by fScore, ties broken by first insertion order, so doors with equal
		// fScore stay distinct. fScore must be updated only between the remove/add pair below,
		// never while a door sits in the set.
		final Map<WingedEdge, Double> fScore = new HashMap<WingedEdge, Double>();
		final Map<WingedEdge, Integer> order = new HashMap<WingedEdge, Integer>();
		Comparator<WingedEdge> openComparator = new Comparator<WingedEdge>() {
			
			@Override
			public int compare(WingedEdge a, WingedEdge b)
			{
				int c = Double.compare(fScore.get(a), fScore.get(b));
				if (c != 0) return c;
				return order.get(a).compareTo(order.get(b));
			}
		};
		TreeSet<WingedEdge> openSet = new TreeSet<WingedEdge>(openComparator);
		
		Set<WingedEdge> closedSet = new HashSet<WingedEdge>();
		
		Map<WingedEdge, CameFrom> cameFrom = new HashMap<WingedEdge, CameFrom>();
		
		// For each door, the rooms already passed on the path reaching it. getAdjDoors excludes
		// these, so a path never enters a room twice.
		Map<WingedEdge, Deque<ANode>> nodes = new HashMap<WingedEdge, Deque<ANode>>();
		
		// initialize start
		nodes.put(start, new ArrayDeque<ANode>());
		nodes.get(start).add(currentNode);
		gScore.put(start, 0.0);
		hScore.put(start, midPointDistanceHeuristic(start, dest));
		fScore.put(start, hScore.get(start));
		order.put(start, order.size());
		openSet.add(start);
		while (!openSet.isEmpty()) {
			
			WingedEdge current = openSet.pollFirst();
			if (current == dest) {
				
				// GOAL
				// collect the doors along the path
				Set<WingedEdge> usedDoors = new HashSet<WingedEdge>();
				usedDoors.add(start); usedDoors.add(dest);
				
				CameFrom from = cameFrom.get(current);
				TriEdge lastEdge = from.lastEdge;				
				// Walks cameFrom back to start. The loop ends with from holding the step that left
				// start, whose firstEdge is the first edge out of start.
				for (; from.door != start; from = cameFrom.get(from.door)) {
					if (from.door.isDoor() || from.door.isExit())
						usedDoors.add(from.door);
				}		
				
				double dist = gScore.get(current);
				TriEdge firstEdge = from.firstEdge;
				return new DoorToDoorValue(start, dest, dist, firstEdge, lastEdge, usedDoors);
			}
			closedSet.add(current);
			
			// get neighbors without going back to a room already on the path
			Deque<ANode> notList = new ArrayDeque<ANode>(nodes.get(current));

			Pair<List<WingedEdge>, ANode> pair = getAdjDoors(current, notList);
			List<WingedEdge> adjDoors = pair.v1;
			ANode link = pair.v2;
			for (WingedEdge neighbor: adjDoors) {
				
				if (closedSet.contains(neighbor)) 
					continue;
				
				DoorToDoorValue dtdVal = doorToDoorDistanceSameRoom(current, neighbor, link);
				// Ignore unconnected doors
				if (!dtdVal.areDoorsConnected()) continue;
				
				double tentativeGScore = gScore.get(current) + dtdVal.dist;
				boolean isBetterScore = false;	
				if (!gScore.containsKey(neighbor))
					isBetterScore = true;
				else if (tentativeGScore < gScore.get(neighbor))
					isBetterScore = true;
				
				if (isBetterScore) {
					if (fScore.containsKey(neighbor))
						openSet.remove(neighbor);
					else
						order.put(neighbor, order.size());
					cameFrom.put(neighbor, new CameFrom(current, dtdVal.getFirstEdge(current), dtdVal.getFirstEdge(neighbor)));
					gScore.put(neighbor, tentativeGScore);
					hScore.put(neighbor, midPointDistanceHeuristic(neighbor, dest));
					fScore.put(neighbor, gScore.get(neighbor) + hScore.get(neighbor));

					// manage openSet
					openSet.add(neighbor);
				
					Deque<ANode> list = new ArrayDeque<ANode>(notList);
					list.addLast(link);
					nodes.put(neighbor, list);
				}
			}
		}

		// Open set exhausted without reaching dest: infinite distance marks the doors as
		// unconnected.
		return new DoorToDoorValue(start, dest, Double.POSITIVE_INFINITY, null, null, Arrays.asList(start));
	}
	
	private static void printPath(WingedEdge dest, Map<WingedEdge, Pair<WingedEdge, TriEdge>> cameFrom,
				Map<WingedEdge, Deque<ANode>> nodes)
	{
		if (cameFrom.get(dest) != null) {
			
			printPath(cameFrom.get(dest).v1, cameFrom, nodes);
			System.out.print("->");
		}
		
		System.out.print(nodes.get(dest).getLast());
		System.out.print("->");
		System.out.print(dest.data.node.name);
	}
	
	/**
	 * Picks the side of current that is not yet on the path. If both sides qualify, t2's room
	 * wins. If neither does, returns an empty list and a null room.
	 */
	private static Pair<List<WingedEdge>, ANode> getAdjDoors(WingedEdge current, Deque<ANode> notList) {
		ANode link = null;
		List<WingedEdge> adjDoors = new ArrayList<WingedEdge>();
		if (current.t1 != null && !notList.contains(current.t1.node))
			link = current.t1.node;
		if (current.t2 != null && !notList.contains(current.t2.node))
			link = current.t2.node;				

		if (link != null) {
			adjDoors.addAll(link.getDoorEdges());
			adjDoors.remove(current);
		} else {
			return new Pair<List<WingedEdge>, ANode>(Collections.<WingedEdge>emptyList(), null);
		}
		return new Pair<List<WingedEdge>, ANode>(adjDoors, link);
	}
	
	/**
	 * use midpoints for heuristic
	 */
	private static double midPointDistanceHeuristic(WingedEdge current, WingedEdge dest)
	{	
		return current.base.midpoint().distance(dest.base.midpoint());
	}
}
