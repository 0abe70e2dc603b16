/*
 * Turns a curve into a constant, uniform or normal curve, building a new curve object even when
 * the input already has the target type. Each method accepts ConstantCurve, UniformCurve and
 * StdNormCurve and throws a RuntimeException naming the class for any other ICurve.
 */
package merlin.data.stat;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Converts between curves.
 */
public class CurveUtil 
{

	/**
	 * A uniform curve collapses to its upper bound and a normal curve to its mean, so the range
	 * [2, 6] becomes the constant 6.
	 */
	public static ConstantCurve toConstantCurve(ICurve curve)
	{
		if(curve instanceof ConstantCurve)
		{
			return new ConstantCurve((ConstantCurve)curve);
		}
		else if(curve instanceof UniformCurve)
		{
			return new ConstantCurve(curve.getMax());
		}
		else if(curve instanceof StdNormCurve)
		{
			StdNormCurve src = (StdNormCurve)curve;
			return new ConstantCurve(src.getAvg());
		}
		else
			throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
	}

	/**
	 * A constant value v becomes the zero-width range [v, v], while a normal curve keeps only its
	 * caps and loses its mean and spread.
	 */
	public static UniformCurve toUniformCurve(ICurve curve)
	{
		if(curve instanceof ConstantCurve)
		{
			return new UniformCurve(curve.getMax(), curve.getMax());
		}
		else if(curve instanceof UniformCurve)
		{
			UniformCurve src = (UniformCurve)curve;
			return new UniformCurve(src);
		}
		else if(curve instanceof StdNormCurve)
		{
			StdNormCurve src = (StdNormCurve)curve;
			return new UniformCurve(src.getMin(), src.getMax());
		}
		else
			throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
	}

	public static StdNormCurve toStdNormCurve(ICurve curve)
	{
		// The computed mean and the spread of 1 both use the max's unit, so they match the bounds.
		Unit units = curve.getMax().getUnit();
		new UnitDouble(0., units);
		if(curve instanceof ConstantCurve)
		{
			return new StdNormCurve(curve.getMax(), curve.getMax(), curve.getMax(),
			                        new UnitDouble(1., units));
		}
		else if(curve instanceof UniformCurve)
		{
			UniformCurve src = (UniformCurve)curve;
			// The range midpoint is passed as the mean: [2, 6] gives mean 4 and spread 1.
			UnitDouble dist = new UnitDouble(
					(src.getMax().getValue(units) + src.getMin().getValue(units)) / 2, units
				);
			return new StdNormCurve(src.getMin(), src.getMax(), dist, new UnitDouble(1., units));
		}
		else if(curve instanceof StdNormCurve)
		{
			StdNormCurve src = (StdNormCurve)curve;
			return new StdNormCurve(src);
		}
		else
			throw new RuntimeException("No conversion exists for type " + curve.getClass().getName());
	}

} // END class CurveUtil
