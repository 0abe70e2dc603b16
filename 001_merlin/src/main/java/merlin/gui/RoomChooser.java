/*
 * Specializes SetChooser for egress rooms, passing the model data, localized captions, data.floors
 * as the source and a filter whose shouldFilter returns true for ElevatorRoom instances; setRooms
 * and getRooms delegate to setObjs and getObjs.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;

import melvotra.util.IObjectFilter;

/**
 * @see SetChooser
 */
@SuppressWarnings("serial")
public class RoomChooser extends SetChooser<EgressRoom> {

	public RoomChooser(MerlinData data) {
		super(data, Intl.__("Rooms"), Intl.__("none"), data.floors, EgressRoom.class, new IObjectFilter<EgressRoom>() {
			@Override
			public boolean shouldFilter(EgressRoom obj) {
				return obj instanceof ElevatorRoom;
			}
				
		});
	}
	
	public void setRooms(Set<EgressRoom> rooms) {
		setObjs(rooms);
	}
	
	public Set<EgressRoom> getRooms() {
		return getObjs();
	}

}
