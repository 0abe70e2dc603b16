/*
 * Chooses among whole rooms as targets, measuring the distance from a candidate door to the target
 * room with the path estimates' door-to-room distance.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;

import java.util.Collection;

public class LocallyQuickestRoom extends ALocallyQuickest<ANode>
{
	public LocallyQuickestRoom( LocalPathEstimate estimate, Collection<ANode> rooms )
	{
		super( estimate, rooms );
	}

	@Override
	protected double getLocalDoorToTargetDistance( KB kb, WingedEdge d,
			ANode exit, ANode room )
	{
		return kb.getPathEstimates().doorToRoomDistance(kb.getGeomMesh(), d, exit, room );
	}
}
