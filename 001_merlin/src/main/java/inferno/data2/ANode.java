package inferno.data2;

import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.util.IdentityHashSet;

/**
 * Represents a bounded area that can contain occupants and be entered and left by them (such as rooms and courtyards)
 */
public class ANode implements Serializable {

	static final long serialVersionUID = 1L;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// attributes
	
	/** The node ID */
	public final String name;
	
	/** Stair information for nodes that are stairs, null if not a stair */
	public StairData stairData = null;
	
	/** Time at which first person entered this node */
	private double d_tForFirstPersonEntering;
	
	/** Time at which the last person entered this node */
	private double d_tForLastPersonEntering;
	
	/** Time at which the last person exited this node */
	private double d_tForLastPersonExiting;
	
	/** The 2D area of the node */
	private double d_area;
	
	/** The number of occupants in this node */
	private int d_numOccupants;
	
	/** The highest number of occupants in this node at any time throughout the simulation */
	private int d_peakOccupants;
	
	/** The maximum number of occupants allowed in this node */
	private int d_maxOccupants;
	
	/** Number of people who exited through this node when it is an exit door */
	private int d_numExitedVia;
	
	/** Number of people who passed through this node since it was last cleared */
	private int d_passedThrough;
	
	/** ts = "Timestep" */
	private int d_tsEntered;
	
	/** Number of occupants heading into this node */
	private int d_enteringCount;
	
	/** Estimate on the time this node will open.  If set, node is closed. */
	private ITimeEstimate d_closedFor;
	
	/** optional door-specific data, null if the object is not a door */
	public transient DoorQueue doorQueue = null;
	
	/** The Vertices, Edges, and Faces that make up the node */
	private transient List<Tri> d_mesh;
	
	/** List of other nodes adjacent to this node */
	private transient List<ANode> d_adjNodes;
	
	/** List of edges that are doors */
	private transient List<WingedEdge> d_doorEdges;
	
	/** The set of all occupants that have left this node */
	private transient Set<Occupant> d_totalUsage;
	
	/** The set of agents currently in this node */
	private transient Set<OccAgent> d_currentUsage;
	
	/** Cache of the density field for this node*/
	private transient IDensityField d_densityField;
	
	/** Axis-aligned box corresponding to the geometry bounding box of this node.
	 * transient, created lazily */
	private transient AABox d_geometryBounds;
	
	private int d_animationId;
	private Vector3d d_animOffset;
	private Quat4d d_animRot;

	/** Non null if the node is an elevator. */
	private ElevatorLevel d_elevatorLevel;

	/** The factor by which occupant radii are modified in this node. */
	private Double d_occRadMod;

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// construction, serialization
	
	public ANode(String name) {
		this.name = name;
		
		// MAX_VALUE means nobody has entered yet. enter() keeps the minimum, and the getters
		// report 0 while the sentinel remains.
		d_tForFirstPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonEntering = Double.MAX_VALUE;
		// Starts at 0 because exit() only ever raises this value.
		d_tForLastPersonExiting = 0;
		// NaN until setArea is called.
		d_area = Double.NaN;
		
		d_numOccupants = 0;
		d_maxOccupants = 0;
		d_numExitedVia = 0;
		d_passedThrough = 0;
		d_tsEntered = 0;
		d_enteringCount = 0;
		d_closedFor = null;
		
		d_mesh = new Vector<>();
		d_adjNodes = new ArrayList<>();
		d_doorEdges = new ArrayList<>();
		
		d_totalUsage = new IdentityHashSet<>();
		d_currentUsage = new IdentityHashSet<>();
		
		// Kept when updateDensityField returns early or the build fails, so the getter never
		// returns null.
		d_densityField = EmptyDensityField.INSTANCE;
		
		d_animationId = -1;
		d_animOffset = new Vector3d(0,0,0);
		d_animRot = new Quat4d();
		
		d_occRadMod = null;
	}
	
