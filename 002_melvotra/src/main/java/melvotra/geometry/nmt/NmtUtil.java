/*
 * Provides static helpers for the model code: set-like operations on group-id arrays, signed area,
 * winding and plane fitting for loops of edge uses, testing whether a face lies inside a solid,
 * and turning boundaries into model faces. addFaceToModel uses getPolygonPoints to pick the
 * polygon path when a boundary is a closed chain of straight curves, and falls back to the general
 * curve path otherwise.
 */
package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class NmtUtil {

  public static int[] mergeGroupIds(final int[] groupIds1, final int... groupIds2) {
    // Only ids absent from groupIds1 are appended; they are not checked against each other, so
    // {1,2} merged with (2,3,3) gives {1,2,3,3}.
    List<Integer> newGroupIds = new ArrayList<>(groupIds2.length);
    for (int newGroupId : groupIds2) {
      if (!findGroup(groupIds1, newGroupId))
        newGroupIds.add(newGroupId);
    }
    return theUtil.append(groupIds1, theUtil.toIntArray(newGroupIds));
  }
  public static boolean findGroup(final int[] groupids, final int groupid) {
    for (int existing : groupids) {
      if (existing == groupid)
        return true;
    }
    return false;
  }
  /**
   * Ignores order: equal length plus each entry of ids1 found in ids2.
   */
  public static boolean equal(final int[] ids1, final int[] ids2) {
    if (ids1.length != ids2.length)
      return false;
    for (int id1 : ids1) {
      if (!findGroup(ids2, id1))
        return false;
    }
    return true;
  }

  public static int getFaceOrient(final List<EdgeUse> loop, final Plane3d plane) {
    // The sign of the area is taken relative to the plane normal: positive means counter-clockwise
    // and zero means degenerate.
    double area = loopArea(loop, plane);
    if (area > 0.0)
      return Face.ORIENT_CCW;
    if (area < 0.0)
      return Face.ORIENT_CW;
    return Face.ORIENT_NONE;
  }
  public static double loopArea(final List<EdgeUse> loop, final Plane3d plane) {
    List<Point3d> verts = new ArrayList<>(loop.size());
    for (int i=0; i<loop.size(); i++) {
      // Each use's v1 serves as the polygon corner, since consecutive uses share endpoints.
      verts.add(loop.get(i).v1().loc);
    }
    return Util3D.simplePolygonArea(verts, plane.getNormal());
  }
  public static Plane3d calcLoopPlane(final List<EdgeUse> loop) {
    List<Point3d> verts = new ArrayList<>(loop.size());
    for (int i=0; i<loop.size(); i++) {
      verts.add(loop.get(i).v1().loc);
    }
    return Util3D.simplePolygonPlane(verts);
  }

  public static boolean faceInSolid(
    final Model solid, final Model faceModel, final Face face
  ) {
    Point3d testPoint = faceModel.findPointInFace(face);
    // With no sample point found inside the face, the face is treated as not inside the solid.
    if (testPoint == null)
      return false;
    return solid.contains(testPoint);
  }

  public static List<LineSeg3D> toCurves(final Point3d...poly) {
    List<LineSeg3D> curves = new ArrayList<>(poly.length);
    for (int i=0; i<poly.length; ++i) {
      Point3d p1 = poly[i];
      // The modulo closes the polygon, so three points give segments 0-1, 1-2 and 2-0; an empty
      // array gives an empty list.
      Point3d p2 = poly[(i+1)%poly.length];
      curves.add(new LineSeg3D(p1, p2));
    }
    return curves;
  }

  public static boolean addFaceToModel(
      final Model model, final int id, final Plane3d plane, final Collection<? extends IParametric3D> boundary) {
    Point3d[] polyPoints = getPolygonPoints(boundary);
    if (polyPoints != null) {
      return model.addPolygonFace(id, plane, polyPoints);
    } else {
      return model.addFace(id, plane, boundary);
    }
  }

  public static Point3d[] getPolygonPoints(Collection<? extends IParametric3D> curves) {
    // Fewer than three curves cannot form a polygon, so null sends the caller to the general path.
    if (curves.size() < 3)
      return null;
    Iterator<? extends IParametric3D> it = curves.iterator();
    IParametric3D firstCurve = it.next();
    if (!firstCurve.isLinear())
      return null;
    // The limit applies to squared distance, so endpoints must lie within 1e-6 of each other.
    final double tol = 1e-12;
    Point3d[] points = new Point3d[curves.size()];
    points[0] = firstCurve.get(0.0);
    Point3d prevPoint = firstCurve.get(1.0);
    for (int i=1; i<points.length; ++i) {
      IParametric3D curve = it.next();
      if (!curve.isLinear())
        return null;
      Point3d p1 = curve.get(0.0);
      if (prevPoint.distanceSquared(p1) >= tol)
        return null;
      points[i] = p1;
      prevPoint = curve.get(1.0);
    }
    // The chain must also close, with the last end back at the first start.
    if (prevPoint.distanceSquared(points[0]) >= tol)
      return null;
    return points;
  }
}
