/*
 * Draws normally distributed values and keeps them inside a closed range by redrawing any sample
 * outside it. The four values are set only in the constructor, and equals and hashCode both use
 * all four, so they stay consistent with each other.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import merlin.Intl;

import melvotra.units.UnitDouble;

/**
 * Normal distribution with restrictions on randomly-generated values.
 */
public class StdNormCurve implements ICurve, Serializable 
{
  static final long serialVersionUID = 1L;

  private UnitDouble 
		  d_min, d_max,  // end-caps; used in getValue() to reject values outside the range
          d_mean, d_stdDev;

  public StdNormCurve(UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdDev)
  {
      // The spread must be positive, but this is checked only when assertions are enabled.
      assert(stdDev.getValueNoUnit() > 0.);

      d_min    = min;
      d_max    = max;
      d_mean   = mean;
      d_stdDev = stdDev;
  }

  public StdNormCurve(StdNormCurve other)
  {
      this(other.d_min, other.d_max, other.d_mean, other.d_stdDev);
  }

  public int hashCode()
  {   return 420575
      + d_min   .hashCode()
      + d_max   .hashCode()
      + d_mean  .hashCode()
      + d_stdDev.hashCode();
  }

  public boolean equals(Object obj)
  {
      if(obj == this)
          return true;
      else if(!(obj instanceof StdNormCurve))
  	      return false;
  
      StdNormCurve other = (StdNormCurve)obj;
      return
          d_min    .equals(other.d_min   )
       && d_max    .equals(other.d_max   )
       && d_mean   .equals(other.d_mean  )
       && d_stdDev .equals(other.d_stdDev);
  }

  public String toString()
  {
      StringBuffer buf = new StringBuffer();
  
      buf.append("u=");
      buf.append(d_mean.toString());
      buf.append(" s=");
      buf.append(d_stdDev.toString());
      buf.append(" [");
      buf.append(d_min.toString());
      buf.append(", ");
      buf.append(d_max.toString());
      buf.append("]");
  
      return buf.toString();
  }

  public UnitDouble getMin() { return d_min; }

  public UnitDouble getMax() { return d_max; }

  public UnitDouble getAvg() { return d_mean; }

  public UnitDouble getStdDev() { return d_stdDev; }

  /**
   * This uses rejection sampling: a standard Gaussian draw is scaled by the spread, shifted by the
   * mean, and kept only if it lies within the caps. With mean 0, spread 1 and caps [3, 4], about
   * 0.13% of draws land inside, so roughly 88% of calls use up the limit and throw.
   */
  public UnitDouble getValue(Random rand)
  {
      // Equal caps leave a single point, which every draw would miss.
      if(d_min.compareTo(d_max) == 0)
      {   return d_min.convert(d_mean.getUnit());
      }
      int i = 0;
      UnitDouble rc;
      do {
          double val = rand.nextGaussian();
          rc = new UnitDouble(val * d_stdDev.getValueNoUnit(), d_stdDev.getUnit());
          rc = rc.add(d_mean);
  
          // The counter is raised before the range test, so at most 100 draws are tested before
          // the method gives up.
          if(++i > 100)
          {   throw new RuntimeException(Intl.__("Unable to find value for normal distribution"));
          }
      } while((rc.compareTo(d_min) < 0) || (rc.compareTo(d_max) > 0));
  
      // The result is returned in the mean's unit, whatever unit the spread uses.
      return rc.convert(d_mean.getUnit());
  }

} // END class StdNormCurve
