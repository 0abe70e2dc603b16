package merlin.actions.importpyro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;

public class Util
{
	public static final int GRIDFACE_MINX = 0;
	public static final int GRIDFACE_MAXX = 1;
	public static final int GRIDFACE_MINY = 2;
	public static final int GRIDFACE_MAXY = 3;
	public static final int GRIDFACE_MINZ = 4;
	public static final int GRIDFACE_MAXZ = 5;
	
	/**
	 * Adds grids one at a time. After each merge it deletes faces inside the other solid, and
	 * shared walls between the two, leaving the boundary of the union. An empty list gives an
	 * empty Model.
	 */
	public static Model mergeGrids( final List<AABox> bounds )
	{
		Model model = null;
		final List facesToDel = new ArrayList();
		for( int i = 0; i < bounds.size(); i++ )
		{
			final AABox box = (AABox)bounds.get( i );
			final Model modelGrid = modelFromGrid( box, i );
			if( i == 0 )
			{
				model = modelGrid;
				continue;
			}
			// The clone is the union of earlier grids, used for containment tests against the
			// pre-merge state.
			final Model modelOld = (Model)model.clone();
			
			// merge the new grid into the model
			model.merge( modelGrid );
			
			// collect the faces to delete after the merge
			facesToDel.clear();
			for( final Iterator iFaces = model.getFaces().iterator(); iFaces.hasNext(); )
			{
				final Face face = (Face)iFaces.next();
				if( isMergeDeleteFace(modelOld, modelGrid, i, model, face) )
					facesToDel.add( face );
			}
			for( final Iterator iFaces = facesToDel.iterator(); iFaces.hasNext(); )
				model.deleteFace( (Face)iFaces.next(), true, true );
		}
		return (model == null) ? new Model() : model;
	}
	
	/**
	 * Example: grid 3, face GRIDFACE_MAXZ (5). 5 << 29 overflows to -1610612736, so the id is
	 * -1610612733. extractGridFaceId shifts unsigned and recovers 5.
	 */
	public static int encodeModelId( final int iMesh, final int iFace )
	{
		// grid index in the low 29 bits, face id in the bits above
		assert iFace < 6 && iFace >= 0;
		assert iMesh < (int)Math.pow( 2, 29 ) && iMesh >= 0;
		return (iFace << 29) | iMesh;
	}
	
	public static int[] extractGridFaceId( final int id )
	{
		// low 29 bits hold the grid index, the bits above (shifted
		// unsigned) the face id
		return new int[] { (id & 0x1fffffff), (id >>> 29) };
	}
	
	/**
	 * Assumes box.getFaces returns faces in the MINX..MAXZ order of faceIds. Each face is a closed
	 * loop of segments, with the last vertex joined to the first.
	 */
	private static Model modelFromGrid( final AABox box, final int iMesh )
	{
		final Model model = new Model();
		
		final int[] faceIds = new int[]{ GRIDFACE_MINX, GRIDFACE_MAXX,
			GRIDFACE_MINY, GRIDFACE_MAXY, GRIDFACE_MINZ, GRIDFACE_MAXZ };
		
		final Point3d[][] sfaces = box.getFaces();
		assert sfaces.length == faceIds.length;
		
		for( int iFace = 0; iFace < faceIds.length; iFace++ )
		{
			final Point3d[] verts = sfaces[iFace];
			final Plane3d plane = new Plane3d( verts );
			
			final List segs = new ArrayList( verts.length );
			for( int j = 0; j < verts.length; j++ )
			{
				final Point3d a = verts[j];
				final Point3d b = verts[(j + 1) % verts.length];
				segs.add( new LineSeg3D(a, b) );
			}

			GeomUtil.addFaceToModel( model, encodeModelId(iMesh, faceIds[iFace]),
				plane, segs );
		}
		
		return model;
	}
	
