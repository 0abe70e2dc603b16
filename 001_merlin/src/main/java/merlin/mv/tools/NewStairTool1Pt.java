package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

/**
 * One-point stair tool: a click on a room edge starts a stair leading away from that room; a drag
 * along the edge sets its width. Holding shift makes the stair go the other way (down instead of
 * up).
 */
public class NewStairTool1Pt extends NewCorrTool1Pt< StairBuilder > {

	public NewStairTool1Pt( ModelView modelView ) {
		super( modelView );
	}

	@Override
	protected void setShiftPosition( boolean shift ) {
		// The base tool's shift handling runs first; the rise direction then follows the same
		// shift state.
		super.setShiftPosition( shift );
		props().shiftRise( shift );
	}
}
