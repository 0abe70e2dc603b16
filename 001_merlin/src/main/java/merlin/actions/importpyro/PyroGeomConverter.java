/*
 * Converts geometry from a pyroloader data source into the application's composite elements, in a
 * grid pass and an object pass. In the grid pass, the grid boxes are merged into one non-manifold
 * Model. Every face not tagged as a grid's min-Z side is then removed, open-vent faces are cut out
 * of what remains, and each grid's leftover faces are triangulated into meshes. In the object
 * pass, each source goes through toGeomObjs, which dispatches on geometry type and recurses
 * through composites and transforms. A one-element counter walks that source's color and surface
 * arrays as it goes. Converted points are cached per instance, so one converter used for both
 * passes shares Point3d objects for the same input point objects.
 */
package merlin.actions.importpyro;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4f;
import javax.vecmath.Tuple4f;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.geom.DisplayGeom;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import pyroloader.IPyroGeom;
import pyroloader.IPyroGeomSrc;
import pyroloader.IPyroSurface;
import pyroloader.PyroPoint3d;

import melvotra.geometry.AABox;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.util.HashPool;
import melvotra.util.IObjectFilter;

public class PyroGeomConverter
{
	// map PyroPoint3d objects to Point3d objects to avoid redundancy, speed up hash table, save some memory
	private final Map<PyroPoint3d,Point3d> d_pointMap = new IdentityHashMap();
	
	/**
	 * Returns the Point3d cached for this exact PyroPoint3d object, creating it on first request.
	 * Because the map compares by identity, equal-valued but distinct input objects get separate
	 * points. Repeated references share one point, so changing a returned point would change every
	 * geometry built from it.
	 */
	private Point3d getPoint( final PyroPoint3d pt )
	{
		Point3d ptLocal = d_pointMap.get( pt );
		if( ptLocal == null )
		{
			ptLocal = convert( pt );
			d_pointMap.put( pt, ptLocal );
		}
		return ptLocal;
	}
	
	private Point3d[] getPoints( final PyroPoint3d[] pts )
	{
		final Point3d[] ptsLocal = new Point3d[pts.length];
		for( int i = 0; i < ptsLocal.length; i++ )
			ptsLocal[i] = getPoint( pts[i] );
		return ptsLocal;
	}
	
	private static AABox getBounds( final IPyroGeom data )
	{
		final PyroPoint3d[] ptsAABox = data.getBoundingBox();
		return new AABox( convert(ptsAABox[0]), convert(ptsAABox[1]) );
	}
	
	private static Point3d convert( final PyroPoint3d pt )
	{
		return new Point3d( pt.x, pt.y, pt.z );
	}
	
	/**
	 * Builds a new array on every call, so a caller may modify the result without affecting later
	 * calls.
	 */
	public static int[] getSupportedPyroGeomTypes()
	{
		return new int[] { 4, 1, 3, 7, 5, 6, 2 };
	}
	
