/*
 * Records where an agent sits: its point, the room containing it, whether it touches walls, and
 * which other agents overlap it. The first three fields are final. The overlap set changes through
 * add and remove. It points at the shared immutable empty set while empty and at its own
 * identity-based linked set otherwise. Equality and hashing cover all four fields.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class OccLocation implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;
	public final IEgressOccupiable room;
	public final boolean overlapsWalls;
	public final Point3d point;
	// Lazily allocated
	private Set<EgressAgent> overlappingOccs;

	public OccLocation(Point3d point)
	{
		this(null, Collections.EMPTY_LIST, false, point);
	}
	public OccLocation(IEgressOccupiable room,
		Collection<EgressAgent> overlappingOccs, boolean overlapsWalls, Point3d point)
	{
		this.room = room;
		this.point = point;
		this.overlapsWalls = overlapsWalls;
		// The incoming collection is copied, so the caller's collection and this location never
		// share storage.
		this.overlappingOccs = overlappingOccs.isEmpty()
			? Collections.EMPTY_SET : new LinkedIdentityHashSet<EgressAgent>(overlappingOccs);
	}

	public Object clone()
	{
		try
		{
			OccLocation clone = (OccLocation)super.clone();
			// Gives the clone its own overlap set. The point and room are still shared with the
			// original.
			clone.overlappingOccs = new LinkedIdentityHashSet<EgressAgent>(overlappingOccs);
			return clone;
		}
		catch(CloneNotSupportedException e)
		{
			assert false;
			return null;
		}
	}
	
	public int hashCode()
	{
		return point.hashCode() + overlappingOccs.hashCode()
			+ theUtil.hashCode(overlapsWalls) + (room == null ? 0 : room.hashCode());
	}
	
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		else if(!(o instanceof OccLocation))
			return false;
		OccLocation other = (OccLocation)o;
		return theUtil.equal(other.room, room)
			&& other.point.equals(point)
			&& other.overlapsWalls == overlapsWalls
			&& other.overlappingOccs.equals(overlappingOccs);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Guarantees a non-null set after deserialization, since every other method dereferences
		// it.
		if(overlappingOccs == null)
			overlappingOccs = Collections.EMPTY_SET;
	}

	public boolean isOverlappingAgents()
	{
		return !overlappingOccs.isEmpty();
	}
	
	public Set<EgressAgent> getOverlappingAgents()
	{
		// Note: this returns the internal set, not a copy
		return overlappingOccs;
	}
	
	public boolean add(EgressAgent agent)
	{
		// The shared empty set cannot be modified, so a private set is created before the first
		// add.
		if(overlappingOccs.isEmpty())
			overlappingOccs = new LinkedIdentityHashSet<EgressAgent>();
		return overlappingOccs.add(agent);
	}
	public boolean remove(EgressAgent agent)
	{
		if(overlappingOccs.remove(agent))
		{
			// Goes back to the shared empty set once the last agent is removed, matching what the
			// constructor does for an empty collection.
			if(overlappingOccs.isEmpty())
				overlappingOccs = Collections.EMPTY_SET;
			return true;
		}
		return false;
	}
		
	public String toString()
	{
		return point.toString();
	}
}
