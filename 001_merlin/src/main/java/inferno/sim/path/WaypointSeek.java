/*
 * Holds one fixed mesh point as a seek target. Each updateSeekPt call asks the mesh whether the
 * straight path from the agent's position to that point is obstructed for the agent's size,
 * honouring the door filter, and caches the answer for isVisible.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.util.IObjectFilter;

public class WaypointSeek implements IPathSeek, Serializable {
    static final long serialVersionUID = 1L;

    private final TriPoint pt;
    private final IObjectFilter<ANode> doorFilter;

    /**
     * Starts true, so isVisible reports the point visible before the first updateSeekPt call.
     */
    private boolean isVisible = true;

    public WaypointSeek(TriPoint pt, IObjectFilter<ANode> doorFilter) {
        this.pt = pt; this.doorFilter = doorFilter;
    }

    public boolean updateSeekPt(TriPoint pos, double agentSize, Mesh mesh) {
        isVisible = (mesh.isPathObstructed(pos, pt, agentSize, doorFilter) == false);
        return isVisible;
    }

    /** Gets <code>true</code> if the seek point was directly visible from the position last passed to <code>updateSeekPt</code>. */
    public boolean isVisible() { return isVisible; }

    public TriPoint getSeekPt() { return pt; }

    /**
     * A fixed waypoint has no predicted direction, so this always returns null.
     */
    public Vector3d getPredictDir() { return null; }

    public String toString() {
        StringBuffer sb = new StringBuffer("[PathFollow$WaypointSeek: ");
        sb.append("isVisible=" + isVisible);
        sb.append(", pt=" + pt.p);
        sb.append("]");
        return sb.toString();
    }
}
