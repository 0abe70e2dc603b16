package inferno.data2;

import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;

/**
 * A single elevator car cycling READY, MOVING_TO_PICKUP, PICKUP, MOVING_TO_DISCHARGE, DISCHARGING
 * and back to READY; pickup levels serve one shared discharge node, and only update() advances
 * time.
 */
public class Elevator implements Serializable {
	private static final long serialVersionUID = 3777956873954926895L;
	
	/** Elevator has no occupants; it is not active. */
	public static final int STATE_READY = 0;
	/** Elevator is moving to pickup location. */
	public static final int STATE_MOVING_TO_PICKUP = 1;
	/** Elevator is open for pickup at its level. */
	public static final int STATE_PICKUP = 2;
	/** Elevator is moving to the discharge location. */
	public static final int STATE_MOVING_TO_DISCHARGE = 3;
	/** Elevator is open for discharging at the discharge location. */
	public static final int STATE_DISCHARGING = 4;

	/**
	 * Levels with tFirstAvailable > 0 wait here until sim time reaches it; a level is in exactly
	 * one of the two maps, keyed by levelId, so a duplicate id replaces the earlier level.
	 */
	private final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
	private final Map<Integer, ElevatorLevel> d_inServiceLevels;
	private ElevatorLevel d_activeLevel;
	private final ANode d_dischargeNode;
	private double d_openTime;
	private double d_closeDelay;
	private Comparator<ElevatorLevel> d_prioritySorter;
	private double d_rFactor;
	private double d_maxDensity;

	private int d_state;
	private double d_tLastUpdate;
	
	/** Time remaining in the pickup phase. */
	private double d_tRemPickup;
	
	/** Time remaining in the discharge phase. */
	private double d_tRemDischarge;
	
	/** Minimum time remaining for the doors to stay open after they are opened for pickup. */
	private double d_tRemOpenWait;
	
	/** Vector from the pickup node to the current active discharge node. */
	private Vector3d d_currentDischargeVector;
	
	/** Positions of occupants in the elevator when it begins moving to the discharge level. */
	private Map<OccAgent, Point3d> d_currentDischargeStartMap;
	
	/**
	 * Set until the first update(), so nodes are configured once the levels have been added rather
	 * than at construction.
	 */
	private boolean d_needInit;
	
	public Elevator(ANode dischargeNode, double openTime, double closeDelay,
		double rFactor, double maxDensity) {
		this.d_dischargeNode = dischargeNode;

		this.d_openTime = openTime;
		this.d_closeDelay = closeDelay;
		this.d_rFactor = rFactor;
		this.d_maxDensity = maxDensity;
		
		d_prioritySorter = new PrioritySorter(Collections.<Integer>emptyList());

		d_outOfServiceLevels = new HashMap<Integer, ElevatorLevel>();
		d_inServiceLevels = new HashMap<Integer, ElevatorLevel>();
		
		d_activeLevel = null;
		d_state = STATE_READY;
		d_tLastUpdate = Double.NaN;
		
		d_currentDischargeVector = null;
		d_currentDischargeStartMap = null;
		
		// Node configuration is delayed until the first update.
		d_needInit = true;
	}
	
	public double getOpenTime() {
		return d_openTime;
	}
	
	public double getCloseDelay() {
		return d_closeDelay;
	}
	
	public double getSizeFactor() {
		return d_rFactor;
	}
	
	public double getMaxDensity() {
		return d_maxDensity;
	}
	
	/**
	 * Sets the list of floors to be assigned the highest priority when selecting the best
	 * pickup level for an occupant.
	 * @param priorityFloors The top priority floors
	 */
	public void setTopPriorityFloors(List<Integer> priorityFloors) {
		d_prioritySorter = new PrioritySorter(priorityFloors);
	}
	
	public List<Integer> getTopPriorityFloors() {
		// Cast holds because every assignment to d_prioritySorter creates a PrioritySorter.
		return Collections.unmodifiableList(((PrioritySorter)d_prioritySorter).d_priorityFloors);
	}
	
	public Comparator<ElevatorLevel> getFloorSorter() {
		return d_prioritySorter;
	}
	
	/**
	 * Runs once on the first update; levels added later are not configured here.
	 */
	private void init(KB kb) {
		configureElevatorNode(d_dischargeNode, null, d_rFactor, d_maxDensity);
		
		for(ElevatorLevel level : d_inServiceLevels.values()) {
			ITimeEstimate doorsClosed = getDefaultTimeEstimate(level);

			configureElevatorNode(level.pickupNode, doorsClosed, d_rFactor, d_maxDensity);
		}
		
		for(ElevatorLevel level : d_outOfServiceLevels.values()) {
			ITimeEstimate doorsClosed = getDefaultTimeEstimate(level);
			
			configureElevatorNode(level.pickupNode, doorsClosed, d_rFactor, d_maxDensity);
		}
	}
	
