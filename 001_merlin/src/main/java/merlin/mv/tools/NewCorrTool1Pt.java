/*
 * Builds a corridor from a single click or a drag. Moving and left-pressing place point 0 at the
 * first valid snap hit, a left drag places point 1, and a left release drops point 1 when the drag
 * stayed within tolerance, then calls the builder's finish. The builder reports back through
 * propsChanged: COMPLETED ends the tool, and any other change rebuilds the preview. d_lastDisplay
 * holds the one preview in the main scene and is removed before each rebuild and on deactivate.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDisplay;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class NewCorrTool1Pt< T extends CorridorBuilder > extends MerlinTool< T > {

	private GeomDisplay d_lastDisplay = null;

	public NewCorrTool1Pt( ModelView modelView ) {
		super( modelView );
		setSnapInfo( SnapMode.FILTERED_TWO_PASS, new SnapFilter() );
	}

	@Override
	public void activate() {
		super.activate();
	}

	@Override
	public void deactivate() {
		pauseRepaint();
		removeLastDisplay();
		super.deactivate();
		resumeRepaint();
	}

	@Override
	protected void propsChanged( T source, Object prop ) {
		if ( props().aPropChanged( CorridorBuilder.COMPLETED ) ) {
			finish();
		} else {
			updateDisplay();
		}
	}

	@Override
	public void cancel() {
		props().cancel();
		super.cancel();
	}

	private void updateP1( Iterable< IsectInfo > info ) {
		props().pause();

		// Both points are cleared first, so a point 1 left over from an earlier drag never pairs
		// with the new point 0.
		props().setPoint( 0, null, true );
		props().setPoint( 1, null, true );

		for ( IsectInfo ii : info ) {
			props().setPoint( 0, ii.isectPoint, true );

			// If no hit is valid, point 0 stays at the last hit tried rather than being cleared.
			if ( props().isValid() ) {
				break;
			}
		}

		props().resume();

		repaintSurface();
	}

	@Override
	public void mouseMoved( MouseEvent me ) {
		pauseRepaint();
		super.mouseMoved( me );
		updateP1( getP1SnapInfo() );
		resumeRepaint();
	}

	@Override
	public void mousePressed( MouseEvent me ) {
		super.mousePressed( me );
		if ( me.getButton() != MouseEvent.BUTTON1 ) return;
		updateP1( getP0SnapInfo() );
	}

	@Override
	public void mouseDragged( MouseEvent me ) {
		pauseRepaint();
		super.mouseDragged( me );

		if ( super.getPressedButton() != MouseEvent.BUTTON1 ) {
			resumeRepaint();
			return;
		}

		props().pause();

		for ( IsectInfo ii : getP1SnapInfo() ) {
			props().setPoint( 1, ii.isectPoint, true );

			if ( props().isValid() ) {
				break;
			}
		}

		props().resume();
		resumeRepaint();
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		pauseRepaint();
		super.mouseReleased( me );

		if ( me.getButton() != MouseEvent.BUTTON1 ) {
			resumeRepaint();
			return;
		}

		props().pause();

		// A release within tolerance counts as a click, so only point 0 is kept.
		if ( !aboveTolerance( 0, getP1(), getP0() ) ) {
			props().setPoint( 1, null, true );
		}

		props().finish();
		props().resume();

		resumeRepaint();
	}

	private boolean isOnePoint() {
		return !isDragging();
	}

	private boolean isTwoPoint() {
		return isDragging();
	}

	private void removeLastDisplay() {
		if ( d_lastDisplay != null ) {
			getModelView().getMainScene().removeSceneObjects( d_lastDisplay );
			d_lastDisplay = null;
			repaintSurface();
		}
	}

	private void updateDisplay() {
		pauseRepaint();

		removeLastDisplay();

		// A null build means the current points give no corridor, and the preview is left empty.
		EgressCorridor geom = props().build();
		if ( geom != null ) {
			GeomDisplay d = new GeomDisplay( getModelView().getDisplayProps(), props().build() );
			getModelView().getMainScene().addSceneObjects( d );
			d_lastDisplay = d;
			repaintSurface();
		}
		resumeRepaint();
	}

	private class SnapFilter extends DefaultFilter {

		public SnapFilter() {
			super( new Class[] { IEgressOccupiable.class }, new GeomType[] { GeomType.FACE_EDGE, GeomType.FACE_VERTEX, GeomType.FACE } );
		}

		@Override
		public boolean acceptPickObjType( Class cl ) {
			// Accepts the base filter's occupiable types except corridors, so points never snap
			// onto a corridor.
			return super.acceptPickObjType( cl ) && !EgressCorridor.class.isAssignableFrom( cl );
		}
	}

}
