package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Steers an agent along a planned path, keeping a current seek point and the next one, and
 * switching once the next becomes reachable.
 */
public class PathFollow implements Serializable
{
static final long serialVersionUID=1;
	private static final double MIN_PATH_RECALC_TIME = 0.5;
	private static final boolean LAZY_SEEK = true;

	private double d_minWallDist;
	private final double d_atSeekDist;
	private final boolean d_discountWidth;
	/** The path to follow. */
	private Path d_steerPath;
	private double d_lastPathStartTime;

	// -----------------------
	// Situational (recalculated every update)
	private Point3d d_posAtLastSeekUpdate;
	private IPathSeek d_seek;
	private int d_nextSeekIx;
	private IPathSeek d_nextSeek;
	/**
	 * Sim time of the last refresh. The planner and meshes are compared against this to detect
	 * changes.
	 */
	private double d_dtModified = 0;
	private IPathPlanner d_planner;

	public PathFollow( KB kb, OccAgent occdat, IPathPlanner planner )
	{
		d_planner = planner;

		Param p = kb.getParams();
		// With any physical interaction mode, a fixed arrival radius of 1.0 is used and the width
		// requirement shrinks near seek points. Otherwise the radius is 1.5 initial steps at max
		// speed, so dt_init of 0.1 at 1.2 gives 0.18.
		if( p.inertia || p.handle_collisions || p.reactive_steering )
		{
			d_discountWidth = true;
			d_atSeekDist = 1.0;
		}
		else
		{
			d_discountWidth = false;
			// Seek distance scales with the distance covered in one initial
			// time step at maximum velocity.
			d_atSeekDist = p.dt_init * occdat.getOcc().maxVel * 1.5;
		}
		d_posAtLastSeekUpdate = new Point3d();
		d_seek = null;
		d_nextSeek = null;
		// Starting at the most negative time lets the first recalculation skip the
		// MIN_PATH_RECALC_TIME hold-off.
		d_lastPathStartTime = -Double.MAX_VALUE;
	}

	public String getName()
	{
		return "path_following";
	}

	/**
	 * Update the steering method.  This will cause a new path to be
	 * calculated.
	 */
	public void setPathPlanner( KB kb, IPathPlanner pathPlanner )
	{
		d_planner = pathPlanner;
		d_steerPath = null;
		// Clearing the path forces needNewPath to return true on the next planPath call.
		d_dtModified = kb.getCurrentSimTime();
	}

	/**
	 * Return the currently active path planner.
	 */
	public IPathPlanner getPathPlanner()
	{
		return d_planner;
	}


	/**
	 * The first seek is the path start and the next is the furthest point pruning allows. A null
	 * path clears both seeks.
	 */
	private void startSteering( KB kb, OccAgent occdat, Path p, double minWallDist )
	{
		d_lastPathStartTime = kb.getCurrentSimTime();
		d_steerPath = p;
		d_minWallDist = minWallDist;
		d_seek = null;
		d_nextSeek = null;
		if( d_steerPath != null )
		{
			int ix = PathGen.prunePoints( kb, d_steerPath, d_minWallDist, 0 );
			setSeek(kb, d_steerPath.pointAt( 0 ).getSeekPt(),
				ix, (IPathSeek)null );
			updateSeek(kb, occdat);
		}
		// This also fires for stopSteering, which passes a null path, whenever assertions are
		// enabled.
		assert( d_seek != null );
	}

	private void stopSteering( KB kb )
	{
		startSteering( kb, null, null, 0 );
	}

	public Path getPath() { return d_steerPath; }

	public IPathSeek getSeek() { return d_seek; }

	public IPathSeek getNextSeek() { return d_nextSeek; }

	public TriPoint getSeekPt() {
		return d_seek != null ? d_seek.getSeekPt() : null;
	}

	/**
	 * Throws when no path has been started, because the next seek is null.
	 */
	public TriPoint getNextSeekPt() { return d_nextSeek.getSeekPt(); }


	/**
	 * Refreshes seeks if the meshes or agent changed since the last update, then replans when
	 * needed. Throws LostException if the planner finds no path.
	 */
	public void planPath( KB kb, OccAgent occdat )
			throws LostException
	{
		// Something changed since the last update.
		if( d_dtModified <= kb.getNavMesh().dtModified() ||
				d_dtModified <= kb.getGeomMesh().dtModified() ||
				d_dtModified <= occdat.dtModified() )
		{
			d_dtModified = kb.getCurrentSimTime();
			updateSeek( kb, occdat );
		}
		if( needNewPath( kb, occdat ) )
		{
			Occupant occ = occdat.getOcc();
			// New path time.
			Path p = d_planner.getPath( kb, occdat );
			if( p == null )
			{
				throw LostException.INSTANCE;
			}
			startSteering( kb, occdat, p, occ.radius );
		}
	}

	private static List<WingedEdge> getGoalEdges( Tri triAtDest, List<WingedEdge> goal_edges )
    {
		// The list returned by Arrays.asList has a fixed size. retainAll works here only because
		// nothing is removed; any removal throws UnsupportedOperationException.
		List<WingedEdge> edges = Arrays.asList(
			triAtDest.eu[0].wedge, triAtDest.eu[1].wedge, triAtDest.eu[2].wedge );
		edges.retainAll( goal_edges );
		return edges;
    }

