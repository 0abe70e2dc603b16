/*
 * Places one agent. Mouse moves, left presses and left drags move the builder's location to a
 * current snap hit. A left release adds the agent when the last press or drag left a creatable
 * location, and a right release reports the tool finished to the model view. d_agentLocSet carries
 * that creatable state from press or drag to release.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import merlin.builders.AgentDropper;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class NewAgentTool extends MerlinTool<AgentDropper> {

	private boolean d_agentLocSet = false;

	public NewAgentTool( ModelView modelView ) {
		super( modelView );
		setSnapInfo( SnapMode.FILTERED_TWO_PASS, new DefaultFilter( IEgressOccupiable.class, GeomType.FACE ) );
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void mousePressed( MouseEvent me ) {
		super.mousePressed( me );
		if ( me.getButton() != MouseEvent.BUTTON1 ) return;

		updateLocation();

		if ( props().canCreate() ) {
			d_agentLocSet = true;
		}
	}

	@Override
	public void mouseDragged( MouseEvent me ) {
		pauseRepaint();
		super.mouseDragged( me );
		if ( super.getPressedButton() != MouseEvent.BUTTON1 ) {
			resumeRepaint();
			return;
		}
		updateLocation();

		// This is recomputed on every drag, so releasing over a spot that cannot be created adds
		// nothing.
		d_agentLocSet = props().canCreate();
		resumeRepaint();
	}

	@Override
	public void mouseReleased( MouseEvent me ) {
		pauseRepaint();
		try {
			super.mouseReleased( me );

			if ( me.getButton() == MouseEvent.BUTTON3 ) {
				getModelView().toolFinished( this, true );
				return;
			}
			if ( !d_agentLocSet || me.getButton() != MouseEvent.BUTTON1 ) return;

			props().createAndAddAgent();

			d_agentLocSet = false;
			finish();
		} finally {
			resumeRepaint();
		}
	}

	@Override
	public void mouseMoved( MouseEvent me ) {
		pauseRepaint();
		super.mouseMoved( me );
		updateLocation();
		resumeRepaint();
	}

	private void updateLocation() {
		props().pause();
		// Hits are tried in order and the first one that canCreate accepts is kept; if none is
		// accepted, the location stays at the last hit tried, and with no hits it is unchanged.
		for ( IsectInfo ii : super.getP1SnapInfo() ) {
			props().setLocation( MerlinUtil.getUPoint3D( ii.isectPoint ) );
			if ( props().canCreate() ) {
				break;
			}
		}
		props().resume();
	}

}