	/**
	 * Doors-closed estimate for an idle level: a full pickup cycle after tFirstAvailable, or after
	 * now if that time has already passed. For example, tFirstAvailable 30 with pickup 10, open 2
	 * and close 3 gives 45 when evaluated at t=0.
	 */
	private ITimeEstimate getDefaultTimeEstimate(ElevatorLevel level) {
		ITimeEstimate.Specific baseTime = new ITimeEstimate.Specific(level.tFirstAvailable);
		return new ITimeEstimate.FutureFixed(baseTime, level.getPickupTimeTot());
	}
	
	private void configureElevatorNode(ANode anode, ITimeEstimate doorsClosed, Double rFactor, double maxDensity) {
		anode.setDoorsClosed(doorsClosed);
		anode.setRadiusModifier(rFactor);
		// Capacity is at least one, so a tiny node area or zero density never yields an unusable
		// node.
		anode.setMaxOccupants(Math.max(1, KnownFuncs.maxPersons(anode.getArea(), maxDensity)));
	}
	
	public void addLevel(ElevatorLevel elevatorLevel) {
		// Zero or negative tFirstAvailable means the level is in service from the start.
		if(elevatorLevel.tFirstAvailable <= 0) {
			d_inServiceLevels.put(elevatorLevel.levelId, elevatorLevel);
		} else {
			d_outOfServiceLevels.put(elevatorLevel.levelId, elevatorLevel);
		}
	}
	
	public List<ElevatorLevel> getLevels() {
		List<ElevatorLevel> levels = new ArrayList<ElevatorLevel>
			(d_inServiceLevels.size() + d_outOfServiceLevels.size());
		for(ElevatorLevel level : d_inServiceLevels.values())
			levels.add(level);
		for(ElevatorLevel level : d_outOfServiceLevels.values())
			levels.add(level);
		
		return levels;
	}
	
	public ANode getDischargeNode() {
		return d_dischargeNode;
	}
	
	public ElevatorLevel getActiveLevel() {
		return d_activeLevel;
	}
	
	public int getState() {
		return d_state;
	}
	
	public Collection<ElevatorLevel> getInServiceLevels() {
		// Live view of the map; it changes as levels come into service.
		return d_inServiceLevels.values();
	}
	
	public Collection<ElevatorLevel> getOutServiceLevels() {
		return d_outOfServiceLevels.values();
	}
	
	/** Should be run every update timestep. */
	public void update(KB kb) {
		final double t = kb.getCurrentSimTime();
		
		// Init precedes the NaN check, so configuration uses the first update's sim time.
		if(d_needInit) {
			init(kb);
			d_needInit = false;
		}
		
		// First empty step adjusts for the initial update step time.
		if(Double.isNaN(d_tLastUpdate)) {
			d_tLastUpdate = t;
		}
		assert d_tLastUpdate <= t;

		// Levels become available before the state step, so a level reaching tFirstAvailable this
		// step is already in service.
		updateLevelsInService(kb);
		updateElevatorState(kb);
	}
	
	public boolean isLevelInService(int levelId) {
		return d_inServiceLevels.containsKey(levelId);
	}

	
	/**
	 * Only valid from READY; a call from any other state would overwrite the active level
	 * mid-cycle.
	 */
	public void beginPickup(KB kb, int levelId) {
		assert d_state == STATE_READY;
		assert isLevelInService(levelId);

		d_activeLevel = d_inServiceLevels.get(levelId);
		beginState(kb, STATE_MOVING_TO_PICKUP);
	}
	
	/** The pickup operation is free to change levels before doors are opened. */
	public void changePickupTo(KB kb, int levelId) {
		assert d_state == STATE_MOVING_TO_PICKUP;
		assert isLevelInService(levelId);
		
		// Change the pickup time so it starts off where it stopped.
		ElevatorLevel oldLevel = d_activeLevel;
		d_activeLevel = d_inServiceLevels.get(levelId);
		// The elapsed time carries over to the new level. For example, an old total of 15 with 5
		// remaining gives 10 elapsed; a new total of 20 then leaves 10 remaining. If the new total
		// is shorter than the elapsed time, the remaining time goes negative and the next update
		// opens the doors immediately.
		final double tElapsed = oldLevel.getPickupTimeTot() - d_tRemPickup;
		/* Keep currently elapsed time: changing floors preserves current progress. */
		final double tRemNew = d_activeLevel.getPickupTimeTot() - tElapsed;
		setTimesForBeginPickup(kb, tRemNew);
		
		if(oldLevel != null && oldLevel != d_activeLevel)
			oldLevel.pickupNode.setDoorsClosed(getDefaultTimeEstimate(oldLevel));
	}
	