	/**
	 * The transient fields are written here. The order must match readSelfRefData exactly, or the
	 * casts there fail or swap the fields.
	 */
	public void writeSelfRefData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(doorQueue);
		oos.writeObject(d_mesh);
		oos.writeObject(d_adjNodes);
		oos.writeObject(d_doorEdges);
		oos.writeObject(d_totalUsage);
		oos.writeObject(d_densityField);
		oos.writeObject(d_currentUsage);
	}
	
	@SuppressWarnings("unchecked")
	public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		doorQueue = (DoorQueue) ois.readObject();
		d_mesh = (List<Tri>) ois.readObject();
		d_adjNodes = (List<ANode>) ois.readObject();
		d_doorEdges = (List<WingedEdge>) ois.readObject();
		d_totalUsage = (Set<Occupant>) ois.readObject();
		d_densityField = (IDensityField) ois.readObject();
		d_currentUsage = (Set<OccAgent>) ois.readObject();
	}

	public void setRadiusModifier(Double occRadMod) {
		d_occRadMod = occRadMod;
	}
	
	public void setElevatorLevel(ElevatorLevel level) {
		d_elevatorLevel = level;
	}

	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// methods
    
	public synchronized AABox getGeometryBounds() {
		// Built from the mesh on the first call and reused afterwards.
		if(d_geometryBounds==null) {
			AABox geomBox = new AABox();
			for(Tri t : d_mesh) {
				for(Vertex v : t.v) {
					geomBox.add(v.p);
				}
			}
			d_geometryBounds = geomBox;
		}
		return d_geometryBounds;
	}

	/**
	 * To indicate the node is closed after/between some estimated time 
	 */
	public void setClosed(ITimeEstimate tClosed) {
		d_closedFor = tClosed;
	}
	
	/**
	 * @return true if an estimate for reopening has been set
	 */
	public boolean isClosed() {
		return d_closedFor != null;
	}
	
	/**
	 * Only valid while isClosed() is true; otherwise d_closedFor is null and this throws
	 * NullPointerException.
	 */
	public double getNextOpenTimeEst(KB kb) {
		return d_closedFor.getTime(kb);
	}

	// Closes every door of this node
	public void setDoorsClosed(ITimeEstimate tClosed) {
		// Marks the node attached to each door edge, not this node itself.
		for(WingedEdge e : getDoorEdges()) {
			ANode d = e.data.node;
			d.setClosed(tClosed);
		}
	}

	/**
	 * Build a distance field that encodes occupant density in a Voronoi diagram.
	 * @param kb The knowledge base holding the active agents and the current simulation time
	 */
	public void updateDensityField(KB kb) {
		// Door nodes keep whatever density field they already have.
		if(isDoor()) {
			return;
		}
		
		// Works on a copy so the cached bounds stay as computed.
		AABox geomBounds = new AABox(getGeometryBounds());
		
		if(geomBounds.isValid()) {
			// A box that is flat in plan is skipped and the previous field is kept.
			if(geomBounds.getWidth() != 0 && geomBounds.getDepth()  != 0) {
				// For example, a 10 by 20 box becomes 11 by 22.
				geomBounds = geomBounds.scale(1.1); // Extra space around the node's bounds
				
				VorDensityField.Builder builder = new VorDensityField.Builder(geomBounds);
				
				// Add the agents inside the node to the builder
				for(OccAgent agent : kb.getActiveAgents()) {
					// Identity check: only agents whose current node is this one are counted, each
					// with weight 1.
					if(agent.getOcc().curNode == this) {
						Point3d loc = agent.getOcc().loc; // z-coordinate is dropped (not used in density calculation)
						Point2d loc2d = new Point2d(loc.x, loc.y);
						builder.add(loc2d, 1);
					}
				}
				// Compute the field
				VorDensityField vorDensityField = builder.build();
				// On failure the previous field stays in use.
				if(vorDensityField!=null) {
					d_densityField = vorDensityField;
				} else {
					System.err.printf("Could not build density field for node %s at time %g%n", name, kb.getCurrentSimTime());
				}
			}
		}
	}
	
	/**
	 * Get the density field for this node (cached, so updateDensityField(..) should have been called first)
	 */
	public IDensityField getDensityField() {
		return d_densityField;
	}
	
	public void createStairData(double rise, double length) {
		stairData = new StairData(length, rise);
	}
    
	public void createDoorQueue(Param param, ANode aNode, ANode bNode, double doorWidth) {
		this.doorQueue = new DoorQueue(param, this, aNode, bNode, doorWidth);
		// Adjacency is recorded in both directions. A null side is skipped.
		if(aNode!=null) { aNode.addAdjacentNode(this); this.addAdjacentNode(aNode); }
		if(bNode!=null) { bNode.addAdjacentNode(this); this.addAdjacentNode(bNode); }
	}
	
	private void addAdjacentNode(ANode n) {
		// Self links and duplicates are ignored. contains is a linear scan.
		if(n==null || n==this) {
			return;
		}
		if(d_adjNodes.contains(n)) {
			return;
		}
		d_adjNodes.add(n);
	}
	
	public Collection<ANode> getAdjacentNodes() {
		// A read-only view that still reflects later additions.
		return Collections.unmodifiableCollection(d_adjNodes);
	}
	
	public boolean isAdjacent(ANode otherNode) {
		return d_adjNodes.contains(otherNode);
	}
	
	public void addDoorEdge(WingedEdge e) {
		if(e==null)
			return;
		if(d_doorEdges.contains(e))
			return;
		d_doorEdges.add(e);
	}
	
	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}
	
	public void setAnimationId(int id) {
		d_animationId = id;
	}
	
	public int getAnimationId() {
		return d_animationId;
	}
	
	public void setAnimationXform(Vector3d offset, Quat4d rot) {
		d_animOffset = offset;
		d_animRot = rot;
	}
	
	public Vector3d getAnimOffset() {
		return d_animOffset;
	}
	
	public Quat4d getAnimRot() {
		return d_animRot;
	}
	
	/**
	 * The result is T * R, so a point is rotated first and then translated.
	 */
	public Matrix4d getAnimXform() {
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		mat.setTranslation(d_animOffset);
		Matrix4d r = new Matrix4d();
		r.setIdentity();
		r.setRotation(d_animRot);
		mat.mul(r);
		return mat;
	}
	
	/**
	 * @return the 2D area of the node
	 */
	public double getArea() {
		return d_area;
	}
	
	/**
	 * Update the area and max occ values of this node.  The max occ is based on density and is at least 1.
	 * @param area
	 * @param density
	 */
	public void setArea(double area, double density) {
		d_area = area;
		d_maxOccupants = KnownFuncs.maxPersons(d_area, density);
		// Never below 1, even for zero area or zero density.
		d_maxOccupants = Math.max(1, d_maxOccupants);
	}
	
	/**
	 * Set the max occupancy of this node to a value.  Only use when something other than area and density should determine max occupancy.
	 * @param maxOccupants
	 */
	public void setMaxOccupants(int maxOccupants) {
		// Only checked when assertions are enabled. Zero is accepted here, unlike in setArea.
		assert(0 <= maxOccupants);
		d_maxOccupants = maxOccupants;
	}
	
	/**
	 * Should be run at the end of every timestep.  It updates the node's occupancy tally for that timestep
	 * and resets for the next one.
	 */
	public void updateOccupantCounts() {
		// d_tsEntered is net entries minus exits in this timestep and can be negative.
		// getNumOccupants lags until this runs, and the peak is only sampled here.
		d_numOccupants += d_tsEntered;
		d_tsEntered = 0;
		d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);
		d_enteringCount = 0;
	}
	
	public void willEnter(Occupant occ) {
		++d_enteringCount;
	}
	
	public void willExit(Occupant occ) {
		// Cancels a prior willEnter on the same counter.
		--d_enteringCount;
	}
	
	/**
	 * Checks the occupancy of this room by totalling the number of occupants already in the room
	 * and the number heading for the room (d_enteringCount) and then comparing that number to the
	 * the node's max occupancy value
	 * @return true if at least one more occupant fits
	 */
	public boolean hasRoomForOneMore() {
		// For example, with max 10, 7 inside and 2 heading in, 10 - 9 = 1 > 0, so true. With 3
		// heading in the result is 0, so false.
		int numEffectiveOccupants = getNumOccupants() + d_enteringCount;
		return (getMaxOccupants() - numEffectiveOccupants > 0);
	}
	
	/**
	 * @return number of occupants in this node
	 */
	public int getNumOccupants() {
		return d_numOccupants;
	}
	
	/**
	 * @return max occupancy of this node
	 */
	public int getMaxOccupants() {
		return d_maxOccupants;
	}
	
	/**
	 * @return the highest number of occupants in this node at any point during the simulation 
	 */
	public int getPeakNumberOfOccupants() {
		return d_peakOccupants;
	}
	
	public Set<Occupant> getTotalUsageSet() {
		return d_totalUsage;
	}
	
	/**
	 * @return total number of people who travelled through this node
	 */
	public int getTotalUsage() {
		return d_totalUsage.size();
	}

	/**
	 * @return Time the first person entered this node
	 */
	public double getTimeFirstPersonEntered() {
		return d_tForFirstPersonEntering == Double.MAX_VALUE ? 0 : d_tForFirstPersonEntering;
	}
	
	/**
	 * @return Time the last person entered this node
	 */
	public double getTimeLastPersonEntered() {
		return d_tForLastPersonEntering == Double.MAX_VALUE ? 0 : d_tForLastPersonEntering;
	}
	
	public double getTimeLastPersonExited() {
		return d_tForLastPersonExiting;
	}

	public synchronized void reEnter(OccAgent agent, double t) {
		// Undoes the count from the earlier exit so the agent is not counted twice: exit +1, then
		// reEnter -1.
		--d_passedThrough;
		enter(agent, t);
	}
	
	public synchronized void enter(OccAgent agent, double t) {
		++d_tsEntered;
		d_currentUsage.add(agent);
		if (t < d_tForFirstPersonEntering)
			d_tForFirstPersonEntering = t;
		// Overwritten unconditionally, so calls are assumed to arrive in time order. The
		// first-entry time uses the minimum instead.
		d_tForLastPersonEntering = t;
		
		if (d_occRadMod != null) {
			// Scaled on entry. exit() restores actualRadius rather than dividing, so repeated
			// entries do not compound.
			agent.getOcc().radius *= d_occRadMod;
		}
	}

	public int getAndClearPassedThrough() {
		int passedThrough = d_passedThrough;
		d_passedThrough = 0;
		return passedThrough;
	}
	
	public int getExitedVia() {
		return d_numExitedVia;
	}

	public synchronized void incrementExitCount() {
		++d_numExitedVia;
	}
	
	public synchronized void exit(OccAgent agent, double t) {
		// Exits net against entries within the same timestep tally.
		--d_tsEntered;
		++d_passedThrough;
		
		// Stores the Occupant, not the agent. Being a set, it counts a repeat visitor once.
		d_totalUsage.add(agent.getOcc());
		d_currentUsage.remove(agent);
		if (t > d_tForLastPersonExiting)
			d_tForLastPersonExiting = t;
		
		if (d_occRadMod != null) {
			agent.getOcc().radius = agent.getOcc().actualRadius;
		}
		
		// Only counted for door nodes whose queue is an exit door.
		if (doorQueue != null && doorQueue.isExitDoor()) {
			incrementExitCount();
		}
	}
	
	public void addMeshElem(Tri n) {
		// The duplicate check runs only with assertions enabled.
		assert(!d_mesh.contains(n));
		d_mesh.add(n);
	}
	
	public List<Tri> getMesh() {
		return Collections.unmodifiableList(d_mesh);
	}
	
	@Override
	public String toString() {
		return name;
	}

	/**
	 * @return true if this node has a DoorQueue
	 */
	public boolean isDoor() {
		// Door status depends solely on doorQueue, which is transient and restored through
		// readSelfRefData.
		return doorQueue != null;
	}

	public Set<OccAgent> getCurrentUsage() {
		return d_currentUsage;
	}
}