	private static boolean isMergeDeleteFace( final Model modelOld, final Model modelNew,
		final int newIdx, final Model model, final Face face )
	{
		// merge() can mark a face as "having come from both grids", resulting
		// in two groups for the same Face.
		boolean inGridFromNew = false;
		for( int i = 0; i < face.groups.length; i++ )
		{
			if( extractGridFaceId(face.groups[i])[0] == newIdx )
			{
				inGridFromNew = true;
				break;
			}
		}
		
		// Any second group is taken to mean the face also came from the older grids.
		final boolean inGridFromOld = !inGridFromNew || (face.groups.length > 1);
		if( inGridFromOld && !inGridFromNew && NmtUtil.faceInSolid(modelNew, model, face) )
			return true;
		
		// does model contain all the face?
		if( !inGridFromOld && inGridFromNew && NmtUtil.faceInSolid(modelOld, model, face) )
			return true;
		
		if( !(inGridFromNew && inGridFromOld) )
			return false;
		
		// the face is potentially shared by the two grids, so
		// we need to test both sides to see which is in the grid
		
		// need to get a point on the face away from edges/corners
		final Point3d pt = model.findPointInFace( face );
		final Vector3d planeNormal = face.plane.getNormal();
		final Point3d ptTestA = findTestPoint( model, face, pt, planeNormal );
		if( ptTestA == null ) return false;

		planeNormal.negate();
		final Point3d ptTestB = findTestPoint( model, face, pt, planeNormal );
		if( ptTestB == null ) return false;

		// test both grids for containment
		if( (modelOld.contains(ptTestA) && modelNew.contains(ptTestB)) ||
			(modelOld.contains(ptTestB) && modelNew.contains(ptTestA)) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The segment is twice the model's bounding diagonal, so it reaches past the model from any
	 * point inside. The point returned is halfway to the nearest other face crossed, so it lies
	 * between this face and the next.
	 */
	private static Point3d findTestPoint( final Model model, final Face face,
		final Point3d pt, final Vector3d dir )
	{
		// not perfect, but keep it simple and fast...make sure the model's
		// bounding box is contained in the ray representing dir
		final AABox bounds = model.getBoundingBox();
		final Point3d ptTmp = Util3D.add( pt,
			Util3D.scale(dir, 2*bounds.getMin().distance(bounds.getMax())) );
		final LineSeg3D test = new LineSeg3D( pt, ptTmp );
		
		double dmin = Double.MAX_VALUE;
		for( final Iterator iFaces = model.getFaces().iterator(); iFaces.hasNext(); )
		{
			final Face faceTest = (Face)iFaces.next();
			if( faceTest == face ) continue;	// skip original face
			final double[] tsects = model.isect( test, faceTest );
			if( tsects != null && tsects.length > 0 && tsects[0] < dmin )
				dmin = tsects[0];
		}
		// halfway to the nearest other face
		return test.get( 0.5*dmin );
	}
	
	/**
	 * A face is kept if any of its groups is a floor. A face that is one grid's floor and
	 * another's ceiling survives.
	 */
	public static void deleteNonFloorBoundaries( final Model model )
	{
		// to prevent Face objects from being interfered with during
		// a deletion, build a list
		final List toDel = new ArrayList();
		for( final Iterator iFaces = model.getFaces().iterator(); iFaces.hasNext(); )
		{
			final Face face = (Face)iFaces.next();
			
			boolean isFloor = false;
			for( int i = 0; i < face.groups.length; i++ )
			{
				if( extractGridFaceId(face.groups[i])[1] == GRIDFACE_MINZ )
				{
					isFloor = true;
					break;
				}
			}
			if( !isFloor )
				toDel.add( face );
		}
		
		for( final Iterator iFaces = toDel.iterator(); iFaces.hasNext(); )
			model.deleteFace( (Face)iFaces.next(), true, true );
	}
	
	/**
	 * A face with groups from several grids is returned for each of those grids.
	 */
	public static List<Face> getGridFaces( final Model model, final int iGrid )
	{
		final List faces = new ArrayList();
		for( final Iterator iFaces = model.getFaces().iterator(); iFaces.hasNext(); )
		{
			final Face face = (Face)iFaces.next();
			for( int i = 0; i < face.groups.length; i++ )
			{
				if( extractGridFaceId(face.groups[i])[0] == iGrid )
				{
					faces.add( face );
					break;
				}
			}
		}
		return faces;
	}
}
