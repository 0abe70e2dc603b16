/*
 * Represents one occupant in an egress model. It holds an occupant profile and a seed for drawing
 * values from it, a behavior script, a visibility flag and an OccLocation. The location records
 * the agent's point, the room containing it, whether it touches walls, and which other agents
 * overlap it. Setters fire change events, and location changes also mark topology dirty and notify
 * the domain's agent overlap detector. An inner Handle lets the user drag the agent. A drag is
 * accepted only if the new spot is inside a room and clear of walls and other agents; otherwise
 * the drag can be rolled back to the location saved at the start.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.ICurve;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.io.MerlinOIS;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Sets;

public class EgressAgent extends AMerlinObj
	implements Serializable, IEgressObj, IManipulatable
{
	static final long serialVersionUID = 1L;

	// /////////////////////////////////////////////////////////////////////////
	// Members
	private String d_name;
	private OccProfile d_profile;
	private long d_profileSeed;
	/**
	 * Starts with no room, no overlaps, no wall contact, at the origin, so reads of d_location
	 * never see null before a real location is set.
	 */
	private OccLocation d_location
		= new OccLocation(null, Collections.EMPTY_SET, false, new Point3d());
	private Behavior d_behavior;
	private boolean d_visible = true;

	
	// /////////////////////////////////////////////////////////////////////////
	// Constructor
	public EgressAgent(OccProfile profile, Behavior behavior)
	{
		// Draws a fresh seed so each new agent gets its own seed value.
		this(profile, behavior, OccProfile.newSeed());
	}
	public EgressAgent(OccProfile profile, Behavior behavior, long seed)
	{
		d_profile = profile;
		d_behavior = behavior;
		d_profileSeed = seed;
	}

	
	// /////////////////////////////////////////////////////////////////////////
	// Persistence (Undo, Cut/Paste, Serialization)
	private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		stream.defaultReadObject();
		// Replaces a null profile with a default one, because getShoulderWidth and getMaxSpeed
		// dereference d_profile without checking.
		if(d_profile == null)
			d_profile = new OccProfile();
		// Streams older than version 4 carry no seed, so one is generated.
		if(MerlinOIS.getVersion(stream) < 4)
			d_profileSeed = OccProfile.newSeed();
	}

	public void writeTopology(ObjectOutputStream stream) throws IOException
	{}
	public void readTopology(ObjectInputStream stream) throws IOException,
	  ClassNotFoundException
	{}

	public Object getRestoreObj()
	{
		try
		{
			// The clone serves as the snapshot that restoreFrom later copies back field by field.
			return clone();
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	public void restoreFrom(Object restorePoint)
	{
		// Copies the fields between pauseUpdates and resumeUpdates. d_location is taken by
		// reference from the snapshot, not cloned.
		assert restorePoint instanceof EgressAgent;
		EgressAgent agent = (EgressAgent)restorePoint;
		pauseUpdates();
		d_name = agent.d_name;
		d_profile = agent.d_profile;
		d_behavior = agent.d_behavior;
		d_location = agent.d_location;
		d_profileSeed = agent.d_profileSeed;
		d_visible = agent.d_visible;
		
		markTopoDirty();
		markOverlapDirty();
		
		changedEvt();
		resumeUpdates();
	}

	// /////////////////////////////////////////////////////////////////////////
	// IEgressObj
	public boolean updateTopo()
	{
		// Recomputes the room, wall and overlap data for the current point and shoulder width
		// through the domain. The cast means this must only run once the agent is in a MerlinData
		// domain.
		d_location = ((MerlinData)getDomain()).findValidOccLocation(
			d_location.point, getShoulderWidth(), true, true, true, this);
		changedEvt();
		return true;
	}

	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// Reports open spots only while the agent is not inside any room.
		return getRoom() == null;
	}

	private void markTopoDirty()
	{
		changedEvt(MerlinData.TOPOLOGY);
	}
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return (Class<? extends IEgressObj>[])
			new Class[]{IEgressOccupiable.class, EgressAgent.class};
	}
	public Collection<? extends IEgressObj> getConnections()
	{
		// The room, if any, comes first, followed by every overlapping agent. The list is sized
		// for those agents plus one room.
		Collection<EgressAgent> overlaps = d_location.getOverlappingAgents();
		Collection<IEgressObj> objs = new ArrayList<IEgressObj>(overlaps.size() + 1);

		if(d_location.room != null)
			objs.add(d_location.room);
		objs.addAll(overlaps);

		return objs;
	}
	public void connectTo(IEgressObj other)
	{
		// Only agent links are recorded here. A room is never attached through this method; rooms
		// enter d_location through updateTopo or setLocation.
		if(other instanceof EgressAgent)
		{
			if(d_location.add((EgressAgent)other))
				changedEvt();
		}
	}
	public void disconnectFrom(IEgressObj other)
	{
		if(other instanceof IEgressOccupiable)
		{
			if(d_location.room == other)
			{
				// room is final in OccLocation, so leaving a room means building a new location
				// that keeps the same overlaps, wall flag and point.
				d_location = new OccLocation(null,
					d_location.getOverlappingAgents(), d_location.overlapsWalls,
					d_location.point);
				changedEvt();
			}
		}
		else if(other instanceof EgressAgent)
		{
			if(d_location.remove((EgressAgent)other))
				changedEvt();
		}
	}
	
	protected void addToDomain(MerlinData domain, IMerlinObj container)
	{
		// Registration with the overlap detector happens after the base class adds the agent.
		// Removal below reverses this order.
		super.addToDomain(domain, container);
		domain.agentOverlapDetector.add(this);
	}
	protected void removeFromDomain(MerlinData domain, IMerlinObj container)
	{
		domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain, container);
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// Helpers
	private void markOverlapDirty()
	{
		// The overlap detector lives on the domain, so this does nothing while the agent is
		// detached.
		if(getDomain() != null) // Not yet added to a domain otherwise
			((MerlinData)getDomain()).agentOverlapDetector.update(this);
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// Accessors
	public boolean isVisible() { return d_visible; }
	public void setVisible(boolean visible)
	{
		if(visible != d_visible)
		{
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	public void setName(String name)
	{
		d_name = name;
		changedEvt(NamedMerlinObj.NAME);
	}
	public String getName()
	{
		return d_name;
	}
	public UnitDouble getShoulderWidth()
	{
		// Uses the largest value of the profile's diameter curve as the shoulder width. getBounds
		// and location searches depend on it.
		return ((ICurve)d_profile.getProperty(OccProfile.PROP_DIAMETER)).getMax();
	}
	public UnitDouble getMaxSpeed()
	{
		return ((ICurve)d_profile.getProperty(OccProfile.PROP_MAXVEL)).getMax();
	}
	
	public String getModelId()
	{
		// Draws the model id from the profile's PROP_OCCMODEL bag, using a fresh Random together
		// with this agent's profile seed.
		return (String)d_profile.getBagVal(
			OccProfile.PROP_OCCMODEL, new Random(), d_profileSeed);
	}

	public long getProfileSeed()
	{
		return d_profileSeed;
	}
	
	public void newProfileSeed()
	{
		setProfileSeed(OccProfile.newSeed());
	}
	
	public void setProfileSeed(long seed)
	{
		d_profileSeed = seed;
		changedEvt();
	}

	public void setLocation(OccLocation loc)
	{
		// An equal location produces no events. Otherwise the point and overlap set are copied, so
		// later changes to the caller's object do not reach this agent.
		if(d_location.equals(loc))
			return;
		// Note that the room is shared with the caller rather than copied.
		d_location = new OccLocation(loc.room, loc.getOverlappingAgents(),
			loc.overlapsWalls, new Point3d(loc.point));
		markTopoDirty();
		markOverlapDirty();
		changedEvt(LOC);
	}

	public IEgressOccupiable getRoom()
	{
		return d_location.room;
	}
	public Point3d getLocation()
	{
		return d_location.point;
	}
	public OccLocation getLocInfo()
	{
		// Note we do not return a clone of this, instead we depend on setLocation
		// clearing the data out
		return d_location;
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// IGeom
	public IGeom getGeom()
	{
		// Wraps the live point without copying it.
		return new Point(d_location.point);
	}
	public void setGeom(IGeom geom)
	{
		// Only Point geometry is accepted. It becomes a bare location with no room, no overlaps
		// and no wall contact; a later updateTopo can fill those in.
		if(geom instanceof Point)
			setLocation(new OccLocation(((Point)geom).loc));
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// IDrawable
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Agents supply no display geometry here, and the picking methods below collect nothing.
		return DisplayGeom.EMPTY;
	}

	// /////////////////////////////////////////////////////////////////////////
	// IPickable
	public void getAll(IBoxCollector collector, IIsectFilter filter) throws HaltException
	{}
	public void pickBox(IBoxCollector collector, IIsectFilter filter, Box3d bounds)
	{}

	public void pickPoints(IIsectCollector collector, IIsectFilter filter,
		Point3d start, Point3d end, Vector3d direction, ITest<AABox> enterTest)
	{}

	/**
	 * Builds a cube of side one shoulder width centred on the point. For example, a width of 0.5
	 * in LENGTH_UNIT gives hbd 0.25, so a point at (1,1,0) yields a box from (0.75,0.75,-0.25) to
	 * (1.25,1.25,0.25).
	 */
	public AABox getBounds()
	{
		// Half the shoulder width
		double hbd = getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
		Point3d min = new Point3d(
			d_location.point.x - hbd, d_location.point.y - hbd, d_location.point.z - hbd);
		Point3d max = new Point3d(
			d_location.point.x + hbd, d_location.point.y + hbd, d_location.point.z + hbd);
		return new AABox(min, max);
	}

	// /////////////////////////////////////////////////////////////////////////
	// IMerlinObj
	public String toString()
	{
		return "name="+d_name+" loc="+getLocation();
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// Occupant Stuff
	private Object d_exit = null;

	// /////////////////////////////////////////////////////////////////////////
	// Occupant Stuff
	public OccProfile getProfile()
	{
		return d_profile;
	}

	public void setProfile(OccProfile profile)
	{
		d_profile = profile;
		changedEvt(PROFILE);
	}

	public Object getAndClearPre9ExitObj()
	{
		// Hands over the stored exit object once. Later calls return null.
		Object e = d_exit;
		d_exit = null;
		return e;
	}

	public Set<EgressDoor> getAndClearPre17Exits()
	{
		try
		{
			// d_exit may be null, a single EgressDoor, or a set of doors; each case is returned as
			// a set. The finally block clears the field even if the cast fails.
			if(d_exit == null)
				return Collections.emptySet();
			else if(d_exit instanceof EgressDoor)
				return Sets.fromArrayIHS((EgressDoor)d_exit);
			else
				return (Set<EgressDoor>)d_exit;
		}
		finally
		{
			d_exit = null;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Scripting Stuff
	public Behavior getBehavior()
	{
		return d_behavior;
	}
	public void setBehavior(Behavior script)
	{
		d_behavior = script;
		changedEvt();
	}


	  // /////////////////////////////////////////////////////////////////////////
	  // Constants
  public static final UnitDouble AVG_SHOULDER_WIDTH =
	  new UnitDouble(0.4558, SI.METER);
  public static final Object NAME = NamedMerlinObj.NAME;
  public static final Object LOC = "Agent.LOC";
  public static final Object ORIENT = "Agent.ORIENT";
  public static final Object PROFILE = "Agent.Profile";
  public static final Object BEHAVIOR = "Agent.Behavior";

  
	/**
	 * A single shared set, returned by getPropTypes whatever the value of stable.
	 */
	private static final Set<Object> s_propTypes = Sets.fromArrayHS(new Object[]
	{
		LOC, NAME, PROFILE, BEHAVIOR, MerlinData.VISIBILITY
	});

	
  // /////////////////////////////////////////////////////////////////////////
  // IPropertied
	public Set<Object> getPropTypes(boolean stable)
	{
		return s_propTypes;
	}
  	public Object getProperty(Object type)
	{
  		// Keys are compared by identity, so callers must pass these exact constants. Unknown keys
  		// return NOT_SUPPORTED.
  		if(type == MerlinData.VISIBILITY)
  			return isVisible();
		else if(type == LOC)
			return getLocation();
		else if(type == NAME)
			return d_name;
		else if(type == PROFILE)
			return d_profile;
		else if(type == BEHAVIOR)
			return getBehavior();
		
		return NOT_SUPPORTED;
	}
	public <T> void setProperty(Object type, T value)
	{
		// LOC is readable but not settable here; location changes go through setLocation or the
		// handle. NAME is assigned directly and fires the same NAME event as setName.
		if(type == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		else if(type == NAME)
		{
			d_name = (String)value;
			changedEvt(type);
		}
		else if(type == PROFILE)
			setProfile((OccProfile)value);
		else if(type == BEHAVIOR)
			setBehavior((Behavior)value);
		else
			assert false : "Unsupported Operation: <EgressAgent>.setProperty(" + type + ")";
	}
	
	public Collection<? extends IHandle> generateManipHandles()
	{
		return Arrays.asList(new Handle());
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
	
	private class Handle extends AHandle
	{
		private OccLocation d_tempLocation;
		public IManipulatable getAttachedObj() { return EgressAgent.this; }
		public void start()
		{ 
			// Saves a private copy of the location, so finish(false) can put it back even though
			// d_location may be changed in place while dragging.
			d_tempLocation = (OccLocation)d_location.clone();
		}
		public void finish(boolean success)
		{
			if(!success)
				setLocation(d_tempLocation);
			d_tempLocation = null;
		}
		public Point3d getLocation() { return d_location.point; }
		public boolean modifyHandleLocation(Vector3d screenDisp, Point3d near,
			Point3d far)
		{
			Vector3d temp = new Vector3d(screenDisp);
			// Stretches the screen direction by 1e10 so that near to farShape acts as a
			// practically unbounded pick ray.
			temp.scale(1e10);

			Point3d farShape = Util3D.add(near, temp);
			OccLocation loc = ((MerlinData)getDomain()).findValidOccLocation(near,
				farShape, getShoulderWidth(), true, true, false, EgressAgent.this);
			// Rejects a spot with no result, no room, wall contact or any overlapping agent. The
			// agent then stays where it is and false is returned.
			if (loc != null && loc.room != null && !loc.overlapsWalls
				&& loc.getOverlappingAgents().isEmpty())
			{
				setLocation(loc);
				return true;
			}

			return false;
		}
	}
}
