package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

/**
 * Two-point ramp tool: the start is picked on one room's edge (a drag sets its width), then a
 * point on an edge of the room the ramp leads to. Holding shift puts the ramp on the other side of
 * the start point.
 */
public class NewRampTool2Pt extends NewCorrTool2Pt< RampBuilder > {

	/**
	 * Picking and the shift side-switch come from NewCorrTool2Pt; only the builder type differs.
	 */
	public NewRampTool2Pt( ModelView modelView ) {
		super( modelView );
	}
}
