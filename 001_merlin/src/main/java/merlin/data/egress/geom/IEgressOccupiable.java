/*
 * Defines egress components agents can occupy: area, occupancy, walkability at a point, whether
 * agents may be placed there, occupants, waypoints, model and geometry, plus three string keys for
 * properties and events.
 */
package merlin.data.egress.geom;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;

import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;

public interface IEgressOccupiable extends IEgressComp {
	/**
	 * Each key is created once by its static method and held in the field, so matching it by
	 * reference works.
	 */
	public static final Object AREA=begin$AREA();
	static Object begin$AREA() {return "IEgressOccupiable.AREA";}
	
	public static final Object OCC_COUNT=begin$OCC_COUNT();
	static Object begin$OCC_COUNT() {return "IEgressOccupiable.OCC_COUNT";}
	
	public static final Object OCCUPANCY_CHANGED=begin$OCCUPANCY_CHANGED();
	static Object begin$OCCUPANCY_CHANGED() {return "IEgressOccupiable.OCCUPANCY_CHANGED";}
	
	public UnitDouble getArea();
	
	public Occupancy getOccupancy();
	
	boolean isWalkable(Point3d pt);
	
	boolean getOccupantsAllowed();// true if should allow agents to be created here/move into here
	
	Set<EgressAgent> getOccupants();
	
	Set<GotoWaypoint> getWaypoints();
	
	public Model getModel();
	
	public IGeom getGeom();
}
