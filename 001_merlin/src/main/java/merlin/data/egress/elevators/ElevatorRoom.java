package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.manip.IHandle;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.nmt.Model;
import melvotra.util.Global;

/**
 * A special type of egress room that represents an elevator. Elevator-specific
 * functionality includes: <ul>
 * 
 * <li>a connection to a discharge {@link ElevatorRoom}
 * 
 * <li>Exposure of the connected {@link ElevatorDoor}s
 * 
 * <li>Ability to <b>not</b> allow occupants
 * 
 * </ul>
 */
public class ElevatorRoom extends EgressRoom implements IElevatorComp
{
	static final long serialVersionUID = 723492347132409l;

	/** The elevator doors connected to this room */
	private List<ElevatorDoor> d_doors;
	
	public ElevatorRoom(EgressRoom room, Collection<ElevatorDoor> doors)
	{ this(room.getName(), room.getModel(), doors); }
	
	public ElevatorRoom(String name, Model model, Collection<ElevatorDoor> doors)
	{
		super(name, model);
		// The list is a copy, so later changes to the passed collection do not reach this room;
		// each door is also registered as a connection.
		d_doors = new ArrayList<ElevatorDoor>(doors);
		for (ElevatorDoor door : doors)
			super.connectTo(door);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Streams written without the door list leave it null; an empty list keeps later calls
		// from failing until readTopology can rebuild it.
		if (d_doors == null)
			d_doors = Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		super.readTopology(in);

		// An empty list after deserialization is refilled from the connected doors that are
		// ElevatorDoors, once the inherited topology is in place.
		if (d_doors.isEmpty())
			d_doors = new ArrayList<ElevatorDoor>(MerlinUtil.filter(getDoors(),ElevatorDoor.class));
	}

	// -- Name override --
	
	public String getName()
	{
		String name = super.getName();
		// With no name set, the name is derived from the floor reached through the doors, e.g. a
		// floor at working Z 3 in the model's length unit gives "Level 3".
		if (name == null)
		{
			Floor floor;
			MerlinData data = (MerlinData)getDomain();
			if (data != null && (floor = ElevatorUtil.getFloor((MerlinData)getDomain(), this)) != null)
			{
				Unit unit = (data != null ? data.getUnitSystem().getLength() : SI.METER);
				return String.format(Intl.__("Level %s"), Global.format(floor.getWorkingZ().convert(unit)));
			}
			return Intl.__("<Disconnected Level>");
		}
		return name;
	}

	// -- Clone/Restore OVerrides --
	
	public Object clone()
	{ return clone(true); }
	
	protected ElevatorRoom clone(boolean deep)
	{
		ElevatorRoom newRoom = (ElevatorRoom)super.clone();
		// A deep clone gives the copy its own cloned doors and connects them; a shallow one shares
		// the door objects in a new list.
		if (deep)
		{
			// create cloned doors/connections too
			newRoom.d_doors = new ArrayList<ElevatorDoor>(d_doors.size());
			for (ElevatorDoor door : d_doors)
			{
				ElevatorDoor newDoor = (ElevatorDoor)door.clone();
				newRoom.d_doors.add(newDoor);
				newRoom.connectTo(newDoor);
			}
		}
		else
			// just create new list
			newRoom.d_doors = new ArrayList<ElevatorDoor>(d_doors);
		return newRoom;
	}

	/**
	 * The restore state is shallow, so restoreFrom reattaches the very door objects that were live
	 * when the state was taken.
	 */
	public Object getRestoreObj()
	{ return clone(false); }
	
	public void restoreFrom(Object orig)
	{
		if (!(orig instanceof ElevatorRoom))
			return;

		ElevatorRoom room = (ElevatorRoom)orig;
		// Updates are paused so that removing old doors, restoring geometry and adding doors are
		// seen as one change.
		pauseUpdates();
		
		// Remove existing doors
		for (ElevatorDoor door : getElevatorDoors())
		{
			disconnectFrom(door);
			removeChild(door);
		}
		
		// Restore basic stuff/geometry
		super.restoreFrom(orig);
		
		// Add Doors
		for (ElevatorDoor door : room.getElevatorDoors())
		{
			connectTo(door);
			addChild(door);
		}
		// The list is copied so this room does not share its list with the restore object.
		d_doors = new ArrayList<ElevatorDoor>(room.getElevatorDoors());
		
		resumeUpdates();
	}
	
	// -- Custom stuff --

	// getDoors inherited
	
	public Collection<ElevatorDoor> getElevatorDoors()
	{ return Collections.unmodifiableCollection(d_doors); }
	
	/** Always returns false, it is our differentiating function. */
	public boolean getOccupantsAllowed()
	{ return false; }

	/**
	 * Only the elevator doors are exposed as children.
	 */
	public Collection<? extends IMerlinObj> getChildren()
	{ return getElevatorDoors(); }
	
	public void setDischargeRoom(ElevatorRoom room)
	{
		// Connecting a room to itself or to its current discharge room does nothing.
		if(room == this) return;
		ElevatorRoom oldRoom = getDischargeRoom();
		if(oldRoom == room) return;
		pauseUpdates();
		if(oldRoom != null) super.disconnectFrom(oldRoom);
		// Passing null disconnects the old room and then calls connectTo with null.
		super.connectTo(room);
		resumeUpdates();
	}
	
	/** Returns the first connected elevator room, or null if there is none. */
	public ElevatorRoom getDischargeRoom()
	{
		// Only the first connected ElevatorRoom counts; any further ones are ignored.
		for (IEgressObj obj : getConnections())
		{
			if (obj instanceof ElevatorRoom)
				return (ElevatorRoom)obj;
		}
		return null;
	}

	// -- Equals override --
	
	public boolean equals(Object o)
	{ return (o instanceof ElevatorRoom && super.equals(o)); }

	// -- Manipulable overrides --

		/** Elevator rooms cannot be merged */
		public boolean add(EgressRoom other)
		{ return false; }

		/** Elevator rooms cannot be sliced */
		public List<EgressRoom> addBoundary(Collection<? extends IParametric3D> cut)
		{ return Arrays.asList(new EgressRoom[] { this }); }
		
		/** Elevator rooms have no knockouts */
		public boolean sub(EgressRoom to_sub)
		{ return false; }
		
		/** Not draggable */
		public Collection<? extends IHandle> generateManipHandles()
		{ return Collections.emptyList(); }

		/** Not sliceable */
		public List<EgressRoom> separate()
		{ return Arrays.asList(new EgressRoom[] { this }); }
	
} // class ElevatorRoom
