/*
 * Plans the shortest path to any goal in a fixed list, and plans it only once. needsNewPath
 * returns true until getPath has run, and door crossings are ignored. getPath tries the goals from
 * nearest to farthest by straight-line distance. The best length so far is passed as the search
 * bound, so farther goals can be cut off. Each result is turned into a Path of seeks, and the
 * shortest is kept. getExitGoals turns an exit into edge goals from the navigation mesh.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorFilters;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.util.Pair;

public class Shortest implements Serializable, IPathPlanner
{
static long serialVersionUID = 1L;
	/** The goals to path towards. */
	private final List<? extends PathGen.IPathGoal> d_goals;
	/**
	 * Set after the first getPath call even if it returned null, so needsNewPath never asks for a
	 * second attempt.
	 */
	private boolean d_firstGen = false;

	public Shortest( List<? extends PathGen.IPathGoal> goals )
	{
		d_goals = goals;
	}

	@Override
	public void doorCrossed( DoorQueue dq ) {
		// Don't react to door changes
	}

	@Override
	public boolean needsNewPath( KB kb, OccAgent occdat, double lastPathStartTime ) {
		if (!d_firstGen) {
			return true;
		}

		return false;
	}

	public static List<PathGen.EdgeGoal> getExitGoals( KB kb, ExitGoal exit )
	{
		Mesh mesh = kb.getNavMesh();
		List<WingedEdge> edges = new ArrayList<WingedEdge>();
		// With no nodes listed, the mesh is asked for goal edges with a null node instead.
		if( exit.nodes != null )
		{
			for( ANode n : exit.nodes )
			{
				edges.addAll( mesh.getGoalEdges( n ) );
			}
		}
		else
		{
			edges.addAll( mesh.getGoalEdges( null ) );
		}

		List<PathGen.EdgeGoal> goals = new ArrayList<PathGen.EdgeGoal>( edges.size() );
		for( WingedEdge e : edges )
		{
			goals.add( new PathGen.EdgeGoal( e ) );
		}
		return goals;
	}


	@Override
	public Path getPath( KB kb, OccAgent occdat )
	{
		kb.getNavMesh();
		kb.getGeomMesh();

		TriPoint loc = occdat.getLoc();
		Occupant occ = occdat.getOcc();
		double wallDistMin = occ.radius;
		double distLimit = occ.radius;

		double minDist = Double.MAX_VALUE;
		Path best = null;
		// Try the nearest goals first.
		List<PathGen.IPathGoal> goals_left = new ArrayList<PathGen.IPathGoal>( this.d_goals );
		// Nearest goals come first, so a short path found early tightens minDist for later
		// searches.
		Collections.sort(goals_left, new IncreasingDist(loc.p) );
		for( PathGen.IPathGoal g : goals_left )
		{
			Pair<List<TriPoint>, List<TriEdge>> ls_ls = PathGen.getPath(
					kb.getGeomMesh(), loc.tri, loc.p, g, wallDistMin, distLimit, minDist );
			List<TriPoint> path = ls_ls.v1;
			// A null path means the search found nothing within the current bound.
			if( path == null )
			{
				// Too far
				continue;
			}
			assert( ! path.isEmpty() );
			Path p = createPath( kb, occdat, path, g );
			double pathLen = p.length();
			// Strict comparison, so on a tie the earlier, straight-line-nearer goal is kept.
			if( pathLen < minDist )
			{
				minDist = pathLen;
				best = p;
			}
		}

		d_firstGen = true;

		// Paths with fewer than two seeks are rejected. PathFollow.planPath turns a null result
		// into a LostException.
		if( best != null && best.getNumPoints() >= 2 )
		{
			return best;
		}
		return null;
	}


	/**
	 * Creates the seek points for a path through the given points towards
	 * the goal.
	 * @param kb The knowledge base.
	 * @param otherOcc Agent being pathed.
	 * @param pt_list The waypoints of the path.
	 * @param goal The goal at the end of the path.
	 */
	private static Path createPath( KB kb, OccAgent otherOcc, List<TriPoint> pt_list, PathGen.IPathGoal goal )
	{
		// A PointGoal keeps every waypoint and appends the goal point, so 4 waypoints give 5
		// seeks. An EdgeGoal replaces the last waypoint with an ExitSeek on the goal edge, so 4
		// waypoints give 4 seeks. Any other goal type returns null.
		if( goal instanceof PathGen.PointGoal )
		{
			PathGen.PointGoal pg = (PathGen.PointGoal) goal;

			ArrayList<IPathSeek> seeks = new ArrayList<IPathSeek>(pt_list.size() + 1);
			for (int i = 0; i < pt_list.size(); i++) {
			    seeks.add(new WaypointSeek(pt_list.get(i), DoorFilters.acceptAll()));
			}
			seeks.add(new WaypointSeek(pg.pt, DoorFilters.acceptAll()));

			return new Path( seeks );
		}
		else if( goal instanceof PathGen.EdgeGoal )
		{
			PathGen.EdgeGoal eg = (PathGen.EdgeGoal) goal;

			ArrayList<IPathSeek> seeks = new ArrayList<IPathSeek>(pt_list.size());
			for (int i = 0; i < pt_list.size()-1; i++) {
			    seeks.add(new WaypointSeek(pt_list.get(i), DoorFilters.acceptAll()));
			}
			// The exit seek uses the occupant's radius and is placed at the final waypoint, which
			// relies on the list not being empty.
			seeks.add(new ExitSeek(kb.getGeomMesh(), eg.edge, pt_list.get(pt_list.size()-1), otherOcc.getRadius(), DoorFilters.acceptAll()));
			return new Path(seeks );

		}
		else
		{
			assert( false );
		}

		return null;
	}

	/**
	 * Orders goals by ascending straight-line distance from a fixed point, using Double.compare on
	 * each goal's distance.
	 */
	private static class IncreasingDist implements Comparator<PathGen.IPathGoal>
	{
		private Point3d d_pt;
		public IncreasingDist( Point3d pt ) { d_pt = pt; }
		@Override
		public int compare( PathGen.IPathGoal g1, PathGen.IPathGoal g2 )
	    {
			return Double.compare( g1.distance( d_pt ), g2.distance( d_pt ) );
	    }
	};
}
