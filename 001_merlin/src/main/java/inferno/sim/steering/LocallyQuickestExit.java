/*
 * Chooses among exit edges as targets, measuring the distance from a candidate door to the target
 * edge through the room with the path estimates' door-to-door distance.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.Collection;

public class LocallyQuickestExit extends ALocallyQuickest<WingedEdge>
		implements Serializable
{
static final long serialVersionUID=1;
	public LocallyQuickestExit( LocalPathEstimate estimate, Collection<WingedEdge> exitEdges )
	{
		super( estimate, exitEdges );
	}

	@Override
	protected double getLocalDoorToTargetDistance( KB kb, WingedEdge d,
			WingedEdge exit, ANode room )
	{
		return kb.getPathEstimates().doorToDoorDistance( d, exit, room, null );
	}
}