	/**
	 * @return Fraction of the pickup phase that has elapsed, from 0 to 1.
	 */
	public double getPickupProgress() {
		assert d_state == STATE_MOVING_TO_PICKUP;
		// Divides by the total pickup time, so a level whose pickup, open and close times are all
		// zero yields NaN.
		return (d_activeLevel.getPickupTimeTot() - d_tRemPickup) / d_activeLevel.getPickupTimeTot();
	}
	
	public boolean isOpeningForPickup() {
		// True once the remaining time drops into the final openTime of the pickup cycle, when the
		// doors are opening.
		return d_state == STATE_MOVING_TO_PICKUP && d_tRemPickup < d_activeLevel.openTime;
	}
	
	/**
	 * The discharge node closes after the remaining pickup time, the car's open time and the whole
	 * discharge cycle. For example, now 100 with 8 remaining, open 5 and a discharge total of 12
	 * gives 125.
	 */
	private void setTimesForBeginPickup(KB kb, double tRemPickup) {
		final double tDischarge = kb.getCurrentSimTime() + tRemPickup + d_openTime +
			d_activeLevel.getDischargeTimeTot();
		d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischarge));
		
		final double tPickup = kb.getCurrentSimTime() + tRemPickup;
		d_activeLevel.pickupNode.setDoorsClosed(new ITimeEstimate.Specific(tPickup));
		
		d_tRemPickup = tRemPickup;
	}

	
	private void beginState(KB kb, int state) {
		d_state = state;
		
		switch(d_state) {
			case STATE_READY:
				// Doors have just closed (or have yet to be opened).
				d_dischargeNode.setDoorsClosed(new ITimeEstimate.FutureFixed(null, 1));
				d_activeLevel = null;
				break;
				
			case STATE_MOVING_TO_PICKUP:
				setTimesForBeginPickup(kb, d_activeLevel.getPickupTimeTot());
				break;
				
			case STATE_PICKUP: {
				// Elevator has opened on the pickup level.
				final double tDischarge = kb.getCurrentSimTime() + d_openTime +
					d_activeLevel.getDischargeTimeTot();
				d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischarge));

				// Null marks the pickup doors as open now.
				d_activeLevel.pickupNode.setDoorsClosed(null);
				
				d_tRemOpenWait = d_openTime;

				updateElevatorPos(getElevatorOffset(kb));
				break;
			}
			
			case STATE_MOVING_TO_DISCHARGE: {
				final double tDischarge = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot();
				d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischarge));
				
				final double tPickup = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot() + d_openTime;
				
				ITimeEstimate.Specific start = new ITimeEstimate.Specific(tPickup);
				ITimeEstimate.FutureFixed teFixed =
						new ITimeEstimate.FutureFixed(start, d_activeLevel.getPickupTimeTot());
				
				d_activeLevel.pickupNode.setDoorsClosed(teFixed);
				
				d_tRemDischarge = d_activeLevel.getDischargeTimeTot();
				
				// Starting positions are recorded before the ride, so occupants are later placed
				// relative to them and not moved incrementally.
				d_currentDischargeStartMap = new HashMap<OccAgent, Point3d>();
				// The node's usage set is copied before iterating over it.
				for(OccAgent agent : new HashSet<OccAgent>(d_activeLevel.pickupNode.getCurrentUsage())) {
					d_currentDischargeStartMap.put(agent, new Point3d(agent.getPos()));
				}
				
				// Pickup to discharge, the reverse of the vector used in getElevatorOffset.
				d_currentDischargeVector = getTeleportVector(d_activeLevel.pickupNode, d_dischargeNode);
				
				break;
			}

			case STATE_DISCHARGING: {
				d_dischargeNode.setDoorsClosed(null);
				// Occupants are placed at the discharge level before they are handed to the
				// discharge node.
				Vector3d elevatorOffset = getElevatorOffset(kb);
				updateElevatorPos(elevatorOffset);
				updateOccupantLoc(elevatorOffset);
				performDischarge(kb);
				break;
			}
				
			default:
				break;
		}
	}
	
	private void updateLevelsInService(KB kb) {
		final double t = kb.getCurrentSimTime();
		
		Map<Integer, ElevatorLevel> levelsToMove = Collections.emptyMap();
		
		for(ElevatorLevel level : d_outOfServiceLevels.values()) {
			if(level.tFirstAvailable <= t) {
				if(levelsToMove.isEmpty())
					levelsToMove = new HashMap<Integer, ElevatorLevel>();
				
				levelsToMove.put(level.levelId, level);
			}
		}
		
		if(!levelsToMove.isEmpty()) {
			d_outOfServiceLevels.keySet().removeAll(levelsToMove.keySet());
			d_inServiceLevels.putAll(levelsToMove);
		}
	}
	
	private void updateElevatorState(KB kb) {
		final double t = kb.getCurrentSimTime();
		
		double dt;
		// Reached only if update() was bypassed; dt would then be the whole elapsed sim time.
		if(Double.isNaN(d_tLastUpdate)) {
			dt = t;
		} else {
			dt = t - d_tLastUpdate;
		}
		d_tLastUpdate = t;
		
		switch(d_state) {
			case STATE_READY:
				break;
				
			case STATE_MOVING_TO_PICKUP:
				// Decrement time until elevator is ready for pickup.
				d_tRemPickup -= dt;

				if(d_tRemPickup <= 0) {
					beginState(kb, STATE_PICKUP);
				} else {
					// Animate the elevator toward the pickup level.
					updateElevatorPos(getElevatorOffset(kb));
				}
				
				break;

			case STATE_PICKUP: {
				d_tRemOpenWait -= dt;
				
				// Time since last pickup.
				final double tLast = kb.getCurrentSimTime() - d_activeLevel.pickupNode.getTimeLastPersonEntered();
				// Doors remain open until minimum open time or pickup delay closes out.
				if(d_tRemOpenWait <= 0 && d_closeDelay <= tLast) {
					beginState(kb, STATE_MOVING_TO_DISCHARGE);
				}
				
				break;
			}
				
			case STATE_MOVING_TO_DISCHARGE: {
				// Decrement time until elevator should be finished discharging.
				d_tRemDischarge -= dt;
				
				if(d_tRemDischarge <= 0) {
					beginState(kb, STATE_DISCHARGING);
				} else {
					Vector3d vOffset = getElevatorOffset(kb);
					updateElevatorPos(vOffset);
					updateOccupantLoc(vOffset);
				}
				
				break;
			}
				
			case STATE_DISCHARGING:
				// Elevator doors must still be open; as soon as elevator is emptied, close
				// it up and return it to the ready position.
				if(d_dischargeNode.getCurrentUsage().isEmpty()) {
					beginState(kb, STATE_READY);
				}
				break;

			default:
				break;
		}
	}
	
	/** @return The offset vector to the elevator anode. */
	private Vector3d getElevatorOffset(KB kb) {
		// At the pickup level, it should be offset by the full vector.
		// At the discharge level, it should be offset by 0.
		Vector3d vTele = getTeleportVector(d_dischargeNode, d_activeLevel.pickupNode);
		
		double scale = 0;
		
		switch(d_state) {
			case STATE_MOVING_TO_PICKUP: {
				// Total pickup time elapsed.
				final double tElapsed = d_activeLevel.getPickupTimeTot() - Math.max(0,d_tRemPickup);
				
				// The travel window runs from closeTime to closeTime plus the travel time; the
				// trailing openTime falls into the final else branch and keeps the scale at 1.
				if(tElapsed > d_activeLevel.closeTime &&
						tElapsed < d_activeLevel.getPickupTime()+d_activeLevel.closeTime) {
					// Elevator should be en route to the pickup level.
					scale = (tElapsed - d_activeLevel.closeTime) / d_activeLevel.getPickupTime();
				} else if(tElapsed >= d_activeLevel.getPickupTime()+d_activeLevel.closeTime) {
					// Elevator should be at the pickup level now.
					scale = 1;
				}
				break;
			}
			
			case STATE_PICKUP:
				// Elevator is at the pickup level.
				scale = 1;
				break;

			case STATE_MOVING_TO_DISCHARGE: {
				final double tElapsed = d_activeLevel.getDischargeTimeTot() - Math.max(0, d_tRemDischarge);
				
				// The discharge leg mirrors the pickup leg, with the scale falling from 1 to 0;
				// once travel is complete, scale stays at its initial 0.
				if(tElapsed > d_activeLevel.closeTime &&
						tElapsed < d_activeLevel.getDischargeTime()+d_activeLevel.closeTime) {
					// Elevator should be en route to the discharge level.
					scale = 1 - (tElapsed - d_activeLevel.closeTime) / d_activeLevel.getDischargeTime();
				} else if (tElapsed <= d_activeLevel.closeTime) {
					// Doors are still closing at the pickup level.
					scale = 1;
				}
				break;
			}

			case STATE_DISCHARGING:
				// Elevator is at the discharge level.
				scale = 0;
				break;
				
			default:
				break;
		}
		
		if(vTele != null)
			return Util3D.scale(vTele, scale);
		else
			return d_dischargeNode.getAnimOffset();
	}
	
	private void updateElevatorPos(Vector3d vOffset) {
		d_dischargeNode.setAnimationXform(vOffset, d_dischargeNode.getAnimRot());
	}
	
	/** Moves riding occupants along with the elevator, offset from their positions at the start
	 * of the ride; the vector is the primary animation vector for the elevator. */
	private void updateOccupantLoc(Vector3d vOffset) {
		// Because the offset is measured from the discharge node, adding the pickup-to-discharge
		// vector gives 0 at pickup and the full travel at discharge.
		Vector3d vOcc = Util3D.add(d_currentDischargeVector, vOffset);
		for(OccAgent agent : d_currentDischargeStartMap.keySet()) {
			agent.getOcc().loc.set(d_currentDischargeStartMap.get(agent));
			agent.getOcc().loc.add(vOcc);
			assert(agent.getOcc().tri != null);
		}
	}
	
	/** Moves occupants from pickup node to disembark node for actual discharge. */
	private void performDischarge(KB kb) {
		ANode aPickup = this.getActiveLevel().pickupNode;
		ANode aDischarge = this.getDischargeNode();
		
		for(OccAgent agent : new HashSet<>(aPickup.getCurrentUsage())) {
			Occupant occ = agent.getOcc();
			
			// Reset the occupant's navmesh triangle.
		    occ.tri = kb.getNavMesh().getTri(occ.loc);
			
			// Move directly to new location.
			agent.moveToNode(null, aDischarge, kb.getCurrentSimTime());
			
			// Fast-forward goal completion.
			if(agent.getCurrentGoal().isReached(kb, agent, null, agent.getLoc(), aDischarge)) {
				agent.setToNextGoal(kb);
			}
		}
	}
	
	private Vector3d getTeleportVector(ANode from, ANode to) {
		AABox fromBounds = from.getGeometryBounds();
		AABox toBounds = to.getGeometryBounds();
		// The translation is from the min corner of one bounding box to the other's, so the nodes
		// are assumed to have matching geometry.
		Vector3d result = new Vector3d(toBounds.getMin());
		result.sub(fromBounds.getMin());
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Elevator[");
		builder.append(String.format("discharge=%s", d_dischargeNode.name));
		builder.append(", ");
		builder.append(String.format("openTime=%.1f", d_openTime));
		builder.append(", ");
		builder.append("activeLevel=" + d_activeLevel);
		builder.append(", ");
		builder.append("d_state=");
		switch(d_state) {
			case STATE_READY:
				builder.append("READY");
				break;
			case STATE_MOVING_TO_PICKUP:
				builder.append("MOVING TO PICKUP -> ");
				builder.append(d_activeLevel);
				break;
			case STATE_PICKUP:
				builder.append("PICKUP");
				break;
			case STATE_MOVING_TO_DISCHARGE:
				builder.append("MOVING TO DISCHARGE");
				break;
			case STATE_DISCHARGING:
				builder.append("DISCHARGING");
				break;
			default:
				builder.append("???|");
				break;
		}
		builder.append(", ");
		builder.append("d_offset=" + d_dischargeNode.getAnimOffset());
		builder.append("]");
		return builder.toString();
	}
	
	private static class PrioritySorter implements Comparator<ElevatorLevel>, Serializable {
		private static final long serialVersionUID = 8286020726476684997L;

		private List<Integer> d_priorityFloors;
		
		public PrioritySorter(List<Integer> priorityFloors) {
			d_priorityFloors = priorityFloors;
		}
		
		@Override
		public int compare(ElevatorLevel a, ElevatorLevel b) {
			// Priority order is top level floors in the order given, higher floors first.
			final int aPriority = d_priorityFloors.indexOf(a.levelId);
			final int bPriority = d_priorityFloors.indexOf(b.levelId);
			
			if(aPriority != -1 && bPriority != -1) {
				return aPriority - bPriority;
			} else if(aPriority != -1 && bPriority == -1) {
				return -1;
			} else if(aPriority == -1 & bPriority != -1) {
				return 1;
			} else {
				return -Double.compare(a.pickupNode.getGeometryBounds().getMinZ(),
					b.pickupNode.getGeometryBounds().getMinZ());
			}
		}
	}
}
