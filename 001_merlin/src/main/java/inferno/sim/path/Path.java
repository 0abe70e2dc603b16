/*
 * Holds an ordered list of seek targets and treats their current seek points as a polyline
 * parameterised by t from 0 to 1, where t is the fraction of total length travelled. Total length
 * and the t value of each point are computed on first use and cached. triPointAt, pointAt and
 * dirAt map a t to a position or heading. nearPt maps a position back to a t. findMaxTrue bisects
 * over t with a caller-supplied test.
 */
package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

/**
 * a simple wrapped path in world. consists of several points, forming a poly
 * curve.
 */
public class Path implements Serializable {
   static final long serialVersionUID = 1L;
   private ArrayList<IPathSeek> d_path; // final list of wpoints to seek
   private double[] d_tForPt; // array of t values for the points of d_path
   private Double memoLength = null;

   public Path(final ArrayList<IPathSeek> path) {
      assert path.size() >= 2;

      d_path = path;
   }

   public IPathSeek getGoal() {
      return d_path.get(d_path.size() - 1);
   }

   /**
    * Cumulative distance divided by total length. For example, segment lengths 3 and 1 give a
    * total of 4 and values 0, 0.75 and 1, sorted ascending for the binary search in triPointAt.
    */
   private double[] getTForPt() {
      if (d_tForPt == null) {
         d_tForPt = new double[d_path.size()];

         final double len = length();
         // A zero-length path maps every point to 0, so no division by zero occurs.
         if (len == 0) {
            Arrays.fill(d_tForPt, 0);
         } else {
            double sumlen = 0;
            for (int i = 0; i < d_path.size(); i++) {
               if (i == 0) {
                  d_tForPt[i] = 0;
               } else {
                  final double currLen = length(i - 1);
                  d_tForPt[i] = (sumlen + currLen) / len;
                  sumlen += currLen;
               }
            }
         }
      }
      return d_tForPt;
   }

   public IPathSeek pointAt(final int i) {
      return d_path.get(i);
   }

   public int getNumPoints() {
      return d_path.size();
   }

   public ArrayList<IPathSeek> getPoints() {
      return d_path;
   }

   /**
    * @return total length along the path
    */
   public double length() {
      if (memoLength == null) {
         double len = 0;
         for (int i = 0; i < d_path.size() - 1; i++) {
            len += length(i);
         }
         memoLength = new Double(len);
      }
      return memoLength;
   }

   /**
    * @return distance between p[i] and p[i+1]
    */
   public double length(final int i) {
      return d_path.get(i).getSeekPt().p.distance(d_path.get(i + 1).getSeekPt().p);
   }

   public Vector3d dirAt(final double t) {
      // Capping t at 0.99 keeps the second sample, taken 0.01 later, within the path. The
      // direction is the chord between the two samples.
      final double ta = Math.min(t, 0.99);
      final Point3d p1 = pointAt(ta);
      final Point3d p2 = pointAt(ta + .01);
      final Vector3d dir = new Vector3d(p2);
      dir.sub(p1);
      dir.normalize();
      return dir;
   }

   private Point3d pointAlong(final TriPoint p1, final TriPoint p2, final double dist) {
      final Vector3d vec = new Vector3d(p2.p);
      vec.sub(p1.p);
      vec.normalize();
      vec.scale(dist);
      vec.add(p1.p);
      return new Point3d(vec);
   }

   public TriPoint triPointAt(final double t) {
      final double[] tfp = getTForPt();
      // A hit returns that point exactly. On a miss, -index-2 is the insertion point minus one,
      // the index of the segment start. With values 0, 0.75 and 1 and t 0.5, index is -2, seg is
      // 0, and the point lies at 0.5/0.75 of the first segment. A t below 0 clamps to segment 0.
      final int index = Arrays.binarySearch(tfp, t);
      if (index >= 0) {
         return d_path.get(index).getSeekPt();
      } else {
         final int seg = Math.max(-index - 2, 0); // segment on path containing t
         // A t above 1 lands past the last point and returns it.
         if (seg == tfp.length - 1) {
            return d_path.get(tfp.length - 1).getSeekPt();
         } else {
            final TriPoint TP1 = d_path.get(seg).getSeekPt();
            final TriPoint TP2 = d_path.get(seg + 1).getSeekPt();
            final double t1 = tfp[seg];
            final double t2 = tfp[seg + 1];
            // Equal t values mean a zero-length segment, so its start is returned instead of
            // dividing by zero.
            if (t2 == t1) {
               return TP1;
            } else {
               final Point3d pt = Util3D.linesegPoint(TP1.p, TP2.p, (t - t1) / (t2 - t1));
               final TriPoint tp = new TriPoint(TP1.tri, pt);
               return tp;
            }
         }
      }
   }

   /**
    * @return 3D point for a given t
    */
   public Point3d pointAt(final double t) {
      return triPointAt(t).p;
   }

   public double project(final double t, final double dist) {
      final double len = length();
      // Converts a distance into a t offset. On a path of length 10, moving 2 from t 0.3 gives
      // 0.5. The result is not clamped.
      return t + dist / len;
   }

   /**
    * nearest point on path
    * 
    * @return t location (NaN if no nearest point was found)
    */
   public double nearPt(final Point3d p, final Point3d newpoint) {
      assert !Double.isNaN(p.x);
      double bestdist2 = Double.MAX_VALUE;
      Point3d bestpoint = null;
      int bestindex = -1;

      // A zero-length path reports t 1, the end, and the query point itself.
      if (length() == 0) {
         if (newpoint != null) {
            newpoint.set(p);
         }
         return 1;
      }

      for (int i = 0; i < d_path.size() - 1; i++) {
         final Point3d np = Inter.nearPointOnLineSeg(p, d_path.get(i).getSeekPt().p, d_path.get(i + 1).getSeekPt().p);
         final double dist2 = p.distanceSquared(np);
         // The strict comparison keeps the earliest segment when two are equally near.
         if (dist2 < bestdist2) {
            bestdist2 = dist2;
            bestpoint = np;
            bestindex = i;
         }
      }

      double t = Double.NaN;
      if (bestpoint != null) {
         double totallen = 0;
         for (int i = 0; i < bestindex; i++) {
            totallen += length(i);
         }
         // Adds the lengths of all earlier segments and the distance into the chosen segment, then
         // divides by the total length.
         totallen += d_path.get(bestindex).getSeekPt().p.distance(bestpoint);
         t = totallen / length();

         if (newpoint != null) {
            newpoint.set(bestpoint);
         }
      }

      return t;
   }

   @Override
   public String toString() {
      return String.format("Path[length=%.2f, points=%d, end=%s]", length(), getNumPoints(), pointAt(1.0));
   }

   public interface Test {
      boolean test(Path path, double t);
   }

   /**
    * Bisection assumes the test holds up to some boundary and fails beyond it. It returns the
    * lower bound, which is the largest t known true within threshold. From 0 and 1 with threshold
    * 0.1, four halvings leave a width of 0.0625.
    */
   public double findMaxTrue(final Test test, double t0, double t1, final double threshold) {
      while (t1 - t0 > threshold) {
         final double mid = (t0 + t1) / 2;
         if (test.test(this, mid)) {
            t0 = mid;
         } else {
            t1 = mid;
         }
      }
      return t0;
   }
}
