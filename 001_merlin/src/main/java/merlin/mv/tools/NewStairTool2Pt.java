package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

/**
 * Two-point stair tool: the start is picked on one room's edge (a drag sets its width), then a
 * point on an edge of the room the stair leads to. Holding shift puts the stair on the other side
 * of the start point.
 */
public class NewStairTool2Pt extends NewCorrTool2Pt< StairBuilder > {

	/**
	 * Picking and the shift side-switch come from NewCorrTool2Pt; only the builder type differs.
	 */
	public NewStairTool2Pt( ModelView modelView ) {
		super( modelView );
	}
}
