package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.mv.ModelView;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.Sets;

/**
 * Picks elevators as goto destinations: a left-click on any of an elevator's rooms adds that
 * elevator to the set, a right-click commits.
 */
public class GotoElevatorsTool extends AGotoSetTool<ElevatorRoom> {

    public GotoElevatorsTool(ModelView modelView) {
	// Only elevator room faces can be picked.
	super(modelView, new DefaultFilter(ElevatorRoom.class, GeomType.FACE));
    }

    @Override
    protected void add(ElevatorRoom comp) {
	// The elevator is the group that holds the picked room.
	Object parent = MerlinApp.getApp().getData().hierarchy.getParent(comp);
	// The room may sit below other groups, so the walk goes up to the first Elevator ancestor.
	while (parent != null && !(parent instanceof Elevator))
	    parent = MerlinApp.getApp().getData().hierarchy.getParent(parent);
	// A room that no elevator holds adds nothing.
	if (parent == null)
	    return;
	// Because it is a set, picking a second room of the same elevator leaves the destinations
	// unchanged.
	Set<Elevator> elevators = Sets.appendHS(props().getElevators(), (Elevator) parent);
	props().setElevatorsDest(elevators);
    }

}
