/*
 * Empirical crowd-movement formulas: walking speed from crowd density on open ground and on
 * stairs, speed factors that are floored at a minimum, door flow rates, and interpolation helpers.
 * Open ground uses a base speed of 1.4, while stairs take a base speed from kForStairs. Both feed
 * vel, which lowers speed as density rises. The factors divide speed by 1.19, so an uncrowded open
 * area gives a factor of 1.
 */
package inferno.sim;

import inferno.data2.Tri;

import java.util.Arrays;

public class KnownFuncs {

   /** Speed reduction per unit of density */
   public static final double SLOWDOWN_FACTOR = 0.266;

   /**
    * The line through (x0,y0) and (x1,y1) is evaluated at evalAt; equal x values divide by zero.
    * For example, linInterp(0.2,0,1.2,1.4,0.7) gives 0.7.
    */
   public static double linInterp( double x0, double y0, double x1, double y1, double evalAt ) {
      return y0 + ( evalAt - x0 ) / ( x1 - x0 ) * ( y1 - y0 );
   }

   public static double yAt( double slope, double x, double slopeIntercept ) {
      return slope * x + slopeIntercept;
   }

   /**
    * @param density
    *           (p/m^2)
    * @return speed (m/s)
    */
   public static double velOpen( double density ) {
      return vel( density, 1.4 );
   }

   /**
    * @param factor3
    *           minimum factor
    * @param density
    *           (p/m^2)
    * @return speed factor
    */
   public static double velFactorOpen( double factor3, double density ) {
      // At density 0 the open speed is 0.85*1.4=1.19, so the factor is 1, and crowding lowers it
      // toward factor3.
      return Math.max( factor3, velOpen( density ) / 1.19 );
   }

   /**
    * @param density
    *           (p/m^2)
    * @param slope
    *           (a)
    * @return speed (m/s)
    */
   public static double velStairs( double density, double slope ) {
      return vel( density, kForStairs( slope ) );
   }

   public static double velFactorStairs( double factor3, double density, double slop ) {
      return Math.max( factor3, velStairs( density, slop ) / 1.19 );
   }

   public static double velFactorInTri( double factor3, Tri tri ) {
      if ( tri.node.doorQueue != null ) {
         return 1;
      }
      // Density is occupants divided by node area, and a lone occupant counts as zero density,
      // which means full speed.
      double numerator = tri.node.getArea(), denom = tri.node.getNumOccupants();
      if ( denom == 1 ) {
         denom = 0; // pending agent does not count
      }
      return velFactorInTri( factor3, tri, denom / numerator );
   }

   public static double velFactorInTri( double factor3, Tri tri, double density ) {
      if ( tri == null ) {
         return 1;
      }
      // Terrain type 1 is open ground and type 2 is stairs; any other type hits the assert and
      // returns a factor of 1.
      switch ( tri.terrain.type ) {
      case 1:
         return velFactorOpen( factor3, density );

      case 2:
         return velFactorStairs( factor3, density, tri.node.stairData.getSlope() );
      }
      assert ( false );
      return 1;
   }

   private static double vel( double density, double speed ) {
      // Above 0.55 people per square metre, speed falls linearly and is clamped at 0; at density 2
      // with speed 1.4 this gives 1.4*(1-0.532)=0.655. At or below that density it is a flat 85%
      // of speed.
      if ( density > 0.55 ) {
         return Math.max( 0, speed - SLOWDOWN_FACTOR * speed * density );
      }
      return 0.85 * speed;
   }

   /**
    * @param dist
    *           distance between persons
    * @return speed (m/s)
    */
   public static double velInterPerson( double dist ) {
      if ( dist < 0.2 ) {
         return 0;
      }
      if ( 0.2 < dist && dist < 1.2 ) {
         // Speed ramps from 0 at 0.2 m to 1.4 at 1.2 m, so a gap of 0.7 m gives 0.7.
         return linInterp( 0.2, 0, 1.2, 1.4, dist );
      }
      if ( 1.2 < dist ) {
         return 1.4;
      }
      assert ( false );
      return -1;
   }

   /**
    * Piecewise linear speed for stairs of the given slope
    */
   public static double kForStairs( double slope ) {
      // Only the slope's size matters, and each band is interpolated; a slope of 0.6 gives
      // 1.16-0.6*0.08=1.112. Slopes below 0.5 or above 0.75 use the line, so 0.3 gives
      // 1.69-0.276=1.414.
      slope = Math.abs( slope );

      if ( 0.5 <= slope && slope <= 0.54 ) {
         return linInterp( 0.5, 1.23, 0.54, 1.16, slope );
      }

      if ( 0.54 <= slope && slope <= 0.64 ) {
         return linInterp( 0.54, 1.16, 0.64, 1.08, slope );
      }

      if ( 0.64 <= slope && slope <= 0.75 ) {
         return linInterp( 0.64, 1.08, 0.75, 1.00, slope );
      }

      // steeper slopes use a line fit, capped at 1.8
      slope = Math.min( slope, 1.8 );
      return yAt( -.92, slope, 1.69 );
   }

   public static int maxPersons( double area, double density ) {
      return (int) Math.floor( density * area );
   }

   public static double flowRate( double kfflow, double density ) {
      // With kfflow 1.4 and density 2, the flow is (1-0.532)*1.4*2, about 1.31.
      return ( 1 - SLOWDOWN_FACTOR * density ) * kfflow * density;
   }

   public static double doorSpecificFlow( Param param, double density ) {
      if ( param.door_flow_from_density_flag ) {
         // Density is clamped into the configured range before the flow is computed; with the flag
         // off, the flow is a constant 1.32.
         return flowRate( 1.40, Math.min( Math.max( density, param.door_flow_density_min ), param.door_flow_density_max ) );
      }
      return 1.32;
   }

   /**
    * xs must be sorted ascending for binarySearch. Values outside the range take the end y value,
    * and inner values are interpolated; with xs {0,1,2} and ys {0,10,40}, 1.5 gives insertion
    * point 2 and a result of 25.
    */
   public static double stepwiseLinearInterp( double[] xs, double[] ys, double evalAt ) {
      int i = Arrays.binarySearch( xs, evalAt );
      if ( 0 <= i ) {
         // exact match
         return ys[i];
      }
      i = -( i + 1 ); // insertion point
      if ( i == 0 ) {
         return ys[0]; // extrapolate
      }
      if ( i == xs.length ) {
         return ys[xs.length - 1]; // extrapolate
      }
      return linInterp( xs[i - 1], ys[i - 1], xs[i], ys[i], evalAt );
   }
}
