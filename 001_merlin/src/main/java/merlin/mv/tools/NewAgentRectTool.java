/*
 * Turns a rectangle dragged on screen into a model of the face areas it covers, and hands that
 * model to the builder's createRect on release. mouseReleased calls getModel only when the drag
 * went beyond tolerance, and finishes the tool either way. getModel builds a camera frustum from
 * the two drag points. For every face of each object that both drag ends snapped to, it keeps the
 * part of the face that lies inside the frustum. getValidRooms supplies those objects from the two
 * snap lists kept by the base tool.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.scene3d.Rectifier;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.LinkedIdentityHashSet;

public class NewAgentRectTool extends MerlinTool<AgentRectDropper> {

	public NewAgentRectTool( ModelView modelView, MerlinData scn ) {
		super( modelView );
		setSnapInfo( SnapMode.FILTERED_TWO_PASS, new DefaultFilter( IEgressOccupiable.class ) );
	}

	public boolean areGuidesVisible() {
		return true;
	}

	protected boolean showDragGuides() {
		return true;
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		super.mouseReleased( me );
		if ( dragAboveTolerance( 1 ) ) {
			props().createRect( Arrays.asList( new Model[] { getModel() } ) );
		}
		finish();
	}

	private Model getModel() {
		Point3d p0 = getView().worldToScreen( getP0() );
		// Depth is dropped so that only the screen x and y of the two drag ends define the
		// rectangle.
		p0.z = 0;
		Point3d p1 = getView().worldToScreen( getP1() );
		p1.z = 0;

		Rectifier.rectify( p0, p1 );

		// verts[0..3] are paired with verts[4..7] below; each pair gives one corner edge of the
		// frustum, used as a ray that is cut by the face plane.
		Point3d verts[] = new CamFrustum( getView(), new Point2d( p0.x, p0.y ), new Point2d( p1.x, p1.y ) ).getVerts();

		List<Model> models = new ArrayList<Model>();

		Model frustumModel = new Model();
		for ( IEgressOccupiable occ : getValidRooms() ) {
			for ( Face face : ( Collection<Face> )( Collection )occ.getModel().getFaces() ) {

				//find the corners of the fustrum on the plane of this face...
				final Plane3d plane = face.plane;
				Point3d c0P = Inter3D.rayPlaneIntersection( verts[ 0 ], Util3D.vector( verts[ 0 ], verts[ 4 ] ), plane, 1e-06 );
				Point3d c1P = Inter3D.rayPlaneIntersection( verts[ 1 ], Util3D.vector( verts[ 1 ], verts[ 5 ] ), plane, 1e-06 );
				Point3d c2P = Inter3D.rayPlaneIntersection( verts[ 2 ], Util3D.vector( verts[ 2 ], verts[ 6 ] ), plane, 1e-06 );
				Point3d c3P = Inter3D.rayPlaneIntersection( verts[ 3 ], Util3D.vector( verts[ 3 ], verts[ 7 ] ), plane, 1e-06 );

				// A face is skipped if any corner ray gives no point on its plane, since the
				// quadrilateral needs all four corners.
				if ( c0P != null && c1P != null && c2P != null && c3P != null ) {
					Matrix4d worldToLocal = Util.getWorldToLocalXform( plane );
					Point2d cA = ShapeUtil.invXform2d( worldToLocal, c0P );
					Point2d cB = ShapeUtil.invXform2d( worldToLocal, c1P );
					Point2d cC = ShapeUtil.invXform2d( worldToLocal, c2P );
					Point2d cD = ShapeUtil.invXform2d( worldToLocal, c3P );

					// The frustum's cross-section is clipped to the face's own outline in the
					// plane's 2D coordinates; an empty result means the rectangle does not cover
					// this face.
					Area faceArea = new Area( ShapeUtil.toPath( new Point2d[] { cA, cB, cC, cD } ) );
					faceArea.intersect( GeomUtil.toArea( face ) );

					if ( !faceArea.isEmpty() ) {

						// The clipped area is placed back in world space with the local-to-world
						// transform and split into faces, which all go into one shared model.
						ShapeGeom sg = new ShapeGeom( faceArea, Util.getLocalToWorldXform( plane ) );

						List<IFace> faces = ( List<IFace> )( List )melvotra.geometry.objs.GeomUtil.explode( sg, IFace.class );
						for ( IFace nf : faces ) {
							GeomUtil.addFaceToModel( nf, frustumModel, 0 );
						}
					}
				}

			}
		}
		// If no object was hit at both drag ends, the model comes back empty and is still passed
		// to createRect.
		return frustumModel;

	}

	private Collection<IEgressOccupiable> getValidRooms() {
		// The identity set keeps each object once, in first-seen order, even when several hit
		// pairs share it.
		LinkedIdentityHashSet<IEgressOccupiable> rooms = new LinkedIdentityHashSet<IEgressOccupiable>();
		Collection<IsectInfo> p0Info = getP0SnapInfo();
		Collection<IsectInfo> p1Info = getP1SnapInfo();
		for ( IsectInfo ii0 : p0Info ) {
			for ( IsectInfo ii1 : p1Info ) {
				// Only objects hit at both drag ends count, compared by reference; the cast
				// assumes the constructor's filter, which accepts IEgressOccupiable types.
				if ( ii0.obj == ii1.obj ) {
					rooms.add( ( IEgressOccupiable )ii0.obj );
				}
			}
		}
		return rooms;
	}

}
