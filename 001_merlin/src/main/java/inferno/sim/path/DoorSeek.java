package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;
import melvotra.util.theUtil;

/**
 * A door/gate seek is a special kind of seek which is designed to move around doors or gates.
 * Some available paths through a mesh may only be available in a certain orientation, and
 * this seek assists in navigating that type of terrain. 
 */
public class DoorSeek implements IPathSeek, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**What door is being navigated?*/
	public final WingedEdge door;
	
	private final Point3d[] endpoints;
	private final TriPoint backupPt;
	
	private final IObjectFilter<ANode> doorFilter;

	private Vector3d seekDir;
	
	private TriPoint currEdgeSeek;
	private boolean visible;

	/**
	 * Generates the DoorSeek object.
	 * <br>  <br>
	 * The endpoints of each door are used when deciding where to navigate the door. When the
	 * path is rejected or blocks are established, the backupPt is used. 
	 * @param door The door being navigated.
	 * @param endpoints The two endpoints of the doorway.
	 * @param backupPt The seek point used on a reject, or if objects are blocking the seek.
	 * @param doorFilter A filter that contains the set of all objects which will allow this object
	 * 		to go through. This means any objects which are to be ignored by objects pathing
	 * 		through this doorway, as well as the door itself or any neighbors that should also be auto-allowed. 
	 */
	public DoorSeek(WingedEdge door, Point3d[] endpoints, TriPoint backupPt, IObjectFilter<ANode> doorFilter) {
		this.door = door;
		this.endpoints = endpoints;
		
		this.backupPt = backupPt;
		this.doorFilter = doorFilter;
		
		this.visible = true;
		// Until updateSeekPt runs, the seek point is backupPt and is assumed visible.
		this.currEdgeSeek = backupPt;
	}
	

	@Override
	public TriPoint getSeekPt() {
		return currEdgeSeek;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean updateSeekPt(TriPoint tp, double agentRadius, Mesh mesh) {
		currEdgeSeek = getIdealSeekPt(tp, agentRadius, mesh);
		
		this.visible = (currEdgeSeek != null) && ! mesh.isPathObstructed(tp, currEdgeSeek, agentRadius, doorFilter);
		
		// If the ideal point is blocked, backupPt replaces it and visibility then reflects only
		// the path to backupPt.
		if( ! this.visible) {
			currEdgeSeek = backupPt;
			this.visible = ! mesh.isPathObstructed(tp, currEdgeSeek, agentRadius, doorFilter);
		}
		
		return visible;
	}

	private TriPoint getIdealSeekPt(TriPoint tp, double agentRadius, Mesh mesh) {
		// Only endpoints[0] and [1] are used. E.g. (0,0,0) to (2,0,0) with the agent at (3,1,0)
		// gives (2,0,0).
		Point3d closestPt = Inter3D.nearestPointOnLineSeg(endpoints[0], endpoints[1], tp.p);
		
		TriPoint idealPt = new TriPoint(backupPt.tri, closestPt);
		return idealPt;
	}

	@Override
	public Vector3d getPredictDir() {
		// Cached once found; if the door is no edge of backupPt's triangle, null is returned and
		// the search repeats each call.
		if(seekDir == null) {
			for(WingedEdgeUse uedge : backupPt.tri.eu) {
				if(uedge.wedge == door) {
					Vector3d dir = uedge.edgeDir();
					
					Vector3d n = backupPt.tri.normal;
					// A near-zero z normal is replaced by +Z so the result lies horizontal.
					if(theUtil.eq0(n.z,  1e-06))
						n = GeomConstants.VEC3D_ZPOS;
					
					// Perpendicular to the door edge, on the side set by this edge use's
					// direction.
					seekDir = Util3D.cross(n, dir);
					seekDir.normalize();
					break;
				}
			}
		}
		
		return seekDir;
	}

}
