package inferno.sim.path;

import java.util.ArrayList;

/**
 * a PartialPath is a Path that does not really reach the destination. its
 * length includes an estimated tail distance to the real destination.
 */
public class PartialPath extends Path {
   static final long serialVersionUID = 1L;
   private double d_estTailDist;
   private double d_localDist;

   public PartialPath(final ArrayList<IPathSeek> wpath, final double localDist, final double estTailDist) {
      super(wpath);
      d_estTailDist = estTailDist;
      d_localDist = localDist;
   }

   public double getLocalDist() {
      return d_localDist;
   }

   public double getTailDist() {
      return d_estTailDist;
   }

   /**
    * This replaces the summed segment lengths, so Path's t values become fractions of local plus
    * tail. If the segments total 6 and the tail is 4, the last point sits at t=0.6, not 1.
    */
   @Override
   public double length() {
      return getLocalDist() + getTailDist();
   }

   @Override
   public String toString() {
      return String.format("PartialPath[length=%.2f,localDist=%.2f,tailDist=%.2f]", length(), getLocalDist(),
            getTailDist());
   }

}