	/**
	 * The position of each grid in gridData becomes the grid index encoded into the model's face
	 * groups. That is why bounds is filled in the same order and later read back by iGrid against
	 * gridData.
	 */
	public List<ICompElement> convertGrids( final List<IPyroGeomSrc> gridData, final List<IPyroGeomSrc> openVentData,
		final HashPool<IPrimProps> poolProps )
	{
		// Keep each grid as an editable GeomComposite.
		
		final List faceLists = new ArrayList( gridData.size() );
		final List bounds = new ArrayList( gridData.size() );

		for( final Iterator i = gridData.iterator(); i.hasNext(); )
		{
			final IPyroGeomSrc grid = (IPyroGeomSrc)i.next();
			final IPyroGeom geom = grid.getGeom();
			assert geom.getType() == 4;
			final PyroPoint3d[] ptsGrid = geom.getCorners();
			// Uses the cached points, so grid corners share Point3d objects with any other
			// geometry that referenced the same input points.
			bounds.add( new AABox(getPoint(ptsGrid[0]), getPoint(ptsGrid[1])) );
		}

		Model modelGrids = Util.mergeGrids( bounds );
		
		// Leaves only faces that carry a group for some grid's min-Z side, so each grid is
		// represented by its floor.
		Util.deleteNonFloorBoundaries( modelGrids );
		
		// subtract open vents from modelGrids
		subtractOpenVents( modelGrids, openVentData );
		
		final List objsOut = new ArrayList( gridData.size() );
		for( int iGrid = 0; iGrid < bounds.size(); iGrid++ )
		{
			// A face whose groups name several grids is returned for each of them.
			final List faces = Util.getGridFaces( modelGrids, iGrid );
			// A grid whose floor was fully removed produces no composite, so the result can have
			// fewer entries than gridData.
			if( faces.isEmpty() )
			{
				continue;
			}

			final IPyroGeomSrc grid = (IPyroGeomSrc)gridData.get( iGrid );
			final GeomComposite root = new GeomComposite( grid.getName() );
			final IPrimProps props = getGridMeta( grid, poolProps );
			// Numbering starts at 1 and advances only for faces that triangulate. For example, if
			// the second of three faces yields null, the others are named face 1 and face 2.
			int iFace = 1;
			for( final Iterator iFaces = faces.iterator(); iFaces.hasNext(); )
			{
				final Face face = (Face)iFaces.next();
				final Triangulation tri = face.triangulate( 0.0 );
				if( tri != null )
				{
					// when a grid is partially open, create a bunch
					// of GeomObj's
					final Mesh mesh = new Mesh( tri.verts, tri.tris, (byte)2 );
					root.add( new ImportedGeom( String.format( Intl.__("%s face %d"),
						grid.getName(), iFace++ ), mesh, props ) );
				}
			}
			if( !root.isEmpty() )
				objsOut.add( root );
		}
		return objsOut;
	}
	
	private void subtractOpenVents( final Model gridModel, final List openVents )
	{
		for( final Iterator i = openVents.iterator(); i.hasNext(); )
		{
			final IPyroGeomSrc ventSrc = (IPyroGeomSrc)i.next();
			// A null pool makes every props helper return the default props, so only the vent's
			// geometry is built here.
			final DisplayGeom ventGeom = toGeomObjs( ventSrc, null );
			final List<IFace> ventFaces = (List<IFace>)(List)GeomUtil.explode( ventGeom.geom, new Class[]{ IFace.class } );
			for( final IFace pgon : ventFaces )
				merlin.geom.GeomUtil.addFaceToModel( pgon, gridModel, Integer.MAX_VALUE );
		}
		// delete the faces added for the vents, leaving holes in the grids
		for( final Iterator j = gridModel.getGroup( Integer.MAX_VALUE, true, false, false ).faces.iterator(); j.hasNext(); )
		{
			final Face face = (Face)j.next();
			gridModel.deleteFace( face, true, true );
		}
	}
	
	/**
	 * Only the first surface's color is used, and it is always opaque. The props object is fetched
	 * from the shared pool by value.
	 */
	private static IPrimProps getGridMeta( final IPyroGeomSrc data,
		final HashPool poolProps )
	{
		final IPyroSurface[] surfs = data.getSurfaces();
		assert surfs != null && surfs.length > 0;
		return (IPrimProps)poolProps.getExisting( new IPrimProps.Face(surfs[0].getColor(), false) );
	}
	
	/**
	 * Flattens the source tree depth-first. Composite sources are never returned themselves, only
	 * their descendants that the filter keeps.
	 */
	public static List<IPyroGeomSrc> filterObjs( final Collection<IPyroGeomSrc> objs, final IObjectFilter<IPyroGeomSrc> func )
	{
		final List filtered = new ArrayList();
		filterObjs( objs, func, filtered );
		return filtered;
	}
	
	private static void filterObjs( final Collection objs, final IObjectFilter func, final List filtered )
	{
		for( final Iterator iSrc = objs.iterator(); iSrc.hasNext(); )
		{
			final IPyroGeomSrc data = (IPyroGeomSrc)iSrc.next();
			// composites are searched recursively
			if( data.getType() == 1 )
				filterObjs( data.getChildren(), func, filtered );
			else if( !func.shouldFilter(data) )
				filtered.add( data );
		}
	}
	
	public static List<IPyroGeomSrc> getGrids( final Collection<IPyroGeomSrc> objs )
	{
		return filterObjs( objs, new IObjectFilter() {
			public boolean shouldFilter( final Object obj )
			{ return ((IPyroGeomSrc)obj).getType() != 5; }
		} );
	}
	
