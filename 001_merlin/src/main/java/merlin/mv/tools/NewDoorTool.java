/*
 * Places a door from one point or two. Hovering without a drag sets the builder's P1 from the
 * cursor's snap hits and clears P2. Pressing and dragging search pairs of hits, one at the press
 * point and one at the cursor, for P1 and P2. On release, a click within tolerance falls back to
 * one-point placement and the door is added only if valid. The tool always finishes afterwards,
 * which clears P2 as cancel does.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IsectInfo;

public class NewDoorTool extends MerlinTool< DoorBuilder > {

	public NewDoorTool( ModelView modelView ) {
		super( modelView );
		setSnapInfo( SnapMode.FILTERED_TWO_PASS, new DefaultFilter( IEgressOccupiable.class ) );
	}

	@Override
	public void cancel() {
		props().setP2( null );
		super.cancel();
	}

	@Override
	protected void finish() {
		props().setP2( null );
		super.finish();
	}

	@Override
	public void mouseMoved( MouseEvent me ) {
		pauseRepaint();
		super.mouseMoved( me );
		if ( !super.isDragging() ) {
			createDoorOnePoint();
		}
		resumeRepaint();
	}

	@Override
	public void mouseDragged( MouseEvent me ) {
		pauseRepaint();
		super.mouseDragged( me );
		createDoorTwoPoint();
		resumeRepaint();
	}

	@Override
	public void mousePressed( MouseEvent me ) {
		pauseRepaint();
		super.mousePressed( me );
		createDoorTwoPoint();
		resumeRepaint();
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		pauseRepaint();
		super.mouseReleased( me );
		props().pause();

		//if click and release!
		if ( !aboveTolerance( 0, getP1(), getP0() ) ) {
			createDoorOnePoint();
		}

		if ( props().isValidDoor() ) {
			props().addDoor();
		}
		props().resume();
		finish();
		resumeRepaint();
	}

	private void createDoorOnePoint() {
		props().pause();
		try {
			props().setP2( null );
			for ( IsectInfo iis : getP1SnapInfo() ) {
				props().setP1( MerlinUtil.getUPoint3D( iis.isectPoint ) );
				// The first hit that gives a valid door wins; if none does, P1 falls back to the
				// unsnapped cursor point.
				if ( props().isValidDoor() ) {
					return;
				}
			}
			props().setP1( MerlinUtil.getUPoint3D( getP1() ) );
		} finally {
			props().resume();
		}
	}

	private void createDoorTwoPoint() {
		props().pause();
		try {
			Collection< IsectInfo > p0Info = getP0SnapInfo();
			Collection< IsectInfo > p1Info = getP1SnapInfo();
			// Every pair of press-point and cursor hits is tried, with press hits in the outer
			// loop, and the first valid pair is kept.
			for ( IsectInfo ii0 : p0Info ) {
				props().setP1( MerlinUtil.getUPoint3D( ii0.isectPoint ) );
				for ( IsectInfo ii1 : p1Info ) {
					props().setP2( MerlinUtil.getUPoint3D( ii1.isectPoint ) );
					if ( props().isValidDoor() ) {
						return;
					}
				}
			}
			props().setP1( MerlinUtil.getUPoint3D( getP1() ) );
		} finally {
			props().resume();
		}
	}
}
