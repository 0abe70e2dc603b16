package merlin.geom;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.util.theUtil;

public class StrutUtil {

  /**
   * Finds a strut surface between the two edges at a given midpoint on the first edge-segment. The
   * t value should be an evaluation param on the first edge, and the edge length should be the
   * arclength distance before and after the target point on the first edge.
   */
  public static StrutParam calcStrutParam(LineSeg edge0, LineSeg edge1, double t, double edgeLen,
      double padding, boolean doSnap) {
    double[] overlap = getOverlap(edge0, edge1);
    if (overlap == null) {
      return null;
    }

    double[] overlapedRange = Geometry.getEdgeSegment(edge0, t, edgeLen, overlap[0], overlap[1],
        padding, doSnap);

    return toStrutParam(edge0, overlapedRange);
  }

  /**
   * Retrieves the parametric overlap of edge1 to edge0, or null if there is no overlap. The first t
   * value is the min, and the second is max. Each is clamped to the [0,1] value iff it is outside.
   * So you can distinguish between a target edge with overlap from one with no overlap by an if
   * that returns null if and only if the first value is >= 1 or the second value <= 0.
   */
  private static double[] getOverlap(LineSeg edge0, LineSeg edge1) {
    // TODO: Test this function.
    double t0 = getCorrespondingT(edge1, edge0, edge1.p1);
    double t1 = getCorrespondingT(edge1, edge0, edge1.p2);

    if (!Double.isNaN(t0) && !Double.isNaN(t1)) {
      double[] rectifiedTs = Util.rectify(new double[] { t0, t1 });
      // Rectified so that index 0 is the smaller value; no overlap exists if the range lies
      // entirely outside [0,1].
      if (rectifiedTs[0] >= 1.0 || rectifiedTs[1] <= 0.0) {
        return null;
      }

      return rectifiedTs;
    }

    return null;
  }

  /**
   * Calculates the parameter on otherCrv that corresponds to the given point on thisCrv, or NaN if
   * none can be found.
   */
  public static double getCorrespondingT(final LineSeg thisCrv, final LineSeg otherCrv,
      final Point3d point, final boolean restrict) {
    Vector3d thisTangent = thisCrv.getTangent(0.0, ICurve.Orient.POSITIVE, false);
    Vector3d otherTangent = otherCrv.getTangent(0.0, ICurve.Orient.POSITIVE, false);

    Point3d otherBasePt = otherCrv.p1;
    // Directions are made to agree first, so the rotation below is the smaller turn between the
    // two lines.
    if (thisTangent.dot(otherTangent) < 0.0) {
      otherBasePt = otherCrv.p2;
      otherTangent.negate();
    }

    Vector3d axis = Util3D.cross(otherTangent, thisTangent);
    // A near-zero cross product means the lines are parallel; then the point is simply projected
    // onto otherCrv.
    if (!theUtil.eq0(axis.dot(axis), 1.0e-12)) {
      double angle = Util3D.angle(thisTangent, otherTangent, axis);
      axis.normalize();

      // Establish a planar basePt. Use otherCrv's base point only because that's our target.
      Plane3d plane = new Plane3d(axis, otherCrv.p1);

      Point3d thisBasePt = plane.projectOntoPlane(thisCrv.p1);
      double[] thisOutTS = new double[2];
      if (Inter3D.copLineLine(thisBasePt, thisTangent, otherBasePt, otherTangent, thisOutTS, 1e-6)) {
        Point3d thisPt = Util3D.linePoint(thisBasePt, thisTangent, thisOutTS[0]);

        // Rotates about the point where both lines meet: translate to the origin, rotate by the
        // angle between the tangents, translate back.
        Matrix4d mat = Util.translateMat(thisPt.x, thisPt.y, thisPt.z);
        mat.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
        mat.mul(Util.translateMat(-thisPt.x, -thisPt.y, -thisPt.z));

        Point3d rotaPoint = new Point3d(point);
        mat.transform(rotaPoint);

        double t = Util3D.tOnLineSeg(otherCrv.p1, otherCrv.p2, rotaPoint);
        if (restrict) {
          t = Util.clampT(t, 0.0, 1.0);
        }

        return t;
      }
    } else {
      thisTangent.normalize();
      double t = Inter3D.nearestTOnLine(otherCrv.p1,
          otherCrv.getTangent(0.0, ICurve.Orient.POSITIVE, false), point);
      if (restrict) {
        return Util.clampT(t, 0, 1);
      }
      return t;
    }

    // NaN when the lines are not parallel and do not meet in the common plane.
    return Double.NaN;
  }

  public static double getCorrespondingT(final LineSeg thisCrv, final LineSeg otherCrv,
      final Point3d point) {
    return getCorrespondingT(thisCrv, otherCrv, point, true);
  }