	public static List<IPyroGeomSrc> getOpenVents( final Collection<IPyroGeomSrc> objs )
	{
		return filterObjs( objs, new IObjectFilter() {
			public boolean shouldFilter( final Object obj )
			{ return !PyroGeomConverter.isOpenVent(((IPyroGeomSrc)obj)); }
		} );
	}
	
	public static List<IPyroGeomSrc> getObstructions( final Collection<IPyroGeomSrc> objs )
	{
		return filterObjs( objs, new IObjectFilter() {
			public boolean shouldFilter( final Object obj )
			{ return ((IPyroGeomSrc)obj).getType() != 3; }
		} );
	}
	
	public static boolean isHole( final IPyroGeomSrc data )
	{
		return data.getType() == 4;
	}
	
	/**
	 * A vent is open only when its first surface is named exactly OPEN, compared case-sensitively.
	 * Sources with a null or empty surface array are never open.
	 */
	public static boolean isOpenVent( final IPyroGeomSrc data )
	{
		if( data.getType() != 2 ) return false;
		final IPyroSurface[] surfs = data.getSurfaces();
		if( surfs == null || surfs.length == 0 ) return false;
		return surfs[0].getName().equals( OPEN_NAME );
	}
	
	/**
	 * Mirrors the source tree: each composite source becomes a nested GeomComposite named after
	 * it, and is added even when it ends up empty. Leaf sources that are neither obstructions nor
	 * closed vents are skipped, which leaves grids to convertGrids. Sources whose converted
	 * geometry is empty are also skipped.
	 */
	public ICompElement convertObjects( final String name, final Collection<IPyroGeomSrc> objs,
		final HashPool<IPrimProps> poolProps )
	{
		final GeomComposite objsOut = new GeomComposite( name );
		for( final Iterator i = objs.iterator(); i.hasNext(); )
		{
			final IPyroGeomSrc gsrc = (IPyroGeomSrc)i.next();
			if( gsrc.getType() == 1 )
			{
				objsOut.add( convertObjects(gsrc.getName(), gsrc.getChildren(), poolProps) );
			}
			else
			{
				// only obstructions and vents that aren't open are converted
				if( gsrc.getType() != 3 &&
					(gsrc.getType() != 2 || isOpenVent(gsrc)) )
				{
					continue;
				}
				// Each source is converted with a fresh color counter starting at 0.
				final DisplayGeom dg = toGeomObjs( gsrc, poolProps );
				if( GeomUtil.isEmpty(dg.geom) )
					continue;
				objsOut.add( new ImportedGeom(gsrc.getName(), dg.geom, dg.props) );
			}
		}
		return objsOut;
	}
	
	/**
	 * Explicit colors take precedence, then surfaces, then white. An index past the end clamps to
	 * the last entry, so a single color covers all primitives. For example, with two colors and j
	 * = 5, colors[1] is used; if that entry is null, the surface color is tried next.
	 */
	private static Color getColor( final Color[] colors, final IPyroSurface[] surfs, final int j )
	{
		if( colors != null && colors.length > 0 )
		{
			final Color color = colors[ Math.min(colors.length-1, j) ];
			if( color != null )
				return color;	// short-circuit common case
		}
		if( surfs != null && surfs.length > 0)
		{
			final IPyroSurface surf = surfs[ Math.min(surfs.length-1, j) ];
			if( surf != null )
				return surf.getColor();
		}
		return Color.WHITE;
	}
	
	private static Tuple4f toTuple( final Color color )
	{
		final float[] rgbMat = new float[4];
		color.getComponents( rgbMat );
		return new Point4f( rgbMat );
	}
	
	private DisplayGeom convertAABox( final IPyroGeom data, final Color[] colors, final IPyroSurface[] surfs,
		final int[] colorOffset, final HashPool poolProps )
	{
		final PyroPoint3d[] corners = data.getCorners();
		final AABoxGeom aabox = new AABoxGeom( getPoint(corners[0]), getPoint(corners[1]), 0 );
		// one set of props per box side
		final IPropsSrc props = getFaceProps( poolProps, colors, surfs, colorOffset, 6, false );
		return new DisplayGeom( aabox, props );
	}
	
