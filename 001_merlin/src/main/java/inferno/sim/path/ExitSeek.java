/*
 * Tracks a seek target on one edge of a triangle. Each updateSeekPt call projects the caller's
 * position onto the edge and moves that point to where the mesh reports it unobstructed for this
 * seek's radius. It then tests line of sight from the caller, falling back to a fixed backup
 * point. getSeekPt and isVisible report the result of the latest update. getPredictDir gives a
 * cached direction across the edge.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.IObjectFilter;

/*
 * used for a single exit from a side of a tri
 */
public class ExitSeek implements IPathSeek, Serializable {
   private static final long serialVersionUID = 1L;
   final public WingedEdge edge;
   final private TriPoint backupPt;
   final private double radius;
   final private IObjectFilter<ANode> doorFilter;
   private TriPoint currEdgeSeek;
   private boolean visible;
   private Vector3d seekDir;

   public ExitSeek(final Mesh mesh, final WingedEdge edge, final TriPoint backupPt, final double radius, final IObjectFilter<ANode> doorFilter) {
      super();
      this.edge = edge;
      this.backupPt = backupPt;
      this.radius = radius;
      this.doorFilter = doorFilter;
      // Before the first update, the backup point is the seek point and is treated as visible.
      currEdgeSeek = backupPt;
      visible = true;
   }

   public boolean updateSeekPt(final TriPoint from, final double fromrad, final Mesh mesh) {
      currEdgeSeek = null;
      visible = false;

      // The first candidate is the point of the edge segment closest to the caller.
      final Point3d np = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, from.p);      
      // Either side triangle of the edge serves to anchor the TriPoint.
      final Tri tri = edge.t1 != null ? edge.t1 : edge.t2;

      currEdgeSeek = mesh.getUnobstructedPointOnEdge(radius, new TriPoint(tri, np), edge);
      assert currEdgeSeek != null;

      // Line of sight uses the caller's radius, while the edge point was placed using this seek's
      // own radius.
      visible = !mesh.isPathObstructed(from, currEdgeSeek, fromrad, doorFilter);

      // fall back to the backup point when the edge point cannot be seen
      if (!visible) {
         currEdgeSeek = backupPt;
         // If the backup point is also blocked, it stays the seek point and false is returned.
         visible = !mesh.isPathObstructed(from, currEdgeSeek, fromrad, doorFilter);
      }

      return visible;
   }

   public TriPoint getSeekPt() {
      return currEdgeSeek;
   }

   public boolean isVisible() {
      return visible;
   }

   public Vector3d getPredictDir() {
      // Computed once: the cross product of the edge direction and the triangle normal lies in the
      // triangle's plane, at right angles to the edge.
      if (seekDir == null) {
         Tri tri = edge.t1 != null ? edge.t1 : edge.t2;
         for (WingedEdgeUse use : tri.eu) {

            if (use.wedge == edge) {
               final Vector3d normal = tri.normal;
               seekDir = Util3D.cross(use.edgeDir(), normal);
               seekDir.normalize();
               break;
            }
         }
      }
      return seekDir;
   }
}
