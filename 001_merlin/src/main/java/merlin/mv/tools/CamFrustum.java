/*
 * Box3d covering the world-space volume seen through a screen rectangle. Each of the rectangle's
 * four corners is unprojected at screen depth 0 and at depth 1, and the eight points go to
 * Box3d.set. The square form takes a centre and a half side.
 */
package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Box3d;
import melvotra.scene3d.nativebuffered.View;

public class CamFrustum extends Box3d
{
  public CamFrustum(final View view, final Point2d center, final double side)
  {
    set(view, center, side, side);
  }

  public CamFrustum(final View view, final Point2d p0, final Point2d p1)
  {
    // Half extents are measured from p0 to p1, so the centre is their midpoint: p0 (10,20) and p1
    // (30,60) give wd 10, ht 20 and centre (20,40).
    final double wd = (p1.x-p0.x)*0.5;
    final double ht = (p1.y-p0.y)*0.5;
    set(view, new Point2d(p0.x+wd, p0.y+ht), wd, ht);
  }

  private void set(final View view, final Point2d ctr, final double wd, final double ht)
  {
    final Point3d bl = new Point3d(ctr.x-wd, ctr.y-ht, 0);
    final Point3d br = new Point3d(ctr.x+wd, ctr.y-ht, 0);
    final Point3d tr = new Point3d(ctr.x+wd, ctr.y+ht, 0);
    final Point3d tl = new Point3d(ctr.x-wd, ctr.y+ht, 0);
    // The same four corners at depth 1 form the second face; both faces are passed in bl, br, tr,
    // tl order.
    final Point3d bl2 = new Point3d(bl.x, bl.y, 1);
    final Point3d br2 = new Point3d(br.x, br.y, 1);
    final Point3d tr2 = new Point3d(tr.x, tr.y, 1);
    final Point3d tl2 = new Point3d(tl.x, tl.y, 1);
    set(
        view.screenToWorld(bl),
        view.screenToWorld(br),
        view.screenToWorld(tr),
        view.screenToWorld(tl),
        view.screenToWorld(bl2),
        view.screenToWorld(br2),
        view.screenToWorld(tr2),
        view.screenToWorld(tl2));
  }
}
