/*
 * Holds one elevator level's fixed timings and pickup node, plus a hall-call flag that call and
 * clearCall toggle; each total time adds the door open and close times to a travel time.
 */
package inferno.data2;

import java.io.Serializable;

public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = -2153617070083430794L;

	public final int levelId;
	public final ANode pickupNode;
	public final double openTime;
	public final double closeTime;
	private final double pickupTime;
	private final double dischargeTime;
	/**
	 * Elevator.addLevel puts a level in service when this is zero or less; otherwise the level
	 * joins service once sim time reaches it.
	 */
	public final double tFirstAvailable;

	private boolean d_hallCallActive;
	
	/**
	 * pickupNode must be non-null, because the constructor registers this level with it.
	 */
	public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime,
		double pickupTime, double dischargeTime, double tFirstAvailable) {
		this.levelId = levelId;
		this.openTime = openTime;
		this.closeTime = closeTime;
		this.pickupNode = pickupNode;
		this.pickupTime = pickupTime;
		this.dischargeTime = dischargeTime;
		this.tFirstAvailable = tFirstAvailable;
		
		// Have the pickup ANode reference this level.
		pickupNode.setElevatorLevel(this);
	}
	
	public boolean isHallCallActive() {
		return d_hallCallActive;
	}
	
	public void call() {
		d_hallCallActive = true;
	}
	
	public void clearCall() {
		d_hallCallActive = false;
	}
	
	public double getDischargeTime() {
		return dischargeTime;
	}
	
	/**
	 * Example: dischargeTime 10, openTime 2 and closeTime 3 give 15.
	 */
	public double getDischargeTimeTot() {
		return dischargeTime + openTime + closeTime;
	}
	
	public double getPickupTime() {
		return pickupTime;
	}
	
	public double getPickupTimeTot() {
		return pickupTime + openTime + closeTime;
	}
	
	@Override
	public String toString() {
		return String.format("ElevatorLevel[id=%d]", levelId);
	}
}
