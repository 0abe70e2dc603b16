package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressOccupiable;

public class ElevatorUtil
{
	/** Returns the floor this data/comp resides on or null. */
	public static Floor getFloor(MerlinData data, Object comp)
	{
		// Elevator rooms sit in no floor hierarchy, so their floor is found through their doors.
		if (comp instanceof ElevatorRoom)
			return getFloor(data, (ElevatorRoom)comp);
		// Returns null when no ancestor is a Floor.
		while (comp != null && !(comp instanceof Floor))
			comp = data.hierarchy.getParent(comp);
		return (Floor)comp;
	}

	/** Returns the floor of the first room connected through this room's doors, if found. */
	public static Floor getFloor(MerlinData data, ElevatorRoom room)
	{
		// Doors are tried in list order; the first other room with a Floor ancestor decides the
		// result.
		for (ElevatorDoor door : room.getElevatorDoors())
			for (IEgressOccupiable otherRoom : door.getConnectedComps())
				if (otherRoom != room)
				{
					// Walk up the hierarchy to the floor
					Object floor = data.hierarchy.getParent(otherRoom);
					while (floor != null && !(floor instanceof Floor))
						floor = data.hierarchy.getParent(floor);
					if (floor != null)
						return (Floor)floor;
				}
		return null;
	}
	
} // class ElevatorUtil
