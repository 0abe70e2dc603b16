/*
 * Models a door between up to two occupiable egress spaces and finds where such doors can be
 * placed. A door is stored as two attached edges, a parameter along the first edge and a width.
 * DoorGeom turns these into a boundary through StrutUtil.calcStrutBoundary: two points give a thin
 * door, four give a quad between the edges. The static search methods query the domain's spatial
 * locator for rooms near a point, rank candidate room edges with getPotentialDoorLocs, and build
 * door geometry. A candidate is dropped when its mesh overlaps a room. updateTopo reruns this
 * search from the current boundary and copies the result in through imprintFrom. Drag handles
 * snapshot the geometry when a drag starts and restore it when the drag is not committed.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.geom.DisplayGeom;
import merlin.geom.Geometry;
import merlin.geom.IDisplayProps;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;
import merlin.manip.AHandle;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.Rectifier;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.HashPool;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * Egress connector whose connected rooms are held in two slots. An empty slot makes the door an
 * exit. Geometry changes fire changedEvt, and topology changes also fire a TOPOLOGY event so that
 * updateTopo can reattach rooms.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, Serializable, IManipulatable
{
	static final long serialVersionUID = 1L;

	/**
	 * Exit flag given at construction. It is copied by restoreFrom and imprintFrom and passed on
	 * to doors built by searches; isExit itself is derived only from the room slots.
	 */
	private boolean d_forceAsExit;
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	/**
	 * Parameter on edge 1 of the door's centre: setWidth spreads half the width on each side of
	 * it.
	 */
	private double d_tloc;
	/**
	 * Door width in length units; getUDWidth reports it in metres.
	 */
	private double d_width;

	/**
	 * Room on the edge 1 side; null leaves that side open.
	 */
	private IEgressOccupiable d_comp1;
	/**
	 * Room on the edge 2 side; it equals d_comp1 for a door found inside a single room.
	 */
	private IEgressOccupiable d_comp2;


	/**
	 * Property key that setProperty and getProperty compare by identity.
	 */
	public static final Object WIDTH = "EgressDoor.WIDTH";
	public static final Set<Object> PROP_TYPES = Sets.appendHS( AEgressComp.PROP_TYPES, WIDTH);


	/**
	 * Largest angle allowed between two door edges, and between an edge and the door plane;
	 * converted to radians wherever it is used.
	 */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble( 12., NonSI.DEGREE_ANGLE);
	/**
	 * Its normal is used to decide on which side of an edge another edge lies, and to reject edges
	 * that tilt out of the plane.
	 */
	private static final Plane3d s_doorPlane = new Plane3d( 0, 0, 1, 0);	// All doors are assumed to exist in this plane
	private static final Matrix4d s_doorPlaneWLXform = Geometry.getWorldToLocalXform( s_doorPlane);
	private static final Matrix4d s_doorPlaneLWXform = Geometry.getLocalToWorldXform( s_doorPlane);
	/**
	 * Axis directions used by transform's winding check and by DoorDist's direction tie-break.
	 */
	private static final Vector3d s_xDir = new Vector3d( 1, 0, 0);
	private static final Vector3d s_yDir = new Vector3d( 0, 1, 0);
	private static final Vector3d s_zDir = new Vector3d( 0, 0, 1);


	/**
	 * Value geometry of a door. The derived IGeom is built lazily on first use and cached, and
	 * most IGeom queries are delegated to it. Every field that feeds the cache is final, so the
	 * cache cannot drift from the fields.
	 */
	public static class DoorGeom implements IGeom
	{
		public final LineSeg d_attachedEdge1;
		public final LineSeg d_attachedEdge2;
		public final double d_tloc;
		public final double d_width;

		/**
		 * Cache filled by getGeom on first use.
		 */
		private IGeom d_geom;

		public DoorGeom( LineSeg attachedEdge1, double tloc, LineSeg attachedEdge2, double width)
		{
			d_attachedEdge1 = attachedEdge1;
			d_attachedEdge2 = attachedEdge2;
			d_tloc = tloc;
			d_width = width;
		}

		/**
		 * Valid exactly when StrutUtil can produce a boundary for these edges, tloc and width.
		 */
		public boolean isValid()
		{
			return getBoundary() != null;
		}

		public boolean isAxisAlignedBlock( Matrix4d xform)
		{
			return false;
		}

		public boolean isShell()
		{
			return true;
		}

		@Override
		public IGeom optimize( HashPool<Point3d> points)
		{
			// Identity checks on the optimized edges let this method return the same object when
			// pooling changed nothing.
			LineSeg attachedEdge1 = d_attachedEdge1.optimize( points);
			LineSeg attachedEdge2 = d_attachedEdge2.optimize( points);
			if( attachedEdge1 == d_attachedEdge1 && attachedEdge2 == d_attachedEdge2)
				return this;
			return new DoorGeom( attachedEdge1, d_tloc, attachedEdge2, d_width);
		}

		@Override
		public int getNumPrims( int type)
		{
			return getGeom().getNumPrims( type);
		}

		@Override
		public boolean canExplode()
		{
			return true;
		}

		@Override
		public Collection<IGeom> explode( Collection<IGeom> geom)
		{
			geom.add( getGeom());
			return geom;
		}

		@Override
		public AABox getBoundingBox( AABox box)
		{
			return getGeom().getBoundingBox( box);
		}

		public IDOG getDOG()
		{
			return IDOG.FREE;
		}

		/**
		 * Scales the width by the ratio between edge 1's transformed length and its original
		 * length. Example: width 1 on an edge of length 4 gives a scale of 0.25; if the transform
		 * stretches the edge to 8, the width becomes 2.
		 */
		@Override
		public IGeom transform( Matrix4d xform, boolean canOptimize)
		{
			double scale = d_width / d_attachedEdge1.length();
			Point3d p1 =  Util3D.xform( xform, d_attachedEdge1.p1);
			Point3d p2 =  Util3D.xform( xform, d_attachedEdge1.p2);
			LineSeg edge1 = new LineSeg( p1, p2);
			p1 =  Util3D.xform( xform, d_attachedEdge2.p1);
			p2 =  Util3D.xform( xform, d_attachedEdge2.p2);
			LineSeg edge2 = new LineSeg( p1, p2);
			double width = scale * edge1.length();
			double tloc = d_tloc;

			// The boundary is recomputed from the transformed edges to test its winding. A face
			// normal pointing against +z flips both edges and mirrors tloc (for example 0.3
			// becomes 0.7), so mirrored doors keep the same orientation.
			Point3d[] boundary = StrutUtil.calcStrutBoundary( edge1, edge2, d_tloc, width);
			if( boundary.length > 2)
			{
				Vector3d v1 = Util3D.vector( boundary[ 0], boundary[ 1]);
				Vector3d v2 = Util3D.vector( boundary[ 0], boundary[ 2]);
				Vector3d cross = Util3D.cross( v1, v2);
				cross.normalize();
				double dot = cross.dot( s_zDir);
				if( theUtil.lt0( dot, 1e-06))
				{
					edge1 = new LineSeg( edge1.p2, edge1.p1);
					edge2 = new LineSeg( edge2.p2, edge2.p1);
					tloc = 1 - d_tloc;
				}
			}

			return new DoorGeom( edge1, tloc, edge2, width);
		}

		@Override
		public boolean intersectsBox( IIsectFilter filter, Box3d box)
		{
			return getGeom().intersectsBox( filter, box);
		}

		@Override
		public void pickPoints( IIsectCollector bag, IIsectFilter filter, Object id, Point3d org, Point3d p1, Vector3d dir, ITest<AABox> tester) throws HaltException
		{
			getGeom().pickPoints( bag, filter, id, org, p1, dir, tester);
		}

		@Override
		public void find( ITest<AABox> tester, IResult<? super IPrimitive> result) throws HaltException
		{
			getGeom().find( tester, result);
		}

		@Override
		public void getAll( IResult<? super IPrimitive> result) throws HaltException
		{
			getGeom().getAll( result);
		}

		/**
		 * Lazily builds the door's display geometry and caches it on this instance.
		 */
		private IGeom getGeom()
		{
			if( d_geom != null)
				return d_geom;

			d_geom = getGeomUncached();
			return d_geom;
		}

		private IGeom getGeomUncached()
		{
			Point3d[] boundary = getBoundary();
			return getGeom( boundary);
		}

		/**
		 * A null boundary gives EmptyGeom and a two-point boundary gives a single segment. A
		 * four-point boundary gives one face plus the two side segments 1-2 and 3-0 that join the
		 * edges. The face is triangulated when the corners are not coplanar within 1e-6.
		 */
		public static IGeom getGeom( Point3d[] boundary)
		{

			if( boundary == null)
			{
				System.err.println( "[EgressDoor.getDisplayGeom()] getBoundary() is null");
				return EmptyGeom.INSTANCE;
			}

			if( boundary.length == 2)
			{
				return new LineSeg( boundary[ 0], boundary[ 1]);
			}

			List<IGeom> geos = new ArrayList<>( 3);
			Quad shell = new Quad( boundary[ 0], boundary[ 1], boundary[ 2], boundary[ 3]);
			if( Util3D.areCoplanar( 1e-06, boundary))
			{
				geos.add( shell);
			}
			else
			{
				IGeom smallFace = shell.triangulate( 0);
				geos.add( smallFace);
			}
			geos.add( new LineSeg( boundary[ 1], boundary[ 2]));
			geos.add( new LineSeg( boundary[ 3], boundary[ 0]));
			return new GeomGroup( geos);
		}

		/**
		 * Recomputed on every call; only the derived geometry is cached.
		 */
		public Point3d[] getBoundary()
		{
			return StrutUtil.calcStrutBoundary( d_attachedEdge1, d_attachedEdge2, d_tloc, d_width);
		}

		/**
		 * Faces go into group 0 and curves into group 1; doorOverlapsRoom uses this mesh.
		 */
		public Model asModel()
		{
			IGeom dg = getGeom();
			Model m = new Model();
			Collection<? extends IFace> faces = GeomUtil.explode( dg, IFace.class);
			for( IFace face : faces)
			{
				merlin.geom.GeomUtil.addFaceToModel( face, m, 0);
			}

			Collection<? extends ICurve> curves = GeomUtil.explode( dg, ICurve.class);
			for( ICurve curve : curves)
			{
				merlin.geom.GeomUtil.addCurveToModel( curve, m, 1);
			}
			return m;
		}
	}

	/**
	 * Stores the given edges by reference, fires no events and marks nothing dirty.
	 */
	public EgressDoor(
		String name,
		boolean isExit,
		IEgressOccupiable comp1,
		IEgressOccupiable comp2,
		LineSeg3D edge1,
		LineSeg3D edge2,
		double tloc,
		double width)
	{
		super( name);
		d_forceAsExit = isExit;
		d_comp1 = comp1;
		d_comp2 = comp2;
		d_attachedEdge1 = edge1;
		d_attachedEdge2 = edge2;
		d_tloc = tloc;
		d_width = width;
	}

	/**
	 * Uses setGeom with topoChanged false, so only a plain change event fires.
	 */
	public EgressDoor(
		String name,
		boolean isExit,
		IEgressOccupiable comp1,
		IEgressOccupiable comp2,
		DoorGeom geom)
	{
		super( name);
		d_forceAsExit = isExit;
		d_comp1 = comp1;
		d_comp2 = comp2;
		setGeom( geom, false);
	}

	/**
	 * Updates are paused so that the base restore and the geometry reset reach listeners as one
	 * change. setGeom(..., true) also marks the topology dirty. Room references are shared with
	 * the other door, not copied.
	 */
	@Override
	public void restoreFrom( Object other)
	{
		pauseUpdates();
		super.restoreFrom( other);
		EgressDoor door = (EgressDoor)other;
		d_forceAsExit = door.d_forceAsExit;
		d_comp1 = door.d_comp1;
		d_comp2 = door.d_comp2;
		setGeom( door.getGeom(), true);
		resumeUpdates();
	}


	public IEgressOccupiable getRoom1() { return d_comp1; }
	public IEgressOccupiable getRoom2() { return d_comp2; }

	public LineSeg3D getEdge1() { return d_attachedEdge1; }
	public LineSeg3D getEdge2() { return d_attachedEdge2; }
	public double getTLoc() { return d_tloc; }

	/**
	 * Topology is not written or read by these hooks.
	 */
	@Override public void writeTopology( ObjectOutputStream out) throws IOException {}
	@Override public void readTopology( ObjectInputStream in) throws IOException, ClassNotFoundException {}

	/**
	 * Makes both attached edges the same segment object.
	 */
	public void makeGeomValid()
	{
		d_attachedEdge2 = d_attachedEdge1;
	}

	/**
	 * Returns nothing for a room that is not connected. A thin door returns its single segment.
	 * Otherwise side 0-1 belongs to room 1 and side 2-3 to room 2; a door whose slots hold the
	 * same room returns both sides.
	 */
	@Override
	public Collection<? extends IParametric3D> getSharedEdges( IEgressOccupiable comp)
	{
		if( comp != d_comp1 && comp != d_comp2)
			return Collections.emptyList();

		Point3d[] boundary = getGeom().getBoundary();
		if( boundary.length == 2)
			return Arrays.asList( new LineSeg3D( boundary[ 0], boundary[ 1]));

		List<LineSeg3D> edges = new ArrayList<>( 2);
		if( comp == d_comp1)
			edges.add( new LineSeg3D( boundary[ 0], boundary[ 1]));
		if( comp == d_comp2)
			edges.add( new LineSeg3D( boundary[ 2], boundary[ 3]));
		return edges;
	}

	/**
	 * Rooms are attached only through constructors, imprintFrom and setForceAsExit, so this does
	 * nothing.
	 */
	@Override
	public void connectTo( IEgressObj comp)
	{
	}

	/**
	 * Clears every slot that holds the room, so both slots when the door lies inside one room. A
	 * change event fires even when neither slot matched.
	 */
	@Override
	public void disconnectFrom( IEgressObj comp)
	{
		if( !(comp instanceof IEgressOccupiable))
			return;

		IEgressOccupiable doorEntity = (IEgressOccupiable)comp;
		if( doorEntity == d_comp1)
			d_comp1 = null;
		if( doorEntity == d_comp2)
			d_comp2 = null;
		changedEvt();
	}

	/**
	 * Compares geometry exactly with == on tloc and width; the room slots and the exit flag are
	 * not compared here.
	 */
	@Override
	public boolean equals( Object other)
	{
		if( other == this)
			return true;

		if( !( other instanceof EgressDoor))
			return false;

		EgressDoor that = (EgressDoor)other;
		return super.equals( other)
			&& this.d_attachedEdge1.equals( that.d_attachedEdge1)
			&& this.d_attachedEdge2.equals( that.d_attachedEdge2)
			&& this.d_tloc == that.d_tloc
			&& this.d_width == that.d_width;
	}

	@Override
	@SneakyThrows
	public Object clone()
	{
		EgressDoor that = (EgressDoor)super.clone();
		that.d_attachedEdge1 = (LineSeg3D)that.d_attachedEdge1.clone();
		that.d_attachedEdge2 = (LineSeg3D)that.d_attachedEdge2.clone();
		that.d_comp2 = null;
		that.d_comp1 = null;
		return that;
	}

	/**
	 * Copies geometry from a door found by a search, then reattaches its rooms with updates
	 * paused. Both slots are cleared first. hasOpenSpots only tests for an empty slot, and d_comp2
	 * is still null at both checks, so each non-null room of the other door is taken over.
	 */
	private void imprintFrom( EgressDoor that)
	{
		d_forceAsExit = that.d_forceAsExit;
		d_attachedEdge1 = (LineSeg3D) that.d_attachedEdge1.clone();
		d_attachedEdge2 = (LineSeg3D) that.d_attachedEdge2.clone();
		d_tloc = that.d_tloc;
		d_width = that.d_width;

		pauseUpdates();

		d_comp2 = null;
		d_comp1 = null;
		if( that.d_comp1 != null)
		{
			if( hasOpenSpots( that.d_comp1.getClass()))
				d_comp1 = that.d_comp1;
		}
		if( that.d_comp2 != null)
		{
			if( hasOpenSpots( that.d_comp2.getClass()))
				d_comp2 = that.d_comp2;
		}
		changedEvt();
		resumeUpdates();
	}

	/**
	 * Fires the TOPOLOGY change kind rather than the plain change event.
	 */
	private void markTopoDirty()
	{
		changedEvt( MerlinData.TOPOLOGY);
	}

	/**
	 * Searches again from the current boundary. For a quad it first looks for room edges under
	 * boundary points 1 and 2 and tries to fit a door of the current width starting at the first
	 * point's parameter. If that fails it searches along the two side segments 1→0 and 3→2. A thin
	 * door searches only along its single segment. Internal results are ignored.
	 */
	private EgressDoor findDoor( Point3d[] allPoints)
	{
		EgressDoor newDoor = null;
		List<Point3d[]> edges = new ArrayList<>();
		if( allPoints.length > 2)
		{
			double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue( SI.RADIAN);
			Collection<DoorLoc> minLocs1 = findDoorLocs( (MerlinData)getDomain(), allPoints[ 1], 1e-06, true, maxEdgeAngle);
			Collection<DoorLoc> minLocs2 = findDoorLocs( (MerlinData)getDomain(), allPoints[ 2], 1e-06, true, maxEdgeAngle);
			if( !minLocs1.isEmpty() && !minLocs2.isEmpty())
			{
				for( DoorLoc loc1 : minLocs1)
				{
					LineSeg edge1 = loc1.edge;
					double t1 = loc1.edget;
					// End parameter of a run of d_width along edge1. Example: t1 0.2, width 1,
					// edge length 5 gives t2 0.4.
					double t2 = t1 + d_width/edge1.length();
					for( DoorLoc loc2 : minLocs2)
					{
						DoorSearchResult dsr = findBoundaryDoor( loc1.room, edge1, t1, t2, loc2.room, loc2.edge, maxEdgeAngle);
						if( dsr != null)
						{
							// A result marked as an exit leaves the second slot empty.
							IEgressOccupiable c2 = dsr.isExit ? null : loc2.room;
							newDoor = new EgressDoor( getName(), d_forceAsExit, loc1.room, c2, dsr.dg);
							break;
						}
					}
					if( newDoor != null)
						break;
				}
			}

			// The side-segment fallback runs only when the boundary-point search found nothing;
			// otherwise the edge list stays empty and the loop below is skipped.
			if( newDoor == null)
			{
				edges.add( new Point3d[] {allPoints[ 1], allPoints[ 0]});
				edges.add( new Point3d[] {allPoints[ 3], allPoints[ 2]});
			}
		}
		else
		{
			edges.add( new Point3d[] {allPoints[ 1], allPoints[ 0]});
		}

		// Try to find a door on each of the door extension edges
		double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue( SI.RADIAN);
		for( Point3d[] edge1 : edges)
		{
			SearchResult result = findDoor( (MerlinData)getDomain(), edge1[ 0], edge1[ 1], getName(), d_forceAsExit, maxEdgeAngle, 1e-06, true);
			if( result != null && !result.internal)
			{
				newDoor = result.door;
				break;
			}
		}
		return newDoor;
	}

	/**
	 * With no door found, an unconnected copy is imprinted, which leaves both slots null so isExit
	 * reports true. Always returns true.
	 */
	@Override
	public boolean updateTopo()
	{
		EgressDoor newDoor = findDoor( getGeom().getBoundary());

		if( newDoor != null)
			imprintFrom( newDoor);
		else
			imprintFrom( new EgressDoor( getName(), d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, d_tloc, d_width));

		return true;
	}

	/**
	 * Ignores the type: any empty slot counts as an open spot.
	 */
	@Override
	public boolean hasOpenSpots( Class<? extends IEgressObj> type)
	{
		// Assumes connections with IEgressOccupiable
		return d_comp1 == null || d_comp2 == null;
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] { IEgressOccupiable.class};
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		if( d_comp1 != null && d_comp2 != null)
			return Arrays.asList( d_comp1, d_comp2);
		if( d_comp1 != null)
			return Arrays.asList( d_comp1);
		if( d_comp2 != null)
			return Arrays.asList( d_comp2);
		return Collections.emptyList();
	}

	@Override
	public IEgressOccupiable[] getConnectedComps()
	{
		IEgressOccupiable[] comps = new IEgressOccupiable[ 2];
		comps[ 0] = d_comp1;
		comps[ 1] = d_comp2;
		return comps;
	}

	/**
	 * True whenever either slot is empty; d_forceAsExit is not read.
	 */
	@Override
	public boolean isExit()
	{
		return d_comp2 == null || d_comp1 == null;
	}

	public boolean isThin()
	{
		// A thin door's boundary is a single segment
		return getGeom().getBoundary().length == 2;
	}

	/**
	 * Does nothing when the flag is unchanged. When both rooms are set, edge 2 is made the same
	 * segment as edge 1 and room 2 the same object as room 1. The topology is then marked dirty so
	 * that updateTopo can reattach rooms.
	 */
	public void setForceAsExit( boolean isExit)
	{
		if( isExit == d_forceAsExit)
			return;

		d_forceAsExit = isExit;
		if( d_comp1 != null && d_comp2 != null)
		{
			d_attachedEdge2 = d_attachedEdge1;
			d_comp2 = d_comp1;
		}

		markTopoDirty();
		changedEvt();
	}

	@Override
	public void getConnectors( Collection<? super IEgressConnector> conns)
	{
		conns.add( this);
	}

	@Override
	public UnitDouble getUDWidth()
	{
		return new UnitDouble( getWidth(), SI.METER);
	}
	public double getWidth() { return d_width; }
	/**
	 * !(width > 0) rejects zero, negative and NaN widths. The range is centred on d_tloc. Example:
	 * tloc 0.5, width 1, edge length 4 gives t 0.375 to 0.625. The stored width and tloc come from
	 * calcStrutParam, so they can differ from the request. Nothing changes when no strut or
	 * boundary can be made.
	 */
	public void setWidth( double width)
	{
		if( d_width == width || !( width > 0))
			return;

		double t1 = d_tloc - 0.5 * width / d_attachedEdge1.length();
		double t2 = d_tloc + 0.5 * width / d_attachedEdge1.length();
		StrutUtil.StrutParam param = StrutUtil.calcStrutParam( convert( d_attachedEdge1), convert( d_attachedEdge2), t1, t2, 0.0, true);
		if( param == null)
			return;

		Point3d[] boundary = StrutUtil.calcStrutBoundary( convert( d_attachedEdge1), convert( d_attachedEdge2), param.midt, param.width);
		if( boundary == null)
			return;

		d_width = param.width;
		d_tloc = param.midt;

		markTopoDirty();
		changedEvt();
	}

	/**
	 * Default deserialization only; the room references are part of the default form.
	 */
	private void readObject( ObjectInputStream aStream) throws IOException, ClassNotFoundException
	{
		aStream.defaultReadObject();
	}

	public boolean isWalkable( Point3d point)
	{
		return false;
	}

	/**
	 * Finds rooms whose geometry lies within radius of the point, then returns their candidate
	 * edges in DoorDist order: nearest first, then longest edge first. evenNotOK is passed to the
	 * locator unchanged.
	 */
	private static Collection<DoorLoc> findDoorLocs( 
		MerlinData domain, 
		Point3d point, 
		double radius, 
		boolean evenNotOK,
		double maxEdgeAngle)
	{
		PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<>( point, radius, IEgressOccupiable.class);
		domain.geomLocation.getLocator().find( finder.test, finder.result, evenNotOK);
		Collection<DoorLoc> minLocs = getPotentialDoorLocs( finder.getResults().keySet(), point, radius, maxEdgeAngle).values();
		return minLocs;
	}

	/**
	 * Builds a door whose ends lie at the two points, each point located on a room edge. Pairs
	 * whose points lie within 1e-6 of their edges and whose edges are aligned are tried first,
	 * then all other pairings. The first exit found is kept aside while the search goes on. A
	 * later connecting door is returned if it is thin, or if no exit was kept aside. Otherwise the
	 * kept exit, or null, is returned. The result is never marked internal.
	 */
	public static SearchResult findDoor( 
		MerlinData domain, 
		Point3d firstPoint, 
		Point3d lastPoint,
		String name, 
		boolean exit, 
		double maxEdgeAngle, 
		double radius, 
		boolean evenNotOK)
	{
		Collection<DoorLoc> minLocs1 = findDoorLocs( domain, firstPoint, radius, evenNotOK, maxEdgeAngle);
		if( minLocs1.isEmpty())
			return null;
		Collection<DoorLoc> minLocs2 = findDoorLocs( domain, lastPoint, radius, evenNotOK, maxEdgeAngle);
		if( minLocs2.isEmpty())
			return null;

		// Holds at most every pairing of the two candidate lists.
		List<Pair<DoorLoc,DoorLoc>> validLocs = new ArrayList<>( minLocs1.size() * minLocs2.size());
		for( DoorLoc loc1 : minLocs1)
		{
			LineSeg edge1 = loc1.edge;
			Point3d nearestP1 = Inter3D.nearestPointOnLineSeg( edge1.p1, edge1.p2, firstPoint);
			double distSq = nearestP1.distanceSquared( firstPoint);
			// 1e-12 is the square of the 1e-6 distance tolerance.
			if( distSq > 1e-12)
				continue;

			for( DoorLoc loc2 : minLocs2)
			{
				LineSeg edge2 = loc2.edge;
				Point3d nearestP2 = Inter3D.nearestPointOnLineSeg( edge2.p1, edge2.p2, lastPoint);
				double distSq2 = nearestP2.distanceSquared( lastPoint);
				if( distSq2 > 1e-12)
					continue;

				Vector3d tangent1 = edge1.getTangent( 0, ICurve.Orient.POSITIVE, false);
				Vector3d tangent2 = edge2.getTangent( 0, ICurve.Orient.POSITIVE, false);

				// Both tangents should be aligned
				if( Util3D.areAligned( edge1.p1, tangent1, edge2.p1, tangent2, 1e-06))
					validLocs.add( new Pair<>( loc1, loc2));
			}
		}

		for( DoorLoc loc1 : minLocs1)
		{
			for( DoorLoc loc2 : minLocs2)
			{
				Pair<DoorLoc, DoorLoc> edges = new Pair<>( loc1, loc2);
				if( !validLocs.contains( edges))
					validLocs.add( edges);
			}
		}

		// First exit door found; it is returned only if no better connecting door is found.
		SearchResult placeholder = null;
		for( Pair<DoorLoc, DoorLoc> valid : validLocs)
		{
			DoorLoc loc1 = valid.v1;
			DoorLoc loc2 = valid.v2;
			DoorSearchResult dsr1 = findBoundaryDoor( loc1.room, loc1.edge, loc1.edget, loc2.room, loc2.edge, loc2.edget, maxEdgeAngle);
			if( dsr1 == null)
				continue;

			IEgressOccupiable c2 = dsr1.isExit ? null : loc2.room;
			EgressDoor door1 = new EgressDoor( name, exit, loc1.room, c2, dsr1.dg);
			SearchResult result = new SearchResult( false, door1);

			if( door1.isExit() && placeholder == null)
			{
				placeholder = result;
				continue;	// Continue searching for a non-exit
			}
			if( !door1.isExit() && (door1.isThin() || placeholder == null))
				return result;
		}

		return placeholder;
	}

	/**
	 * Searches within r = initExtent/2 + 1e-6 of the point; for example, initExtent 0.3 gives r
	 * 0.150001. Edges the point lies on, within 1e-6, are tried first through the edge-based
	 * findDoor. Then a door inside each found room is tried, then farther edges in ranked order.
	 * The first success is returned.
	 */
	public static SearchResult findDoor(
		MerlinData domain,
		Point3d point,
		String name,
		boolean exit, 
		double angle,
		double width,
		double thickness,
		double initExtent,
		double maxEdgeAngle,
		boolean even)
	{
		double r = initExtent*0.5 + 1e-06;
		PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<>( point, r, IEgressOccupiable.class);
		domain.geomLocation.getLocator().find( finder.test, finder.result, even);
		if( finder.getResults().isEmpty())
			return null;

		TreeMap<DoorDist, DoorLoc> locs = getPotentialDoorLocs( finder.getResults().keySet(), point, r, maxEdgeAngle);
		// Try to process a close door first
		for( Map.Entry<DoorDist, DoorLoc> entry : locs.entrySet())
		{
			// Entries are sorted by distance, so the first entry past 1e-6 ends the near pass.
			if( entry.getKey().d_dist > 1e-06)
				break;

			DoorLoc loc = entry.getValue();
			SearchResult door = findDoor( domain, loc.room, loc.edge, loc.edget, name, exit, angle, width, thickness, initExtent, maxEdgeAngle, even);
			if( door != null)
				return door;
		}
		for( IEgressOccupiable comp : finder.getResults().keySet())
		{
			EgressDoor internalDoor = findInternalDoor( name, comp, point, angle, width, thickness, initExtent);
			if( internalDoor != null)
				return new SearchResult( true, internalDoor);
		}
		// Try to process a far door later
		for( Map.Entry<DoorDist, DoorLoc> entry : locs.entrySet())
		{
			if( entry.getKey().d_dist <= 1e-06)
				continue;

			DoorLoc loc = entry.getValue();
			SearchResult door = findDoor( domain, loc.room, loc.edge, loc.edget, name, exit, angle, width, thickness, initExtent, maxEdgeAngle, even);
			if( door != null)
				return door;
		}

		return null;
	}

	/**
	 * A non-exit request first tries a boundary door into an adjacent room. A door with thickness
	 * exactly 0.0 then falls back to a thin exit built along the attached edge from tloc over the
	 * width: both edges are that edge and the second room is null. Any other case returns null.
	 */
	public static SearchResult findDoor( MerlinData domain, IEgressOccupiable comp, LineSeg attachedEdge, double tloc, String name, boolean isExit, double angle, double width, double thickness, double initExtent, double maxEdgeAngle, boolean even)
	{
		EgressDoor newDoor = null;
		if( !isExit)
		{
			newDoor = findBoundaryDoor( domain, name, comp, attachedEdge, tloc, angle, width, thickness, initExtent, maxEdgeAngle, even);
		}
		if( newDoor == null && thickness == 0.0)
		{
			// no adjacent room found
			StrutUtil.StrutParam param = StrutUtil.toStrutParam( attachedEdge, Geometry.getEdgeSegment( attachedEdge, tloc, tloc + width / attachedEdge.length(), 0, 1, angle, true));
			if( param != null)
			{
				// found exit door
				LineSeg3D edge3 = convert( attachedEdge);
				newDoor = new EgressDoor( name, isExit, comp, null, edge3, edge3, param.midt, param.width);
			}
		}

		if( newDoor == null)
			return null;

		return new SearchResult( false, newDoor);
	}

	/**
	 * Returns the best candidate on one room as {LineSeg, Double parameter}, or null when no edge
	 * qualifies.
	 */
	public static Object[] getPotentialDoorLoc( IEgressOccupiable comp, Point3d point, double r, double maxEdgeAngle)
	{
		Collection<DoorLoc> locs = getPotentialDoorLocs( Arrays.asList( comp), point, r, maxEdgeAngle).values();
		if( locs.isEmpty())
			return null;
		DoorLoc loc = locs.iterator().next();
		return new Object[] { loc.edge, loc.edget};
	}

	/**
	 * The comparator never returns 0, so equal keys do not replace each other. A later equal key
	 * sorts before the earlier one, and get or containsKey cannot find entries, so callers only
	 * iterate. Example: putting depth 0.2 twice keeps both, newest first.
	 */
	private static <T> TreeMap<Double, T> newUniqueAllowedMap()
	{
		return new TreeMap<>( 
			new Comparator<Double>()
			{
				@Override
				public int compare( Double v1, Double v2)
				{
					int result = Double.compare( v1, v2);
					return result == 0 ? -1 : result;
				}
			});
	}

	/**
	 * @return a map - sorted by distance to point, then by descending edge length
	 */
	public static TreeMap<DoorDist, DoorLoc> getPotentialDoorLocs( 
		Collection<? extends IEgressOccupiable> comps, 
		Point3d point,
		double maxDist,
		double maxEdgeAngle)
	{
		TreeMap<DoorDist, DoorLoc> locs = new TreeMap<>();
		for( IEgressOccupiable comp : comps)
		{
			// Every edge of every room is a candidate; degenerate, steep or out-of-range edges are
			// filtered below.
			for( LineSeg edge : GeomUtil.convertToLineSegs( 0.1, comp.getGeom()))
			{
				// Eliminate degenerate edges
				if( edge.p1.epsilonEquals( edge.p2, 1e-06))
					continue;
				Vector3d tangent = edge.getTangent( 0, ICurve.Orient.POSITIVE, false);

				// Filter out edges too steep relative to the door plane
				double angle = Util3D.angleWithPlane( s_doorPlane, tangent, 1e-06);
				if( theUtil.gt( angle, maxEdgeAngle, 1e-06))
					continue;

				// Parameter of the point's projection onto the edge line. Projections that
				// clampTIfValid rejects come back as NaN and are skipped.
				double t1 = Inter3D.nearestTOnLine( edge.p1, tangent, point);
				t1 = Util.clampTIfValid( t1, 0, 1, 1e-06);
				if( Double.isNaN( t1))
					continue;

				Point3d p1 = Util3D.linePoint( edge.p1, tangent, t1);
				double dist = p1.distance( point);

				// Strictly closer than maxDist. A DoorDist key never compares equal, so each edge
				// found gets its own entry.
				if( dist < maxDist)
				{
					locs.put( new DoorDist( dist, edge), new DoorLoc( comp, edge, t1));
				}
			}
		}
		return locs;
	}

	/**
	 * Looks for an opening inside one room between two parallel room edges near the point. The
	 * edges must lie side by side in the door plane, and their gap must pass Util.checkRange with
	 * angle and width. They must overlap along edge 1, and the opening's span must pass checkRange
	 * with thickness and length. The point must lie in the opening and the struts must not cross
	 * other room edges. The door connects the room to itself, with tloc 0.5 and the strut length
	 * as width.
	 */
	public static EgressDoor findInternalDoor( 
		String name, 
		IEgressOccupiable comp, 
		Point3d point,
		double angle,
		double width,
		double thickness,
		double length)
	{
		// Both edges must lie within the diagonal of a length-by-width box from the point,
		// compared as squares.
		double sqDistAllowed = length*length + width*width;
		if( !comp.isWalkable( point))
			return null;

		List<LineSeg> edges = GeomUtil.convertToLineSegs( 0.1, comp.getGeom());
		for( int i = 0; i < edges.size(); i++)
		{
			LineSeg edge1 = edges.get( i);

			// Point must be relatively close to this edge
			Point3d nearestP1 = Inter3D.nearestPointOnLineSeg( edge1.p1, edge1.p2, point);
			double distSq = nearestP1.distanceSquared( point);
			if( theUtil.gt( distSq, sqDistAllowed, 1e-06))
				continue;
	
			Vector3d tangent1 = edge1.getTangent( 0, ICurve.Orient.POSITIVE, false);
			Vector3d dir1 = Util3D.normalize( tangent1);
			for( int j = i + 1; j < edges.size(); j++)
			{
				LineSeg edge2 = edges.get( j);
				// Point must be relatively close to edge
				Point3d nearestP2 = Inter3D.nearestPointOnLineSeg( edge2.p1, edge2.p2, point);
				double distSq2 = nearestP2.distanceSquared( point);
				if( theUtil.gt( distSq2, sqDistAllowed, 1e-06))
					continue;
	
				Vector3d tangent2 = edge2.getTangent( 0, ICurve.Orient.POSITIVE, false);
				if( !Util3D.areParallel( tangent1, tangent2, 1e-06))
					continue;

				// The crossing of the unit offset between the edges with edge 1's direction must
				// point along the plane normal, so edge 2 lies in the plane on one chosen side of
				// edge 1.
				Vector3d perp = Util3D.vectorN( edge2.p1, edge1.p1);
				perp.cross( perp, dir1);

				// All doors exist on 2D plane, so the perp door opening must be perp to plane
				if( !Util3D.pointSameDir( perp, s_doorPlane.getNormal(), 1e-06))
					continue;

				// Try to find an internal door
				Point3d linePoint1 = Inter3D.nearestPointOnLine( edge1.p1, tangent1, edge2.p1);
				double dist = linePoint1.distance( edge2.p1);
				if( !Util.checkRange( angle, width, dist, 1e-06))
					continue;

				double t1 = Inter3D.nearestTOnLineSeg( edge1.p1, edge1.p2, edge2.p1);
				double t2 = Inter3D.nearestTOnLineSeg( edge1.p1, edge1.p2, edge2.p2);
				// Projections of edge 2's ends onto edge 1, sorted. Example: 1.2 and 0.3 become
				// [0.3, 1.2], which is kept because 0.3 < 1 and 1.2 > 0; a range entirely at or
				// beyond either end is skipped.
				double[] ts = Util.rectify( new double[] { t1, t2});
				if( theUtil.ge( ts[ 0], 1, 1e-06) 
					|| theUtil.le0( ts[ 1], 1e-06))
					continue;

				// p1 and p2 lie on edge 1, and p3 and p4 are their projections onto edge 2;
				// together they form the opening quad p1, p3, p4, p2.
				Point3d p1 = edge1.evaluate( ts[ 0]);
				Point3d p2 = edge1.evaluate( ts[ 1]);
				Point3d p3 = Inter3D.nearestPointOnLineSeg( edge2.p1, edge2.p2, p1);
				Point3d p4 = Inter3D.nearestPointOnLineSeg( edge2.p1, edge2.p2, p2);

				if( !Util.checkRange( thickness, length, p1.distance( p2), 1e-06))
					continue;

				if( !Inter3D.pointInPoly( 1e-06, point, new Point3d[] { p1, p3, p4, p2}))
					continue;

				// Check intersection with comp's other edges
				if( linesIntersectBoundary( comp, p1, p3, p2, p4, edge1, edge2))
					continue;

				LineSeg3D innerStrut = new LineSeg3D( p1, p3);
				LineSeg3D outerStrut = new LineSeg3D( p2, p4);
				Util3D.getMidPoint( p1, p3);
				double tloc = 0.5;
				return new EgressDoor( name, false, comp, comp, innerStrut, outerStrut, tloc, p1.distance( p3));
			}
		}
		return null;
	}

	/**
	 * Reports whether segment p1-p2 or p3-p4 crosses any room edge. A hit counts only when the
	 * room-edge parameter is not at 0 or 1 within 1e-6 and the segment parameter lies strictly
	 * between 1e-6 and 0.999999. Contact at endpoints, such as strut ends resting on the door's
	 * own edges, is therefore not a crossing.
	 */
	private static boolean linesIntersectBoundary( 
		IEgressOccupiable comp, 
		Point3d p1,
		Point3d p2,
		Point3d p3,
		Point3d p4,
		LineSeg... ignoreEdges)
	{
		for( LineSeg other : GeomUtil.convertToLineSegs( 0.1, comp.getGeom()))
		{
			for( LineSeg ignoredEdge : ignoreEdges)
			{
				if( other.equals( ignoredEdge, false))
					if( false)
						continue;
			}
			double[] ts1 = Inter3D.lineSegLineSegIntersection( other.p1, other.p2, p1, p2, 1e-06);
			if( ts1 != null)
			{
				if( !theUtil.eq0( ts1[ 0], 1e-06) && !theUtil.eq( ts1[ 0], 1, 1e-06) 
					&& ts1[ 1] > 1e-06 && ts1[ 1] < 0.999999)
					return true;
			}
			double[] ts2 = Inter3D.lineSegLineSegIntersection( other.p1, other.p2, p3, p4, 1e-06);
			if( ts2 != null)
			{
				if( !theUtil.eq0( ts2[ 0], 1e-06) && !theUtil.eq( ts2[ 0], 1, 1e-06) 
					&& ts2[ 1] > 1e-06 && ts2[ 1] < 0.999999)
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds a door from the attached edge across to a nearby room. Candidate edges must be within
	 * maxEdgeAngle of the attached edge. Edges off the attached edge's line must lie on the side
	 * opposite the plane normal and must not run the same way. The strut must form a boundary, and
	 * a quad's depth must pass Util.checkRange with thickness and initExtent. Candidates are tried
	 * shallowest first, thin ones as depth 0. The first that overlaps neither room is returned.
	 */
	public static EgressDoor findBoundaryDoor( 
		MerlinData domain, 
		String name, 
		IEgressOccupiable comp, 
		LineSeg attachedEdge, 
		double tloc, 
		double angle, 
		double width, 
		double thickness, 
		double initExtent, 
		double maxEdgeAngle, 
		boolean even)
	{
		if( domain == null)
			return null;

		// The normalized tangent (true) is used for angles and for the side test below.
		Vector3d tangent = attachedEdge.getTangent( 0, ICurve.Orient.POSITIVE, true);
		Point3d transformedStart = Util3D.linesegPoint( attachedEdge.p1, attachedEdge.p2, tloc);

		Collection<? extends IEgressOccupiable> comps = findTouchingRooms( domain, transformedStart, attachedEdge, initExtent, even);
		TreeMap<Double, Pair<DoorGeom, IEgressOccupiable>> validLocs = newUniqueAllowedMap();
		for( IEgressOccupiable comp2 : comps)
		{
			for( LineSeg edge2 : GeomUtil.convertToLineSegs( 0.1, comp2.getGeom()))
			{
				// Ignore same edges
				if( comp == comp2 && attachedEdge.equals( edge2, true))
					continue;

				// Is parallel
				Vector3d tangent2 = edge2.getTangent( 0, ICurve.Orient.POSITIVE, true);
				double angleFromHoriz = Util3D.lineAngle( tangent, tangent2);
				if( angleFromHoriz > maxEdgeAngle)
					continue;

				// Is on same plane
				Vector3d perp = Util3D.vectorN( edge2.p1, attachedEdge.p1);
				perp.cross( perp, tangent);
				if( !Util3D.isVecZero( perp))
				{
					if( Util3D.pointSameDir( perp, s_doorPlane.getNormal(), 1e-06))
						continue;
	
					if( Util3D.pointSameDir( tangent, edge2.getTangent( 0, ICurve.Orient.POSITIVE, false), 1e-06))
						continue;
				}

				// End parameter of a run of the requested width. Example: tloc 0.2, width 0.9,
				// edge length 3 gives 0.5.
				double initEnd = tloc + width / attachedEdge.length();
				StrutUtil.StrutParam param = StrutUtil.calcStrutParam( attachedEdge, edge2, tloc, initEnd, angle, true);
				if( param == null)
					continue;

				Point3d[] boundary = StrutUtil.calcStrutBoundary( attachedEdge, edge2, param.midt, param.width);
				if( boundary == null)
					continue;

				double doorDim = 0;
				if( boundary.length == 4)
				{
					// Depth is the longer of the two side segments 0-3 and 1-2.
					double dim1 = boundary[ 0].distance( boundary[ 3]);
					double dim2 = boundary[ 1].distance( boundary[ 2]);
					doorDim = Math.max( dim1, dim2);
					if( !Util.checkRange( thickness, initExtent, doorDim, 1e-06))
						continue;
				}

				DoorGeom door = new DoorGeom( attachedEdge, param.midt, edge2, param.width);
				validLocs.put( doorDim, new Pair<>( door, comp2));
			}
		}

		for( Pair<DoorGeom, IEgressOccupiable> entry : validLocs.values())
		{
			if( !doorOverlapsRooms( entry.v1, comp, entry.v2))
			{
				return new EgressDoor( name, false, comp, entry.v2, entry.v1);
			}
		}
		return null;
	}

	/**
	 * Converts the second location into the matching parameter on the first edge through
	 * StrutUtil.getCorrespondingT, so the door spans tloc to that parameter. NaN means the edges
	 * have no corresponding point.
	 */
	private static DoorSearchResult findBoundaryDoor(
		IEgressOccupiable comp, 
		LineSeg attachedEdge, 
		double tloc, 
		IEgressOccupiable comp2, 
		LineSeg attachedEdge2,
		double tloc2,
		double maxEdgeAngle)
	{
		attachedEdge.evaluate( tloc);
		Point3d point = attachedEdge2.evaluate( tloc2);
		double t1 = StrutUtil.getCorrespondingT( attachedEdge2, attachedEdge, point);
		if( Double.isNaN( t1))
			return null;

		return findBoundaryDoor( comp, attachedEdge, tloc, t1, comp2, attachedEdge2, maxEdgeAngle);
	}

	/**
	 * Builds door geometry from parameters t1 and t2 on edge1 to edge2 with no angle slack. It
	 * returns null if the edges exceed maxEdgeAngle, no strut or boundary forms, or the door
	 * overlaps a room. The same edge of the same room is treated as a standalone door, so comp2
	 * becomes null and the result is an exit.
	 */
	private static DoorSearchResult findBoundaryDoor(
		IEgressOccupiable comp1, 
		LineSeg edge1,
		double t1,
		double t2,
		IEgressOccupiable comp2, 
		LineSeg edge2,
		double maxEdgeAngle)
	{
		Vector3d tanget1 = edge1.getTangent( 0, ICurve.Orient.POSITIVE, true);
		Vector3d tanget2 = edge2.getTangent( 0, ICurve.Orient.POSITIVE, true);
		double angle = Util3D.lineAngle( tanget1, tanget2);
		if( angle > maxEdgeAngle)
			return null;

		StrutUtil.StrutParam param = StrutUtil.calcStrutParam( edge1, edge2, t1, t2, 0.0, false);
		if( param == null)
			return null;

		Point3d[] boundary = StrutUtil.calcStrutBoundary( edge1, edge2, param.midt, param.width);
		if( boundary == null)
			return null;

		if( comp1 == comp2 && edge1.equals( edge2, true))
			comp2 = null;
		DoorGeom door = new DoorGeom( edge1, param.midt, edge2, param.width);
		if( doorOverlapsRooms( door, comp1, comp2))
			return null;

		return new DoorSearchResult( door, comp2 == null);
	}

	/**
	 * The second room is tested only when it is a different object, which avoids testing the same
	 * room twice for internal doors.
	 */
	private static boolean doorOverlapsRooms( 
		DoorGeom door, 
		IEgressOccupiable comp1,
		IEgressOccupiable comp2)
	{
		if( doorOverlapsRoom( door, comp1))
			return true;

		if( comp2 != comp1)
			if( doorOverlapsRoom( door, comp2))
				return true;

		return false;
	}

	/**
	 * Tags every face of the door mesh with group Integer.MAX_VALUE, merges it into a copy of the
	 * room's mesh, and reports overlap when any merged face belongs to that group and at least one
	 * other. Copies are used so the room's own model is not changed. A door mesh without faces,
	 * such as a thin door, never overlaps.
	 */
	private static boolean doorOverlapsRoom( 
		DoorGeom dg,
		IEgressOccupiable comp)
	{
		// Standalone doors do not overlap
		if( comp == null)
			return false;

		Model rm = dg.asModel();
		Collection<? extends Face> faces = rm.getFaces();
		if( faces.isEmpty())
			return false;

		// Assign a fake partition id to door's mesh model
		Model doorModel = (Model)rm.clone();
		int[] parts = new int[] { Integer.MAX_VALUE};
		for( Iterator<? extends Face> it = doorModel.getFaces().iterator(); it.hasNext();)
		{
			Face f = it.next();
			f.groups = parts;
		}

		// Cut entity by door mesh model
		Model compModel = (Model)comp.getModel().clone();
		compModel.merge( doorModel);

		// Find the faces that are part of the door volume
		for( Iterator<? extends Face> it = compModel.getFaces().iterator(); it.hasNext();)
		{
			Face f = it.next();

			// If touching the door volume, returns true, the new door overlaps
			if( f.partOfGroup( Integer.MAX_VALUE) && f.groups.length > 1)
				return true;
		}
		return false;
	}

	/**
	 * Collects the rooms that meet a box through p1 across the edge, reaching width + 1e-6 to each
	 * side in the door plane. The box is padded by 0.001 on every axis so a box flat in z still
	 * has volume. Example: edge along x at the origin, width 0.5 gives (-0.001, -0.501001, -0.001)
	 * to (0.001, 0.501001, 0.001).
	 */
	private static Collection<IEgressOccupiable> findTouchingRooms( 
		MerlinData domain, 
		Point3d p1, 
		LineSeg edge, 
		double width, 
		boolean even)
	{
		// Identity set, so a room found more than once is kept once, in discovery order.
		Collection<IEgressOccupiable> comps = new LinkedIdentityHashSet<>();

		Vector3d parallel = edge.getTangent( 0, ICurve.Orient.POSITIVE, true);
		Vector3d dir = Util3D.cross( parallel, s_doorPlane.getNormal());
		dir.normalize();
		Vector3d v = Util3D.scale( dir, width + 1e-06);
		Point3d p2 = Util3D.sub( p1, v);
		p1 = Util3D.add( p1, v);
		Rectifier.rectify( p1, p2);
		p1.x -= 0.001;
		p2.x += 0.001;
		p1.y -= 0.001;
		p2.y += 0.001;
		p1.z -= 0.001;
		p2.z += 0.001;
		AABox box = new AABox( p1, p2);
		Box3d test = new Box3d( box);
		domain.geomLocation.getLocator().find( test, new CollResult<>( comps, IEgressOccupiable.class), even);
		
		return comps;
	}

	/**
	 * A new DoorGeom is built on each call, so its display cache lasts only as long as the caller
	 * keeps it.
	 */
	@Override
	public DoorGeom getGeom()
	{
		return new DoorGeom( convert( d_attachedEdge1), d_tloc, convert( d_attachedEdge2), d_width);
	}

	@Override
	public void setGeom( IGeom geom)
	{
		if( !( geom instanceof DoorGeom))
			return;

		setGeom( (DoorGeom)geom, true);
	}

	/**
	 * Always fires a change event; the TOPOLOGY event fires only when topoChanged, which handles
	 * pass as false during drags.
	 */
	public void setGeom( DoorGeom dg, boolean topoChanged)
	{
		d_attachedEdge1 = convert( dg.d_attachedEdge1);
		d_attachedEdge2 = convert( dg.d_attachedEdge2);
		d_tloc = dg.d_tloc;
		d_width = dg.d_width;
		if( topoChanged)
			markTopoDirty();
		changedEvt();
	}

	/**
	 * Returns EMPTY when the geometry reports no primitives of the first queried type. The
	 * geometry is lifted 0.001 along z before drawing. Without faces the door is a single edge
	 * styled as an exit or thin door; otherwise faces get exit or thick-door styling with the
	 * door's colour and curves get boundary styling. The builder counts match each style to its
	 * primitives in order.
	 */
	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps strategy)
	{
		IGeom geom = getGeom();
		if( geom.getNumPrims( 7) == 0)
			return DisplayGeom.EMPTY;

		// Offset the geometry slightly along z
		Matrix4d offset = Util.translateMat( 0, 0, 0.001);
		geom = geom.transform( offset, false);

		int numFaces = geom.getNumPrims( 1);
		int numCurves = geom.getNumPrims( 2);
		if( numFaces == 0)
		{
			assert numCurves == 1;
			IPrimProps props = strategy.getEdgeProps( this, isExit() ? IDisplayProps.EgressType.EXIT_DOOR : IDisplayProps.EgressType.THIN_DOOR);
			return new DisplayGeom( geom, props);
		}

		IPrimProps fprops = strategy.getFaceProps( this, isExit() ? IDisplayProps.EgressType.EXIT_DOOR : IDisplayProps.EgressType.THICK_DOOR, getColor());
		IPrimProps eprops = strategy.getEdgeProps( this, IDisplayProps.EgressType.BOUNDARY);
		IPropsSrc.Builder builder = new IPropsSrc.Builder();
		builder.add( fprops, numFaces);
		builder.add( eprops, numCurves);
		return new DisplayGeom( geom, builder);
	}

	/**
	 * A quad is reduced to the line through the midpoints of its two side segments. explodePercent
	 * does not affect the result.
	 */
	@Override
	public IGeom getInfernoGeom( double explodePercent)
	{
		Point3d[] boundary = getGeom().getBoundary();
		if( boundary.length == 4)
		{
			Point3d midEdge1 = Util3D.getMidPoint( boundary[ 1], boundary[ 2]);
			Point3d midEdge2 = Util3D.getMidPoint( boundary[ 3], boundary[ 0]);
			boundary = new Point3d[] { midEdge1, midEdge2};
		}

		return new LineSeg( boundary[ 0], boundary[ 1]);
	}

	/**
	 * Returns null for a thin door. When the rooms differ, the quad is split at the side
	 * midpoints: room 1 gets the half along side 0-1 and room 2 the half along side 2-3. A door
	 * inside one room gives that room the whole quad. Faces go into group 0 and curves into group
	 * 1 of an unnamed EgressRoom.
	 */
	@Override
	public EgressRoom getExtraGeom( IEgressOccupiable comp)
	{
		Point3d[] boundary = getGeom().getBoundary();
		if( boundary.length == 2)
			return null;

		assert comp == d_comp1 || comp == d_comp2;
		if( d_comp1 != d_comp2)
		{
			Point3d midEdge1 = Util3D.getMidPoint( boundary[ 1], boundary[ 2]);
			Point3d midEdge2 = Util3D.getMidPoint( boundary[ 3], boundary[ 0]);
			if( comp == d_comp1)
				boundary = new Point3d[] { boundary[ 0], boundary[ 1], midEdge1, midEdge2};
			else
				boundary = new Point3d[] { midEdge2, midEdge1, boundary[ 2], boundary[ 3]};
		}

		IGeom geom = DoorGeom.getGeom( boundary);
		Model m1 = new Model();
		Collection<? extends IFace> faces = GeomUtil.explode( geom, IFace.class);
		for( IFace face : faces)
		{
			merlin.geom.GeomUtil.addFaceToModel( face, m1, 0);
		}

		Collection<? extends ICurve> curves = GeomUtil.explode( geom, ICurve.class);
		for( ICurve curve : curves)
		{
			merlin.geom.GeomUtil.addCurveToModel( curve, m1, 1);
		}
		return new EgressRoom( "", m1);
	}

	/**
	 * WIDTH goes through setWidth's checks and adjustment and is then also passed to the
	 * superclass. A value that is not a Double makes the cast throw.
	 */
	@Override
	public <T> void setProperty( Object type, T val)
	{
		if( type == WIDTH)
			setWidth( (Double)val);
		super.setProperty( type, val);
	}

	@Override
	public Object getProperty( Object type)
	{
		if( type == WIDTH)
			return getWidth();
		return super.getProperty( type);
	}

	/**
	 * Returns the same set whatever the value of simple.
	 */
	@Override
	public Set<Object> getPropTypes( boolean simple)
	{
		return PROP_TYPES;
	}

	/**
	 * Gives a room handle for the edge 1 side and, for a thick door, one for the edge 2 side. Each
	 * side with a connected room gets two endpoint handles, and the edge 2 side only on a thick
	 * door, so there are at most six.
	 */
	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		List<IHandle> handles = new ArrayList<>( 6);
		boolean thinDoor = isThin();
		handles.add( new RoomHandle( true));
		if( !thinDoor)
			handles.add( new RoomHandle( false));
		if( d_comp1 != null)
		{
			handles.add( new EdgeLocHandle( true, true));
			handles.add( new EdgeLocHandle( true, false));
		}
		if( d_comp2 != null && !thinDoor)
		{
			handles.add( new EdgeLocHandle( false, true));
			handles.add( new EdgeLocHandle( false, false));
		}
		return handles;
	}

	/**
	 * Rebuilds an edge as the other segment type from the same endpoints.
	 */
	private static LineSeg3D convert( LineSeg edge)
	{
		return new LineSeg3D( edge.p1, edge.p2);
	}

	private static LineSeg convert( LineSeg3D edge)
	{
		return new LineSeg( edge.p1, edge.p2);
	}

	/**
	 * Base drag handle. start snapshots the geometry and a cancelled finish restores it. Drags
	 * call setGeom with topoChanged false, and finish then marks the topology dirty whether or not
	 * the drag was committed.
	 */
	private abstract class Handle extends AHandle
	{
		protected DoorGeom d_tempDoor;

		public Handle()
		{
		}

		@Override
		public IManipulatable getAttachedObj()
		{
			return EgressDoor.this;
		}

		@Override
		public void start()
		{
			d_tempDoor = EgressDoor.this.getGeom();
		}

		@Override
		public void finish( boolean commit)
		{
			if( !commit)
				EgressDoor.this.setGeom( d_tempDoor, false);
			EgressDoor.this.markTopoDirty();
			d_tempDoor = null;
		}

		/**
		 * Makes edge 2 the attached edge. Its tloc and width come from where boundary points 2 and
		 * 3 fall on edge 2. Example: parameters 0.2 and 0.6 on an edge of length 5 give tloc 0.4
		 * and width 2.0. A thin door is returned unchanged and a missing boundary gives null.
		 */
		protected DoorGeom reverseDoor( DoorGeom door)
		{
			Point3d[] boundary = door.getBoundary();
			if( boundary == null)
				return null;

			if( boundary.length == 2)
				return door;

			double t1 = Util3D.tOnLineSeg( door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, boundary[ 2]);
			double t2 = Util3D.tOnLineSeg( door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, boundary[ 3]);
			double tloc = (t1 + t2)*0.5;
			double length = Math.abs( t2 - t1)*door.d_attachedEdge2.length();
			return new DoorGeom( door.d_attachedEdge2, tloc, door.d_attachedEdge1, length);
		}
	}

	/**
	 * Drags one endpoint of one door side: d_edge1 picks side 0-1 or 2-3, and d_point1 picks the
	 * first or second point. A thin door always uses side 0-1.
	 */
	private class EdgeLocHandle extends Handle
	{
		private final boolean d_edge1;
		private final boolean d_point1;

		public EdgeLocHandle( boolean edge1, boolean point1)
		{
			d_edge1 = edge1;
			d_point1 = point1;
		}

		@Override
		public boolean equals( Object other)
		{
			if( !( other instanceof EdgeLocHandle))
				return false;
			EdgeLocHandle that = (EdgeLocHandle)other;
			return super.equals( other)
				&& d_edge1 == that.d_edge1
				&& d_point1 == that.d_point1;
		}

		@Override
		public Point3d getLocation()
		{
			Point3d[] boundary = EgressDoor.this.getGeom().getBoundary();
			Point3d res;
			if( d_edge1 || boundary.length == 2)
			{
				if( d_point1)
					res = boundary[ 0];
				else
					res = boundary[ 1];
			}
			else
			{
				assert boundary.length >= 4;
				if( d_point1)
					res = boundary[ 2];
				else
					res = boundary[ 3];
			}
			return res;
		}

		/**
		 * res1 receives the point on edge A's line nearest the pick ray. A thin door is rebuilt on
		 * a segment widened to cover both edges' projections, starting at the dragged point. A
		 * thick door keeps its width along edge A, and edge B is re-cut by planes normal to edge A
		 * at its slightly extended ends. Any failure leaves the geometry untouched and returns
		 * false.
		 */
		@Override
		public boolean modifyHandleLocation( Vector3d rayDir, Point3d rayOrigin, Point3d handleLoc)
		{
			LineSeg edgeA, edgeB;
			if( d_edge1)
			{
				edgeA = d_tempDoor.d_attachedEdge1;
				edgeB = d_tempDoor.d_attachedEdge2;
			}
			else
			{
				edgeA = d_tempDoor.d_attachedEdge2;
				edgeB = d_tempDoor.d_attachedEdge1;
			}
			Point3d res1 = new Point3d( handleLoc);
			if( !Inter3D.lineLineProximity( res1, null, edgeA.p1, edgeA.getTangent( 0, ICurve.Orient.POSITIVE, false), rayOrigin, rayDir))
				return false;

			LineSeg seg;
			if( d_tempDoor.getBoundary().length == 2)
			{
				// Widens [0, 1] to include edge B's ends. Example: projections -0.2 and 0.5 give
				// tmin -0.2 and tmax 1.
				double tmin = 0;
				double tmax = 1;
				for( double t : new double[] { 
					Util3D.tOnLineSeg( edgeA.p1, edgeA.p2, edgeB.p1),
					Util3D.tOnLineSeg( edgeA.p1, edgeA.p2, edgeB.p2)})
				{
					if( t > tmax)
						tmax = t;
					else if ( t < tmin)
						tmin = t;
				}

				Point3d p1 = edgeA.evaluate( tmin);
				Point3d p2 = edgeA.evaluate( tmax);
				seg = new LineSeg( p1, p2);
				Vector3d tangent = seg.getTangent( 0, ICurve.Orient.POSITIVE, false);
				double t1 = Inter3D.nearestTOnLine( seg.p1, tangent, res1);
				// For a thin door the first point extends the door forward from the drag point; a
				// thick door uses the opposite sign below.
				double scale = d_point1 ? 1 : -1;
				double t2 = t1 + scale*d_tempDoor.d_width/seg.length();
				double[] res = Geometry.getEdgeSegment( seg, t1, t2, 0, 1, 0, true);
				if( res == null)
					return false;
				StrutUtil.StrutParam param = StrutUtil.toStrutParam( seg, res);
				DoorGeom newDoor = new DoorGeom( seg, param.midt, seg, param.width);
				if( newDoor.getBoundary() == null)
					return false;
				EgressDoor.this.setGeom( newDoor, false);
				return true;
			}

			Vector3d tangent = edgeA.getTangent( 0, ICurve.Orient.POSITIVE, false);
			double t1 = Util3D.tOnLine( edgeA.p1, tangent, res1);
			double scale = d_point1 ? -1 : 1;
			double t2 = t1 + scale*d_tempDoor.d_width / edgeA.length();
			double[] segmentA = Geometry.getEdgeSegment( edgeA, t1, t2, 0, 1, 0, true);
			if( segmentA == null)
				return false;

			Point3d p1 = edgeA.evaluate( -1e-06);
			Point3d p2 = edgeA.evaluate( 1.000001);
			Vector3d n = Util3D.normalize( tangent);
			Plane3d startPlane = new Plane3d( n, p1);
			Plane3d endPlane = new Plane3d( n, p2);
			final double eps = 1e-06;

			Vector3d tangentB = edgeB.getTangent( 0, ICurve.Orient.POSITIVE, true);
			Point3d p3 = Inter3D.linePlaneIntersection( edgeB.p1, tangentB, startPlane, eps);
			Point3d p4 = Inter3D.linePlaneIntersection( edgeB.p1, tangentB, endPlane, eps);
			if( p3 == null || p4 == null)
				return false;

			// Runs from the end plane to the start plane, so edge B spans only edge A's extent.
			seg = new LineSeg( p4, p3);
			StrutUtil.StrutParam param = StrutUtil.calcStrutParam( edgeA, seg, t1, t2, 0.0, true);
			if( param == null)
				return false;

			DoorGeom newDoor = new DoorGeom( edgeA, param.midt, seg, param.width);
			// When edge 2 was dragged, the result is reversed so the segment on edge 1's line
			// becomes the attached edge again.
			if( !d_edge1)
				newDoor = reverseDoor( newDoor);
			if( newDoor == null || newDoor.getBoundary() == null)
				return false;
			EgressDoor.this.setGeom( newDoor, false);
			return true;
		}
	}

	/**
	 * Drags one whole side of the door onto another room edge under the cursor, keeping the
	 * opposite side fixed.
	 */
	private class RoomHandle extends Handle
	{
		private final boolean d_edge1;

		public RoomHandle( boolean edge1)
		{
			d_edge1 = edge1;
		}
			
		@Override
		public boolean equals( Object other)
		{
			if( !( other instanceof RoomHandle))
				return false;
			RoomHandle that = (RoomHandle)other;
			return super.equals( other)
				&& d_edge1 == that.d_edge1;
		}

		@Override
		public IIsectFilter getPickFilter()
		{
			// Only faces and edges of occupiable rooms can be picked as targets.
			return new DefaultFilter( IEgressOccupiable.class, GeomType.FACE_EDGE);
		}

		@Override
		public Point3d getLocation()
		{
			Point3d[] boundary = EgressDoor.this.getGeom().getBoundary();
			if( d_edge1 || boundary.length == 2)
				return Util3D.getMidPoint( boundary[ 0], boundary[ 1]);

			assert boundary.length >= 4;
			return Util3D.getMidPoint( boundary[ 2], boundary[ 3]);
		}

		@Override
		public boolean modifyHandleLocation( Vector3d rayDir, Point3d rayOrigin, Point3d handleLoc)
		{
			Point3d[] boundary = d_tempDoor.getBoundary();
			LineSeg edgeA, edgeB;
			IEgressOccupiable comp1, comp2;
			if( d_edge1)
			{
				edgeA = d_tempDoor.d_attachedEdge1;
				edgeB = d_tempDoor.d_attachedEdge2;
				comp1 = d_comp1;
				comp2 = d_comp2;
			}
			else
			{
				edgeA = d_tempDoor.d_attachedEdge2;
				edgeB = d_tempDoor.d_attachedEdge1;
				comp1 = d_comp2;
				comp2 = d_comp1;
			}

			// Picks the fixed opposite side: points 2 and 3 when edge 1 is dragged, and points 0
			// and 1 otherwise. The modulo keeps a two-point thin boundary in range.
			int side = d_edge1 ? 0 : 2;
			Point3d tempDoorP1 = boundary[ (side + 2) % boundary.length];
			Point3d tempDoorP2 = boundary[ (side + 3) % boundary.length];
			double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue( SI.RADIAN);
			Collection<DoorLoc> locs = findDoorLocs( (MerlinData)EgressDoor.this.getDomain(), handleLoc, 1e-06, false, maxEdgeAngle);
			if( locs.isEmpty())
				return false;

			Vector3d tangent1 = edgeB.getTangent( 0, ICurve.Orient.POSITIVE, false);
			// The fixed side's extent, as parameters on edge B, bounds the new door.
			double sparam = Inter3D.nearestTOnLine( edgeB.p1, tangent1, tempDoorP1);
			double eparam = Inter3D.nearestTOnLine( edgeB.p1, tangent1, tempDoorP2);
			for( DoorLoc loc : locs)
			{
				// Only the fixed side's room is known here and is used just for the overlap test;
				// finish marks the topology dirty so rooms are reattached later.
				DoorSearchResult dsr = findBoundaryDoor( comp2, edgeB, sparam, eparam, loc.room, loc.edge, maxEdgeAngle);
				if( dsr != null)
				{
					DoorGeom door = dsr.dg;
					// The door was built with the fixed edge first, so dragging edge 1 reverses it
					// to make the new edge the attached one.
					if( d_edge1)
						door = reverseDoor( door);
					if( door == null || door.getBoundary() == null)
						return false;
					EgressDoor.this.setGeom( door, false);
					return true;
				}
			}
			return false;
		}
	}



	/**
	 * Candidate placement: a room, one of its edges, and the parameter of the point's projection
	 * onto it.
	 */
	private static class DoorLoc
	{
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double edget;

		public DoorLoc( IEgressOccupiable room, LineSeg edge, double edget)
		{
			this.room = room;
			this.edge = edge;
			this.edget = edget;
		}
	}

	/**
	 * internal is true only when the point-based search returns a door found inside one room.
	 */
	public static class SearchResult
	{
		public final boolean internal;
		public final EgressDoor door;

		public SearchResult( boolean internal, EgressDoor door)
		{
			this.internal = internal;
			this.door = door;
		}
	}

	/**
	 * isExit is true when no second room was kept.
	 */
	public static class DoorSearchResult
	{
		public final DoorGeom dg;
		public final boolean isExit;

		public DoorSearchResult( DoorGeom dg, boolean isExit)
		{
			this.dg = dg;
			this.isExit = isExit;
		}
	}

	/**
	 * Sort key for candidate edges. Distances equal within 1e-6 fall back to longer edge first,
	 * then to direction. Because ties never compare equal, a TreeMap keeps every key. Example: 0.3
	 * and 0.3000005 count as equal, so an edge of length 4 sorts before one of length 2.
	 */
	private static class DoorDist implements Comparable<DoorDist>
	{
		private final double d_dist;
		private final LineSeg d_edge;
		private final boolean d_dirPos;

		public DoorDist( double d, LineSeg l)
		{
			d_dist = d;
			d_edge = l;

			// The sign of the first non-zero x, y or z component of the tangent sets the direction
			// tie-break.
			Vector3d tangent1 = d_edge.getTangent( 0, ICurve.Orient.POSITIVE, false);
			double dot = tangent1.dot( s_xDir);
			if( dot == 0)
			{
				dot = tangent1.dot( s_yDir);
				if( dot == 0)
				{
					dot = tangent1.dot( s_zDir);
				}
			}
			d_dirPos = dot > 0;
		}

		@Override
		public int compareTo( DoorDist that)
		{
			int result = theUtil.compare( this.d_dist, that.d_dist, 1e-06);
			if( theUtil.eq( this.d_dist, that.d_dist, 1e-06))
			{
				result = Double.compare( that.d_edge.lengthSq(), this.d_edge.lengthSq());
				if( result == 0)
					result = d_dirPos ? -1 : 1;
			}
			return result;
		}
	}

}
