/*
 * Common contract for curves: draw a random value and report the upper bound.
 */
package merlin.data.stat;

import java.util.Random;

import melvotra.units.UnitDouble;

public interface ICurve 
{
    public UnitDouble getValue(Random rand);

	public UnitDouble getMax();

} // END interface ICurve