  /**
   * Calculates the boundary points that form the strut boundary between the two points
   * parameterized configured by the t values on the crvs.
   * 
   * @return An array of 4 Point3ds that bound the strut in outline order (p1, p0 on crv0, then
   *         p2, p3 on crv1), an array of 2 Point3ds if both edges coincide there, or null if not
   *         valid.
   */
  public static Point3d[] calcStrutBoundary(final LineSeg crv0, final LineSeg crv1,
      final double t0, final double padding) {
    double t1 = getCorrespondingT(crv0, crv1, crv0.evaluate(t0));

    // Determine maximum padding given the containing line segment length
    double[] range = getEdgeTs(crv0, t0, padding);
    // Padding is limited to the shorter clamped width on the two edges, so both sides get the same
    // arclength.
    double arclenMax = Math.abs(range[0] - range[1]) * crv0.length();

    range = getEdgeTs(crv1, t1, padding);
    arclenMax = Math.min(arclenMax, Math.abs(range[0] - range[1]) * crv1.length());

    range = getEdgeTs(crv0, t0, arclenMax);
    Point3d p0 = crv0.evaluate(range[0]);
    Point3d p1 = crv0.evaluate(range[1]);

    range = getEdgeTs(crv1, t1, arclenMax);
    Point3d p2 = crv1.evaluate(range[0]);
    Point3d p3 = crv1.evaluate(range[1]);

    // Reverse if necessary.
    if (crv0.getTangent(0.0, ICurve.Orient.POSITIVE, false)
        .dot(crv1.getTangent(0.0, ICurve.Orient.POSITIVE, false)) < 0.0) {
      // With opposing edge directions, p2/p3 are swapped so that they line up with p0/p1.
      Point3d swap = p2;
      p2 = p3;
      p3 = swap;
    }

    // TODO: Incorporate this tolerance based on the the limits of the input tolerance.
    double tol = 1.0e-6;
    boolean p2Is0 = p2.epsilonEquals(p0, tol);
    boolean p3Is1 = p3.epsilonEquals(p1, tol);
    // Both ends coincide, so the strut collapses to the shared segment.
    if (p2Is0 && p3Is1) {
      return new Point3d[] { p0, p1 };
    }

    if ((p2Is0 || p3Is1)) {
      return null;
    }

    // Check for self intersections
    double[] isect = isectLinesegLineseg(new Point2d(p0.x, p0.y), new Point2d(p1.x, p1.y),
        new Point2d(p2.x, p2.y), new Point2d(p3.x, p3.y), tol);
    // Sides that cross in XY would give a twisted strip.
    if (isect != null) {
      return null;
    }

    return new Point3d[] { p1, p0, p2, p3 };
  }

  private static double[] isectLinesegLineseg(Point2d p0, Point2d p1, Point2d p2, Point2d p3,
      double tol) {
    double[] isect = melvotra.geometry.Inter2D.isectLineLine(p0, Util2D.vector(p0, p1), p2,
        Util2D.vector(p2, p3), 1.0e-12);
    if (isect == null) {
      return null;
    }

    if (!Util.clampTIfValid(isect, 0, 1, tol)) {
      return null;
    }

    return isect;
  }

  /**
   * Calculates the t's that represent the edge width (for padded blending) along the crv with the
   * specified centerT.
   * 
   * @return A double array with the first value being the low end of the edge-width range, and the
   *         second being the high end of the range.
   */
  private static double[] getEdgeTs(LineSeg crv, double centerT, double edgeWidth) {
    // Edge width 2 on a segment of length 4 gives a half-width of 0.25 in t; the resulting ends
    // are clamped to [0,1].
    double halfEdgeWidthT = edgeWidth * 0.5 / crv.length();
    double lowEdgeT = centerT - halfEdgeWidthT;
    double highEdgeT = centerT + halfEdgeWidthT;
    lowEdgeT = Util.clampT(lowEdgeT, 0.0, 1.0);
    highEdgeT = Util.clampT(highEdgeT, 0.0, 1.0);
    return new double[] { lowEdgeT, highEdgeT };
  }

  public static StrutParam toStrutParam(LineSeg l0, double[] ts) {
    if (ts == null) {
      return null;
    }

    final double t = (ts[0] + ts[1]) * 0.5;
    // Range [0.2, 0.6] on length 10 gives midt 0.4 and width 4.
    final double width = l0.length() * Math.abs(ts[1] - ts[0]);

    return new StrutParam(t, width);
  }

  public static class StrutParam {
    public final double midt;
    public final double width;

    public StrutParam(double midt, double width) {
      this.midt = midt;
      this.width = width;
    }
  }
}