	/**
	 * Reserves numProps consecutive color slots before checking for a pool, so later geometry
	 * stays aligned with its colors even when no props are built. For example, with an offset of 3
	 * and numProps of 6, slots 3 to 8 are used and the counter becomes 9.
	 */
	private static IPropsSrc getFaceProps( final HashPool poolProps, final Color[] colors,
		final IPyroSurface[] surfs, final int[] colorOffset, final int numProps, final boolean trans )
	{
		final int offset = colorOffset[0];
		colorOffset[0] += numProps;
		if( poolProps == null ) return s_defProps;
		final IPropsSrc.Builder builder = new IPropsSrc.Builder();
		for( int i = 0; i < numProps; i++ )
		{
			final  IPrimProps props = (IPrimProps)poolProps.getExisting(
				new IPrimProps.Face(getColor(colors, surfs, offset + i), trans) );
			builder.add( props, true );
		}
		return builder.finalizeProps();
	}
	
	/**
	 * Uses the same slot bookkeeping as getFaceProps, but colors come only from the colors array,
	 * falling back to white, and each props object carries the given line width.
	 */
	private static IPropsSrc getCurveProps( final HashPool poolProps, final Color[] colors,
		final int[] colorOffset, final int numProps, final double width )
	{
		final int offset = colorOffset[0];
		colorOffset[0] += numProps;
		if( poolProps == null ) return s_defProps;
		final IPropsSrc.Builder builder = new IPropsSrc.Builder();
		for( int i = 0; i < numProps; i++ )
		{
			final  IPrimProps props = (IPrimProps)poolProps.getExisting(
				new IPrimProps.Edge(getColor(colors, null, offset + i), width) );
			builder.add( props );
		}
		return builder.finalizeProps();
	}
	
	/**
	 * Uses the same slot bookkeeping as getCurveProps, with a point size instead of a line width.
	 */
	private static IPropsSrc getPointProps( final HashPool poolProps, final Color[] colors,
		final int[] colorOffset, final int numProps, final double size )
	{
		final int offset = colorOffset[0];
		colorOffset[0] += numProps;
		if( poolProps == null ) return s_defProps;
		final IPropsSrc.Builder builder = new IPropsSrc.Builder();
		for( int i = 0; i < numProps; i++ )
		{
			final  IPrimProps props = (IPrimProps)poolProps.getExisting(
				new IPrimProps.Vertex(getColor(colors, null, offset + i), size) );
			builder.add( props );
		}
		return builder.finalizeProps();
	}
	
	private DisplayGeom convertPolygon( final IPyroGeom data, final Color[] colors, final IPyroSurface[] surfs,
		final int[] colorOffset, final HashPool poolProps )
	{
		final PyroPoint3d[][] loops = data.getLoops();
		// These early returns happen before getFaceProps, so an empty polygon leaves the color
		// offset where it was.
		if( loops.length == 0 )
		{
			return DisplayGeom.EMPTY;
		}
		else if( loops[0].length < 3 )
		{
			return DisplayGeom.EMPTY;
		}

		final Point3d[][] ptsLoops = new Point3d[loops.length][];
		for( int i = 0; i < loops.length; i++ )
			ptsLoops[i] = getPoints( loops[i] );
		
		final IPolygon pgon = PolyUtil.newPoly( ptsLoops );
		final IPropsSrc props = getFaceProps( poolProps, colors, surfs, colorOffset, 1, false );
		return new DisplayGeom( pgon, props );
	}
	
	/**
	 * The base geometry is converted with the shared offset and wrapped in the matrix. Its props
	 * are reused unchanged, so the transformed object takes its colors from the slots the base
	 * consumed.
	 */
	private DisplayGeom convertTransformedGeom( final IPyroGeom data, final Color[] colors, final IPyroSurface[] surfs,
		final int[] colorOffset, final HashPool poolProps )
	{
		final DisplayGeom geomBase = toGeomObjs( data.getBaseGeom(), colors, surfs, colorOffset, poolProps );
		final Matrix4d mat = new Matrix4d( data.getTransform() );
		final TransformedGeom tgo = new TransformedGeom( mat, geomBase.geom );
		return new DisplayGeom( tgo, geomBase.props );
	}
	
