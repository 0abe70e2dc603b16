/*
 * Steers toward a single point, passing it to the base class as a one-element target list. A null
 * door stands for walking straight to the point, and it is offered only when the point lies in the
 * current room. For that case the local path is planned directly on the geometry mesh, and the
 * doors it crosses are saved. getDoorsOnAssumedPath returns those saved doors later, so it
 * reflects only the most recent direct path. Before any direct path exists, it returns an empty
 * list.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.util.Pair;

public class LocallyQuickestPoint extends ALocallyQuickest<TriPoint>
		implements Serializable
{
static final long serialVersionUID=1;
	private TriPoint d_target;
	/**
	 * Starts empty and is replaced each time a direct path to the target is built.
	 */
	private List<WingedEdge> d_doorsOnLastLocalPath;

	public LocallyQuickestPoint( LocalPathEstimate estimate, TriPoint pt )
	{
		super( estimate, Arrays.asList( pt ) );
		d_target = pt;
		d_doorsOnLastLocalPath = Collections.<WingedEdge>emptyList();
	}

	@Override
	protected double getLocalDoorToTargetDistance( KB kb, WingedEdge d,
			TriPoint exit, ANode room )
	{
		return kb.getPathEstimates().doorToPointDistance(kb.getGeomMesh(), d, exit, room );
	}

	@Override
	protected double getLocalTimeEstimateNaiveDist( KB kb, OccAgent occDat,
			WingedEdge d_door )
	{
		if( d_door == null )
		{
			// With no door, the estimate is the straight-line distance from the occupant to the
			// target.
			return occDat.getPos().distance( d_target.p );
		}
		return super.getLocalTimeEstimateNaiveDist( kb, occDat, d_door );
	}

	@Override
	protected boolean isTarget( WingedEdge d )
	{
		return d==null || super.isTarget( d );
	}

	@Override
	protected List<WingedEdge> getValidLocalDoors(
			Collection<WingedEdge> allDoors, double radius, ANode currentRoom, KB kb, Occupant occ )
	{
		List<WingedEdge> doors = super.getValidLocalDoors(allDoors, radius, currentRoom, kb, occ );
		// The direct option exists only when the target's triangle belongs to the current room
		// d_room.
		if( d_target.tri.node == d_room )
		{
			doors.add( (WingedEdge)null ); // null means target
		}
		return doors;
	}

	@Override
	protected Path getLocalPath( KB kb, OccAgent occDat, WingedEdge exit )
	{
		if( exit!=null )
		{
			return super.getLocalPath( kb, occDat, exit );
		}
		return getLocalPath( kb, occDat.getOcc(), d_target );
	}

	private Path getLocalPath( KB kb, Occupant occ, TriPoint pt )
	{
		Mesh mesh = kb.getGeomMesh();
		PathGen.IPathGoal goal = new PathGen.PointGoal( pt );
		double radius = occ.radius;
		Pair<List<TriPoint>,List<TriEdge>> incl_dist_pt =
			PathGen.getPath( mesh, occ.tri, occ.loc, goal, radius, radius, Double.MAX_VALUE );
		if( incl_dist_pt.v1 == null )
		{
			return null;
		}

		List<TriPoint> waypts = incl_dist_pt.v1;
		// Room for one extra seek, because the target itself is appended after the waypoints.
		ArrayList<IPathSeek> seeks = new ArrayList<IPathSeek>(waypts.size() + 1);
		for (int i = 0; i < waypts.size(); i++) {
		    seeks.add(new WaypointSeek(waypts.get(i), DoorFilters.acceptAll()));
		}
		seeks.add(new WaypointSeek(pt, DoorFilters.acceptAll()));

		// Need to register the doors crossed.
		List<TriEdge> edges = incl_dist_pt.v2;
		// A fresh list drops doors from an earlier path. On the null return above, the previous
		// list is kept.
		d_doorsOnLastLocalPath = new ArrayList<WingedEdge>();
		for( TriEdge teu : edges )
		{
			if( teu.edge.isDoor() )
			{
				d_doorsOnLastLocalPath.add( teu.edge );
			}
		}

		return new Path( seeks );
	}

	@Override
	protected Collection<WingedEdge> getDoorsOnAssumedPath( Estimate pathEst,
			WingedEdge exit)
	{
		if( exit == null )
		{
			// Only valid after getLocalPath has been called with a null exit.
			return d_doorsOnLastLocalPath;
		}
		return super.getDoorsOnAssumedPath(pathEst, exit);
	}

}