	/**
	 * Update the current waypoint pt to seek within the current tri.
	 * Should be called exactly once every update before steering.
	 */
	private void updateSeek( KB kb, OccAgent occdat )
	{
		if( d_steerPath == null )
			return;

		Mesh geomOc = kb.getGeomMesh();
		Point3d pos = occdat.getPos();
		TriPoint loc = occdat.getLoc();
		// Switch to the next seek point once it is reachable, or once we
		// are close enough to the current seek point.

		if( d_nextSeek != d_seek )
		{
			boolean seekUpdated = d_nextSeek.updateSeekPt( loc, d_minWallDist, geomOc );
			if( ! seekUpdated )
			{
				double distToSeekPt = pos.distance( d_seek.getSeekPt().p );
				if( distToSeekPt <= d_atSeekDist )
				{
					// Factor to weaken width effect of eventual point.
					double widthFactor = (distToSeekPt/d_atSeekDist) * d_minWallDist;
					// The closer we are to the current seek point, the smaller
					// the wall distance required for the next one.
					seekUpdated = d_nextSeek.updateSeekPt( loc, d_discountWidth
							? widthFactor : 0.0, geomOc );
				}
			}

			if( seekUpdated )
			{
				setSeek( kb, loc, d_nextSeekIx, d_nextSeek );
			}
			else
			{
				// Just update the current point.
				d_seek.updateSeekPt( loc, 0, geomOc );
			}
		}
		else
		{
			// Just update the current point.
			d_seek.updateSeekPt( loc, 0, geomOc );
		}


		// Debug properties are written under the agent's lock, since other threads may read them.
		if( ! kb.getProps().isNull() )
		{
			synchronized(occdat.getOcc().dbgProps)
			{
				Point3d pt = d_seek.isVisible() ? d_seek.getSeekPt().p : null;
				kb.getProps().setDbg( occdat.getOcc(), "pt_seek", pt );

				Point3d nextpt = d_nextSeek.isVisible() ?
					d_nextSeek.getSeekPt().p : null;
				kb.getProps().setDbg( occdat.getOcc(), "pt_nextseek", nextpt );
			}
		}
	}

	/**
	 * Makes pathSeek (or the point at ix_next_seek) current, and picks the next seek by pruning
	 * ahead. At the final index, current and next become the same object, which stops advancing.
	 */
	private void setSeek( KB kb, TriPoint pt, int ix_next_seek,
						   IPathSeek pathSeek )
    {
		d_posAtLastSeekUpdate.set( pt.p );

		IPathSeek seek;
		int next_seek_ix;
		IPathSeek next_seek;
		seek = pathSeek != null ? pathSeek : getSeekForIx( ix_next_seek );
		// If next is last seek point, we set seek point equal to next seek
		// point.
		if( ix_next_seek == d_steerPath.getNumPoints()-1 )
		{
			next_seek_ix = ix_next_seek;
			next_seek = seek;
		}
		else
		{
			next_seek_ix =
				PathGen.prunePoints( kb, d_steerPath, d_minWallDist, ix_next_seek );
			next_seek = getSeekForIx( next_seek_ix );
		}
		d_seek = seek;
		assert( d_seek != null );
		d_nextSeekIx = next_seek_ix;
		d_nextSeek = next_seek;
		d_seek.updateSeekPt( pt, 0, kb.getGeomMesh() );
    }

	private IPathSeek getSeekForIx( int ix )
    {
	    return d_steerPath.pointAt(ix);
    }

	private static Point3d ptProj( Point3d pos, Vector3d vel )
    {
		Point3d pt = new Point3d(pos);
		pt.add( vel );
	    return pt;
    }

	private static Point3d ptNear( Path p, Point3d pos )
    {
	    Point3d ptNear = new Point3d();
	    p.nearPt(pos, ptNear);
	    return ptNear;
    }

	/**
	 * Replans when there is no path or the planner asks. Otherwise, after a 0.5 hold-off, it
	 * replans only once the current seek point is no longer visible.
	 */
	private boolean needNewPath( KB kb, OccAgent occdat )
	{
		if( d_steerPath == null )
			return true;

		if( d_planner.needsNewPath( kb, occdat, d_lastPathStartTime ) )
			return true;

		// We'll let it follow its old plan for a bit.
		if( kb.getCurrentSimTime() - d_lastPathStartTime < MIN_PATH_RECALC_TIME )
		{
			return false;
		}


		if( ! d_seek.isVisible() )
		{
			return true;
		}

		return false;
	}


	/**
	    Squared distance of the location from the segment between the
	    projected position and the projected seek point.
	    @param pos
	    @param loc
	    @return
	 */
	private double getPathDeviationSq( Point3d pos, TriPoint loc )
	{
		// Calculate the deviation from path.
		// Get a point that is the projection of the seek point onto the tri
		// of the object
		Point3d seekPtProj = loc.tri.plane.project( d_seek.getSeekPt().p );
		Point3d posProj = loc.tri.plane.project( pos );
		// When the position projects onto the seek point, the segment is degenerate, so the raw
		// position is used.
		Point3d posProjOnLine = posProj.epsilonEquals( seekPtProj, 1e-6 ) ?
			pos : Inter.nearPointOnLineSeg( loc.p, posProj, seekPtProj );
		return loc.p.distanceSquared( posProjOnLine );
	}

}