	/**
	 * Children are converted in order, each taking the next color slots. The builder records each
	 * child's props together with that child's getNumPrims(7) count.
	 */
	private DisplayGeom convertComposite( final IPyroGeom data, final Color[] colors, final IPyroSurface[] surfs,
		final int[] colorOffset, final HashPool poolProps )
	{
		final ArrayList geoms = new ArrayList( data.getChildren().size() );
		final IPropsSrc.Builder props = new IPropsSrc.Builder();
		for( final Iterator i = data.getChildren().iterator(); i.hasNext(); )
		{
			final IPyroGeom child = (IPyroGeom)i.next();
			final DisplayGeom gChild = toGeomObjs( child, colors, surfs, colorOffset, poolProps );
			geoms.add( gChild.geom );
			props.add( gChild.props, gChild.geom.getNumPrims(7) );
		}
		geoms.trimToSize();
		
		final IGeom geomAll = GeomUtil.group( geoms );
		return new DisplayGeom( geomAll, props.finalizeProps() );
	}
	
	private static boolean areAllSame( final Color[] colors )
	{
		if( colors == null || colors.length == 0 )
			return true;
		final Color first = colors[0];
		for( int i = 1; i < colors.length; i++ )
		{
			if( !colors[i].equals(first) )
				return false;
		}
		return true;
	}
	
	private DisplayGeom convertMesh( final IPyroGeom data, final Color[] colors, final IPyroSurface[] surfs,
		final int[] colorOffset, final HashPool poolProps )
	{
		// One color slot per primitive.
		final int numProps = data.getNumPrims();
		final byte displayMesh;
		final IPropsSrc props;
		switch( data.getSubType() )
		{
			case 1:	// points
				displayMesh = (byte)0;
				props = getPointProps( poolProps, colors, colorOffset, numProps, 1 );
				break;
			case 2:	// lines
				displayMesh = (byte)1;
				props = getCurveProps( poolProps, colors, colorOffset, numProps, 1 );
				break;
			case 3:	// faces
				displayMesh = (byte)2;
				props = getFaceProps( poolProps, colors, surfs, colorOffset, numProps, false );
				break;
			case 4:
				displayMesh = (byte)3;
				props = getFaceProps( poolProps, colors, surfs, colorOffset, numProps, false );
				break;
			default:
			{
				// not drawable, but still count the prims to keep the
				// index offset into the color arrays
				colorOffset[0] += numProps;
				return DisplayGeom.EMPTY;
			}
		}
		final Point3d[] ptsMesh = getPoints( data.getVerts() );
		final int[] index = data.getIndices();
		final Mesh mesh = new Mesh( ptsMesh, index,	displayMesh );
		return new DisplayGeom( mesh, props );
	}
	
	/**
	 * The single colorOffset array is shared by the whole recursion for one source. That lets
	 * nested conversions advance a common position, which a plain int parameter could not.
	 */
	private DisplayGeom toGeomObjs( final IPyroGeom data, final Color[] colors, final IPyroSurface[] surfs,
		final int[] colorOffset, final HashPool poolProps )
	{
		final List geoms = Collections.EMPTY_LIST;
		switch( data.getType() )
		{
			case 4:	// axis-aligned box
				return convertAABox( data, colors, surfs, colorOffset, poolProps );
			case 1:	// composite
				return convertComposite( data, colors, surfs, colorOffset, poolProps );
			case 2:	// transformed
				return convertTransformedGeom( data, colors, surfs, colorOffset, poolProps );
			case 3:	// mesh
				return convertMesh( data, colors, surfs, colorOffset, poolProps );
			case 5:	// polygon
				return convertPolygon( data, colors, surfs, colorOffset, poolProps );
			default:
			{
				// Unknown types still skip their primitives' color slots.
				colorOffset[0] += data.getNumPrims();
				return DisplayGeom.EMPTY;
			}
		}
	}
	
	private DisplayGeom toGeomObjs( final IPyroGeomSrc data, final HashPool poolProps )
	{
		return toGeomObjs( data.getGeom(), data.getColors(), data.getSurfaces(), new int[1], poolProps );
	}
	
	/**
	 * Uniform white default that the props helpers return whenever no pool is given.
	 */
	private static IPropsSrc s_defProps = new IPropsSrc.Uniform(
		new IPrimProps.GenericProps( Color.WHITE, false, 1, 1 ) );
	
	private static final String OPEN_NAME = "OPEN";
}
