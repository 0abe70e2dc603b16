/*
 * Clips a line or line segment against a loop of parametric curves and returns the parameter
 * intervals lying inside it. trimLineToPoly collects line parameters where the line crosses each
 * curve, sorts them, and pairs them off in order; trimLinesegToPoly runs it along max minus min
 * and clips the results to the segment.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.Util2D;
import melvotra.util.theUtil;

public class Inter2D {

  /**
   * Returns a list of ranges that lie within the loop and on the linesegment. The ranges are
   * represented as double tuples signifying the parametric value along the linesegment.
   */
  public static List<double[]> trimLinesegToPoly(List<? extends IParametric2D> poly,
      final Point2d min, final Point2d max, final double tol) {
    // Since the direction is max minus min, parameter 0 maps to min and 1 to max.
    final List<double[]> intermediate = trimLineToPoly(poly, min, Util2D.vector(min, max), tol);

    final ArrayList<double[]> ret = new ArrayList<double[]>(intermediate.size());
    for (final double[] range : intermediate) {
      // Ranges are clamped in place, e.g. {-0.5, 0.3} becomes {0, 0.3}, while {1.2, 1.5} becomes
      // {1, 1} and is dropped.
      range[0] = Math.max(0.0, range[0]);
      range[1] = Math.min(1.0, range[1]);
      if (range[1] > range[0]) {
        ret.add(range);
      }
    }

    ret.trimToSize();
    return ret;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d pt,
      Vector2d dir, final double tol) {
    // Returning -1 for tolerance-equal values means the comparator never yields 0, so near-equal
    // hits stay as separate entries instead of being discarded.
    TreeSet<Double> isects = new TreeSet<Double>(new Comparator<Double>() {
      @Override
      public int compare(Double t0, Double t1) {
        int c = theUtil.compare(t0, t1, tol);
        if (c == 0) {
          return -1;
        }

        return c;
      }
    });
    for (IParametric2D crv : poly) {
      List<double[]> presIsects = (List<double[]>) (List) crv.getLineIsects(pt, dir, tol);
      for (double[] isect : presIsects) {
        // A hit within tol of a curve end is kept only when dir crossed with the tangent (reversed
        // at the t=1 end) is positive beyond tol; all other hits are kept.
        boolean isEps0 = theUtil.eq0(isect[0], tol);
        boolean isEps1 = theUtil.eq(isect[0], 1.0, tol);
        if (isEps0 || isEps1) {
          Vector2d tangent = crv.getTangent(isect[0]);
          if (isEps1) {
            tangent.negate();
          }

          double crossVal = Util2D.cross(dir, tangent);
          if (theUtil.gt0(crossVal, tol)) {
            isects.add(isect[1]);
          }
        } else {
          isects.add(isect[1]);
        }
      }
    }

    if (isects.isEmpty()) {
      return Collections.emptyList();
    }

    if (isects.size() == 1) {
      System.err.println("Encountered 1 intersection during line to poly trim.");
      return Collections.emptyList();
    }

    if (isects.size() % 2 != 0) {
      System.err.println("Encounterd odd number of intersections during line to poly trim");

      // With an odd count, one range from the first to the last hit is returned.
      return Arrays.asList(new double[][] { { isects.first(), isects.last() } });
    }

    ArrayList<double[]> ret = new ArrayList<double[]>();
    double[] isectAry = theUtil.toDoubleArray(isects);
    // Sorted hits are paired, e.g. {0.1, 0.4, 0.6, 0.9} gives [0.1, 0.4] and [0.6, 0.9].
    for (int i = 0; i < isectAry.length - 1; i += 2) {
      ret.add(new double[] { isectAry[i], isectAry[i + 1] });
    }

    ret.trimToSize();

    return ret;
  }

}
