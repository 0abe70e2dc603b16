/*
 * Collects the settings for placing one door (one or two pick points, maximum width and depth, an
 * edge-angle limit and a force-as-exit flag) and turns them into a door search result that is
 * cached until any setting changes. Each setter stores its value, drops the cached search and
 * fires its own change event. getSearchResult reruns the search only when needed, and isValidDoor
 * and addDoor both read through it. addDoor queues a worker task that holds the data's write lock
 * while it carves out room for the door, adds it and advances the door name generator.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoor.SearchResult;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class DoorBuilder extends MerlinProps
{
	public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
	public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
	public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
	public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
	public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";
	
	private final MerlinData d_data;
	
	/**
	 * The pick point is stored with its own unit and is converted to Geometry.LENGTH_UNIT only
	 * when a search runs.
	 */
	private UnitPoint3D d_p1 = new UnitPoint3D(0.0,0.0,0.0, SI.METER);	
	/**
	 * When null, the door is searched for from p1 alone using the width and depth limits. When
	 * set, the two points define the door.
	 */
	private UnitPoint3D d_p2 = null;
	private UnitDouble d_maxWidth = new UnitDouble(32, NonSI.INCH);
	private UnitDouble d_maxDepth = new UnitDouble(10, NonSI.INCH);
	private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;
	private boolean d_forceAsExit = false;

	private boolean d_doorSearchDirty = true;
	/**
	 * Holds the last search result, or null before a search or when nothing was found. It is valid
	 * only while d_doorSearchDirty is false.
	 */
	private SearchResult d_doorSearch = null;
	
	public DoorBuilder(MerlinData data)
	{
		d_data = data;
	}	
	
	public UnitDouble getMaxWidth()
	{
		return d_maxWidth;
	}

	public void setMaxWidth(UnitDouble maxWidth)
	{
		// If lock() fails, the setter returns before changing anything, so no event fires and the
		// cached search stays as it was.
		if (!lock()) return;
		d_maxWidth = maxWidth;
		markSearchDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
	}

	public UnitDouble getMaxDepth()
	{
		return d_maxDepth;
	}

	public void setMaxDepth(UnitDouble maxDepth)
	{
		if (!lock()) return;
		d_maxDepth = maxDepth;
		markSearchDirty();
		firePropChanged(DEPTH_CHANGED);
		release();
	}
	
	public boolean isForceAsExit()
	{
		return d_forceAsExit;
	}

	public void setForceAsExit(boolean forceAsExit)
	{
		if (!lock()) return;
		d_forceAsExit = forceAsExit;
		markSearchDirty();
		firePropChanged(FORCEEXIT_CHANGED);		
		release();
	}

	public UnitPoint3D getP1()
	{
		return d_p1;
	}

	public void setP1(UnitPoint3D p1)
	{
		if (!lock()) return;		
		d_p1 = p1;
		
		markSearchDirty();		
		firePropChanged(LOC_CHANGED);
		release();
	}

	public UnitPoint3D getP2()
	{
		return d_p2;
	}

	public void setP2(UnitPoint3D p2)
	{
		if (!lock()) return;		
		d_p2 = p2;
		
		markSearchDirty();		
		firePropChanged(LOC_CHANGED);
		release();
	}

	private void markSearchDirty()
	{
		d_doorSearchDirty = true;
		// Clearing the result as well as setting the flag means a stale result is never returned
		// before the next search.
		d_doorSearch = null;
	}
	
	public SearchResult getSearchResult()
	{
		// The dirty flag, not a null result, decides whether to search again, so a search that
		// found nothing is also cached until a setting changes.
		if (d_doorSearchDirty)
		{			
			if (d_p2 == null)
			{
				// In single-point mode the width and depth are passed as ranges from 0 to the
				// maximum, converted to model length units. The edge angle is passed in radians.
				d_doorSearch = EgressDoor.findDoor(d_data,
					d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
					d_data.doorNameGen.getCurrentName(),
					d_forceAsExit,
					0.0,
					d_maxWidth.getValue(Geometry.LENGTH_UNIT),
					0.0,
					d_maxDepth.getValue(Geometry.LENGTH_UNIT),
					d_maxEdgeAngle.getValue(SI.RADIAN),
					false);
			}
			else
			{
				Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
				Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
				// The last distance argument is half the gap between the points. For example,
				// points 2.0 units apart pass 1.0.
				d_doorSearch = EgressDoor.findDoor(d_data, p1, p2,
					d_data.doorNameGen.getCurrentName(),					
					d_forceAsExit,
					d_maxEdgeAngle.getValue(SI.RADIAN),
					p1.distance(p2)*0.5, false);
			}
			d_doorSearchDirty = false;
		}
		return d_doorSearch;
	}
	
	public boolean isValidDoor()
	{
		return (getSearchResult() != null);
	}

	public void addDoor()
	{
		// The result is captured in a final local before the cache is cleared, so the worker task
		// uses exactly the door that was validated.
		final SearchResult searchResult = getSearchResult();
		if (searchResult != null)
		{
			// The cache is marked dirty so the next query searches again, picking up the model
			// change and the next door name.
			markSearchDirty();
			d_data.pushWorkerOp(new Runnable()	{
				public void run()
				{
					d_data.beginWrite();
					try
					{
						addDoorToModel(d_data, searchResult);
						// This line is reached only when addDoorToModel returns without throwing,
						// so a failed insert does not use up a name.
						d_data.doorNameGen.nextName();//success, move to next name
					}
					finally
					{
						// The write lock is released in finally so that an exception does not
						// leave the data locked.
						d_data.endWrite();
					}
				}
			});
		}		
	}
	
	private static EgressRoom toRoom(EgressDoor door)
	{
		Model m = door.getGeom().asModel();
		EgressRoom room = new EgressRoom("", m);
		return room;
	}
	
	/**
	 * Wraps the whole insert in one undo step. A door that is not thin is first disconnected from
	 * everything, then its geometry is subtracted from the model as a room, and then the door
	 * itself is added. A thin door is added directly.
	 */
	private static void addDoorToModel(MerlinData data, SearchResult searchResult)
	{
		Undo.begin(Intl.__("New Door"));
		if (!searchResult.door.isThin())
		{
			// The connections are copied into a new list first, so disconnectFrom can change the
			// door's own connection collection without disturbing this loop.
			List<IEgressObj> connected = new ArrayList<IEgressObj>(searchResult.door.getConnections());
			for (IEgressObj conn : connected)
			{
				searchResult.door.disconnectFrom(conn);
			}
			EgressRoom doomedRoom = toRoom(searchResult.door);
			List<EgressRoom> doomedRooms = Arrays.asList(new EgressRoom[] { doomedRoom });
			SubtractAction.subtract(MerlinApp.getApp(), data, doomedRooms); 
		}
		NewCompUtil.addEgressComp(data, searchResult.door);
		Undo.end(data);
	}
}
