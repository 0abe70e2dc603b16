/*
 * Base for tools that draw a flat outline at the working plane's height and turn it into a room,
 * either adding new walkable area or subtracting area. A subclass supplies the outline through
 * getShape and its own reset and readiness checks, then calls addGeom. addGeom builds a one-face
 * model at the plane's z value and queues a worker task. That task, under the data's write lock
 * and one undo step, either subtracts the existing area and adds the new room, or removes
 * occupants and subtracts the area. The builder observes the working plane so z changes are
 * re-announced as Z_LOC.
 */
package merlin.builders;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import melvotra.geometry.AABoxTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.units.UnitDouble;
import melvotra.util.IResponder;
import melvotra.util.theUtil;

public abstract class PlanarGeomBuilder extends MerlinProps implements Observer
{	
	public static final Object Z_LOC = "PlanarGeomBuilder.Z_LOC";
	public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED";
	public static final Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE";
	public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
	public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";
	public static final Object BOOLEAN_OP_CHANGED = "PlanarGeomBuilder.BOOLEAN_OP_CHANGED";
	
	/**
	 * BO_ADD and BO_SUB are the only values that addGeom tells apart. Any value other than BO_ADD
	 * takes the subtract path.
	 */
	public static final int BO_ADD = 0;
	public static final int BO_SUB = 1;
		
	private final MerlinData d_data;
	private final IResponder<String> d_responder;
	private final WorkingPlane d_workingPlane;

	private int d_bo = BO_ADD;
	
	public PlanarGeomBuilder(MerlinData data, IResponder<String> responder, 
		WorkingPlane plane)
	{
		d_data = data;
		d_responder = responder;
		d_workingPlane = plane;
		// Registers as an observer so that changes to the plane reach update. The registration
		// method is named as weak, so the plane is not meant to keep this builder reachable.
		d_workingPlane.addWeakObserver(this);
	}
	
	/**
	 * Every notification from the working plane is re-fired as Z_LOC, whatever its argument.
	 * Listeners therefore hear of z changes made here or anywhere else through this method.
	 */
	public void update(Observable observable, Object arg)
	{		
		firePropChanged(Z_LOC);
	}
	
	protected INameGenerator getNameGenerator()
	{ return d_data.roomNameGen; }
	
	protected MerlinData getModel()
	{ return d_data; }
	
	/**
	 * This method only forwards to the plane. Any Z_LOC event comes back through update.
	 */
	public void setZLoc(UnitDouble ud)
	{ d_workingPlane.setZLoc(ud); }

	public UnitDouble getZLoc()
	{ return d_workingPlane.getZLoc(); }

	public void setBooleanOp(int bo)
	{
		if (!lock()) return;
		d_bo = bo;
		firePropChanged(BOOLEAN_OP_CHANGED);
		release();
	}
	
	public int getBooleanOp()
	{ return d_bo; }
		
	public void cancel()
	{
		// pause() and resume() bracket the reset so the events it fires are grouped with
		// CANCELLED.
		pause();
		reset();
		firePropChanged(CANCELLED);
		resume();
	}

	public abstract boolean isReadyToBegin();	
	protected abstract void reset();
	public abstract Shape getShape();

