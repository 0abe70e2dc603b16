/*
 * Builds a corridor in three steps, read from the builder's getCurrentStep. In step 0, point 0
 * follows the first snap hit under the cursor and is fixed by a left press. In step 1, a left drag
 * sets point 1, and the release either drops it for a plain click or commits it. In step 2, the
 * cursor sets point 2, and a left release finishes the builder at the first valid hit.
 * propsChanged redraws the preview on cancel, width and point events and ends the tool on
 * COMPLETED.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.EgressDispProps;
import merlin.mv.displays.GeomDisplay;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class NewCorrTool2Pt< T extends CorridorBuilder > extends MerlinTool< T > {

	/**
	 * This is the single preview in the main scene: a GeomDisplay when the builder can build,
	 * otherwise a line actor, and null when nothing is shown.
	 */
	private IDisplayable d_lastDisplay;

	public NewCorrTool2Pt( ModelView modelView ) {
		super( modelView );
		setSnapInfo( SnapMode.FILTERED_TWO_PASS, new SnapFilter() );
	}

	@Override
	protected void propsChanged( T source, Object prop ) {
		if ( props().aPropChanged( CorridorBuilder.CANCELLED, CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.POINT_SET ) ) {
			regenDisplay();
			repaintSurface();
		}

		if ( props().aPropChanged( CorridorBuilder.COMPLETED ) ) {
			finish();
		}
	}

	@Override
	public void deactivate() {
		removeLastDisplay();
		super.deactivate();
		repaintSurface();
	}

	@Override
	public void cancel() {
		props().cancel();
		super.cancel();
	}

	@Override
	protected void setShiftPosition( boolean shift ) {
		super.setShiftPosition( shift );

		// Holding shift makes the width negative and releasing it makes it positive, keeping the
		// magnitude: a width of 2 becomes -2 with shift held and 2 again without it.
		if ( shift ) {
			props().setWidth( props().getWidth().abs().negate() );
		} else {
			props().setWidth( props().getWidth().abs() );
		}
	}

	@Override
	public void mousePressed( MouseEvent me ) {
		super.mousePressed( me );

		if ( me.getButton() != MouseEvent.BUTTON1 ) return;

		if ( props().getCurrentStep() == 0 ) {
			final Collection< IsectInfo > p0SnapInfo = getP0SnapInfo();
			if ( p0SnapInfo.isEmpty() == false ) {
				props().setPoint( 0, p0SnapInfo.iterator().next().isectPoint, true );
			}
		}
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		pauseRepaint();

		super.mouseReleased( me );

		if ( me.getButton() != MouseEvent.BUTTON1 ) {
			resumeRepaint();
			return;
		}

		if ( props().getCurrentStep() == 1 ) {
			// A release within drag tolerance clears point 1 instead of committing it.
			if ( !dragAboveTolerance( 0 ) ) { //single click
				props().setPoint( 1, null, true );
			} else { //commit points and go to next step
				props().commitLastPoint();
			}

			//set the last point and finish
		} else if ( props().getCurrentStep() == 2 ) {
			props().pause();
			Collection< IsectInfo > ii = getP1SnapInfo();
			// Point 2 starts as null, so an empty hit list, or one with no valid hit, leaves it
			// unset and the builder unfinished.
			props().setPoint( 2, null, false );
			for ( IsectInfo info : ii ) {
				props().setPoint( 2, info.isectPoint, false );
				if ( props().isValid() ) {
					props().finish();
					break;
				} else {
					props().setPoint( 2, null, false );
				}
			}
			props().resume();
		}

		resumeRepaint( true );
	}

	@Override
	public void mouseDragged( MouseEvent me ) {
		pauseRepaint();
		super.mouseDragged( me );

		if ( super.getPressedButton() != MouseEvent.BUTTON1 ) {
			resumeRepaint();
			return;
		}

		if ( props().getCurrentStep() == 1 ) {
			final Collection< IsectInfo > p1SnapInfo = getP1SnapInfo();
			props().pause();
			boolean valid = false;
			for ( IsectInfo ii : p1SnapInfo ) {
				props().setPoint( 1, ii.isectPoint, false );
				// Point 1 is checked with areStartPointsValid3 rather than isValid; if no hit
				// passes, point 1 is cleared below.
				if ( props().areStartPointsValid3() ) {
					valid = true;
					break;
				}
			}
			if ( !valid ) {
				props().setPoint( 1, null, false );
			}
			props().resume();
		}

		resumeRepaint();
	}

	@Override
	public void mouseMoved( MouseEvent me ) {

		pauseRepaint();
		super.mouseMoved( me );

		if ( props().getCurrentStep() == 0 ) {

			Collection< IsectInfo > ii = getP1SnapInfo();
			if ( !ii.isEmpty() ) {
				// With no hit under the cursor, point 0 is cleared, so regenDisplay shows no
				// preview.
				props().setPoint( 0, ii.iterator().next().isectPoint, false );
			} else {
				props().setPoint( 0, null, false );
			}

		} else if ( props().getCurrentStep() == 2 ) {
			props().pause();
			Collection< IsectInfo > ii = getP1SnapInfo();
			boolean valid = false;
			for ( IsectInfo info : ii ) {

				props().setPoint( 2, info.isectPoint, false );
				if ( props().isValid() ) {
					valid = true;
					break;
				}

			}
			if ( !valid ) {
				props().setPoint( 2, null, false );
			}
			props().resume();
		}
		resumeRepaint();
	}

	private void removeLastDisplay() {
		if ( d_lastDisplay != null ) {
			getModelView().getMainScene().removeObjects( d_lastDisplay );
			d_lastDisplay = null;
		}
	}

	private void regenDisplay() {
		removeLastDisplay();

		// Without point 0 nothing is drawn, and the old preview has already been removed.
		if ( props().getPoint( 0 ) == null ) return;

		EgressCorridor corr = props().build();

		if ( corr == null ) {
			// When no corridor can be built yet, a line of width 6 between two start points is
			// drawn instead: getStartPoints3 once point 1 exists, getStartPoints2 before that.
			Point3d[] pts = props().getPoint( 1 ) != null ? props().getStartPoints3() : props().getStartPoints2();
			if ( pts != null ) {
				GenericActor actor = new GenericActor();
				actor.resetData();
				actor.setLineWidth( 6 );
				actor.setEdgeColor( EgressDispProps.CORRIDOR_COLOR );
				actor.addLine( pts[ 0 ], pts[ 1 ] );
				actor.finalizeData();
				d_lastDisplay = actor;
				getModelView().getMainScene().addRenderableObjects( ( IRenderable )d_lastDisplay );
			}
		} else {
			GeomDisplay d = new GeomDisplay( getModelView().getDisplayProps(), corr );
			d_lastDisplay = d;
			getModelView().getMainScene().addSceneObjects( d );
		}
	}

	private class SnapFilter extends DefaultFilter {

		@Override
		public boolean acceptGeomType( GeomType type ) {
			// Faces are rejected, so only non-face geometry such as edges and vertices can be
			// snapped to.
			return type != GeomType.FACE;
		}

		@Override
		public boolean acceptPickObjType( Class cl ) {
			// Any occupiable type counts except corridors, so points never snap onto an existing
			// corridor.
			return IEgressOccupiable.class.isAssignableFrom( cl ) && !EgressCorridor.class.isAssignableFrom( cl );
		}
	}

}
