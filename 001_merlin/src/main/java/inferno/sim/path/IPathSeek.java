package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

/**
 * abstraction of part of a path search: this point may be any of <li>A path
 * point, <li>A target point to pass through a door (on parent wedge), <li>An
 * end-of-path
 */
public interface IPathSeek {
   /**
    * fromrad is the clearance of the mover at from, used in the obstruction test.
    */
   public boolean updateSeekPt(TriPoint from, double fromrad, Mesh mesh);

   public boolean isVisible();

   public TriPoint getSeekPt();

   public Vector3d getPredictDir();
}
