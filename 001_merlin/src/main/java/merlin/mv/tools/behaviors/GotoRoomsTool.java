/*
 * Lets the user pick egress rooms, but not elevator rooms, as goto destinations. Each left-click
 * adds the picked room to the builder's room set.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.Sets;

public class GotoRoomsTool extends AGotoSetTool<EgressRoom> {

    public GotoRoomsTool(ModelView modelView) {
	super(modelView, new DefaultFilter(EgressRoom.class, GeomType.FACE) {

	    @Override
	    public boolean acceptPickObjType(Class type) {
		// isAssignableFrom also rejects any subclass of ElevatorRoom, not just ElevatorRoom
		// itself.
		return super.acceptPickObjType(type) && !ElevatorRoom.class.isAssignableFrom(type);
	    }
	});
    }

    @Override
    protected void add(EgressRoom comp) {
	// The current rooms plus the pick form the new destination set, so picking a room twice still
	// leaves it in the set only once.
	Set<EgressRoom> rooms = Sets.appendHS(props().getRooms(), comp);
	props().setRoomsDest(rooms);
    }
    
}
