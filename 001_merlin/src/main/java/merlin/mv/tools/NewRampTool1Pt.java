package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

/**
 * One-point ramp tool: a click on a room edge starts a ramp leading away from that room; a drag
 * along the edge sets its width. Holding shift makes the ramp slope the other way.
 */
public class NewRampTool1Pt extends NewCorrTool1Pt< RampBuilder > {

	public NewRampTool1Pt( ModelView modelView ) {
		super( modelView );
	}

	@Override
	protected void setShiftPosition( boolean shift ) {
		// The base tool's shift handling runs first; the slope direction then follows the same
		// shift state.
		super.setShiftPosition( shift );
		props().shiftSlope( shift );
	}
}
