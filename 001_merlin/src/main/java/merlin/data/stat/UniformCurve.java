/*
 * Draws values spread evenly between two fixed bounds, and uses the same two bounds for equality
 * and hashing.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * Random distribution is evenly spaced over the range.
 */
public class UniformCurve implements ICurve, Serializable 
{
  static final long serialVersionUID = 1L;

  private UnitDouble d_min, d_max;

  public UniformCurve(UnitDouble min, UnitDouble  max)
  {
      d_min  = min;
      d_max  = max;
  }

  public UniformCurve(UniformCurve other)
  {
      this(other.d_min, other.d_max);
  }

  public int hashCode()
  {
      return 944781
          + d_min.hashCode()
          + d_max.hashCode();
  }

  public boolean equals(Object obj)
  {   
      if(obj == this)
          return true;
      else if(!(obj instanceof UniformCurve))
          return false;
  
      UniformCurve other = (UniformCurve)obj;
      return d_min.equals(other.d_min)
          && d_max.equals(other.d_max);
  }

  public String toString()
  {
      StringBuffer buf = new StringBuffer();
  
      buf.append("[");
      buf.append(d_min.toString());
      buf.append(", ");
      buf.append(d_max.toString());
      buf.append("]");
  
      return buf.toString();
  }

  public UnitDouble getMin() { return d_min; }

  public UnitDouble getMax() { return d_max; }

  /**
   * A fraction w from [0, 1) is multiplied by the width, max minus min, and added to min, so [2,
   * 6] with w = 0.25 gives 3. Because w is below 1, max itself is never returned when max exceeds
   * min, and the result is in min's unit.
   */
  public UnitDouble getValue(Random rand)
  {
      double w = rand.nextDouble();
      return new UnitDouble(w, d_min.getUnit())
             .mul(d_max.sub(d_min))
             .add(d_min).convert(d_min.getUnit());
  }

} // END class UniformCurve