	protected void addGeom()
	{
		Shape shape = getShape();
		
		// Plane coefficients (0,0,1,-z) describe the horizontal plane at height z. For example, a
		// z of 3.0 gives 0x+0y+1z-3=0, which is z=3.
		Plane3d plane = new Plane3d(0,0,1,-getZLoc().getValue(Geometry.LENGTH_UNIT));
		List<Point3d> boundary = ShapeUtil.getBoundary3D(shape, Util.getLocalToWorldXform(plane), 0.1);
		final Model tempModel = new Model();		
		// The outline becomes a single polygon face in a temporary model, which later becomes the
		// room's geometry.
		tempModel.addPolygonFace(0, plane, boundary.toArray(new Point3d[boundary.size()]));
		
		//assign all edges to group 1
		int[] navLineGroup = new int[] {1};
		// Every edge shares the same one-element array, so all of them end up in group 1.
		for (Object e : tempModel.getEdges())
		{ ((Edge) e).groups = navLineGroup; }
		
		// The model is built on the calling thread, while the data changes run later in a worker
		// task under the write lock.
		d_data.pushWorkerOp(new Runnable() { public void run() {
			d_data.beginWrite();
			try			
			{
				// The undo label is chosen from the boolean op when the task runs, not when
				// addGeom was called.
				Undo.begin( (PlanarGeomBuilder.this.getBooleanOp() == PlanarGeomBuilder.BO_ADD) ? Intl.__("New Room") : Intl.__("Subtract Area"));
				String name = PlanarGeomBuilder.this.getNameGenerator().getCurrentName();
				EgressRoom room = new EgressRoom(name, tempModel);
				boolean success;
				if (PlanarGeomBuilder.this.getBooleanOp() == PlanarGeomBuilder.BO_ADD)
				{ success = tryAddArea(room); }
				else			
				{ success = trySubArea(room, true); }
				// The success flag is passed to Undo.end. The name generator advances only on
				// success, so a declined subtraction does not use up a room name.
				Undo.end(d_data, success);
				if (success)
				{
					PlanarGeomBuilder.this.getNameGenerator().nextName();
				}
			}
			finally
			{
				d_data.endWrite();
			}
		} } );		
	}
	
	/**
	 * Adding first subtracts the new outline from existing rooms without touching occupants, then
	 * adds the room with a random colour. The subtract step here always returns true, so the add
	 * always goes ahead.
	 */
	private boolean tryAddArea(EgressRoom room)
	{
		if (!trySubArea(room, false)) return false;
		room.setColor(theUtil.newRandomColor());
		NewCompUtil.addEgressComp(d_data, room);
		return true;
	}
	
	private boolean trySubArea(EgressRoom room, boolean subDoomedOccupants)
	{
		if (subDoomedOccupants)
		{
			// The bounding-box test uses a small 1e-6 tolerance so that agents touching the box
			// edge are still found.
			AABoxTest box = new AABoxTest(room.getBounds(), 1e-6); //touches are collisions
			List<EgressAgent> doomedAgents = new ArrayList<EgressAgent>();
			CollResult result = new CollResult(doomedAgents, EgressAgent.class);
			d_data.agentOverlapDetector.getLocator().find((ITest) box, result, true);
			if (!doomedAgents.isEmpty())
			{
				//select those agents that are walkable in the actual room
				List<EgressAgent> walkableDoomedAgents = new ArrayList<EgressAgent>();
				for (EgressAgent agent : doomedAgents)
				{
					// Bounding-box hits are narrowed to agents whose location is walkable in the
					// new room. Agents that are only inside the box are neither asked about nor
					// deleted.
					if (room.isWalkable(agent.getLocation()))
					{ walkableDoomedAgents.add(agent); }
				}
				
				boolean okToDelete = true;
				
				if (!walkableDoomedAgents.isEmpty())
				{
					String title = Intl.__("Subtraction area contains occupants");
					String message = String.format("The area to be removed contains %d occupant(s).  Area you sure you\n" +
						"want to remove the area and the occupants within?",walkableDoomedAgents.size());
					String[] options = new String[] {Intl.__("Yes"), Intl.__("No")};
					// "No" is the default answer, and only a reply equal to "Yes" allows deletion.
					// A null or any other reply cancels, and the method returns false before any
					// change.
					String response = d_responder.getResponse(title, message,
						options[1], options);
					okToDelete = options[0].equals(response);
				}

				if (!okToDelete) return false;
				
				// Updates are paused around the bulk delete. The undo entry is recorded before the
				// deletes so that undoing brings the agents back.
				d_data.pauseUpdates();
				EntryPoint<EgressAgent> agentEntry = EntryPointFactory.get(EgressAgent.class);
				Undo.insertUndoEntry_add(d_data, walkableDoomedAgents);
				for (EgressAgent a : walkableDoomedAgents)
				{ agentEntry.delete(d_data, a); }
				d_data.resumeUpdates();
			}			
			//then go on to subtract the space
		}
		
		SubtractAction.subtract(MerlinApp.getApp(), d_data, new EgressRoom[] {room});
		return true;
	}
}
