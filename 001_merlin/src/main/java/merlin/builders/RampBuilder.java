/*
 * Builds ramps as a kind of corridor whose boundary is sloped by either an angle, 5 degrees by
 * default, or a plain slope value. Setting one of these clears the other. The boundary generator
 * is chosen by which of the two is set. shiftSlope keeps the size of the current value and sets
 * its sign, and a reset of shifts returns it to the non-negative form. Names come from the ramp
 * name generator.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

public class RampBuilder extends CorridorBuilder
{
	public static final Object SLOPE = "RampBuilder.SLOPE";
	
	private UnitDouble d_slopeAngle = new UnitDouble(5, NonSI.DEGREE_ANGLE);
	private Double d_slope = null;
	
	public RampBuilder(MerlinData data, Mode initialMode)
	{
		super(data, initialMode, new CorridorUtil.LengthTermCrit(5.0));
	}
	
	public boolean isUsingSlopeAngle()
	{ return (d_slopeAngle != null); }
	
	public UnitDouble getSlopeAngle()
	{ return d_slopeAngle; }
	
	public void setSlopeAngle(UnitDouble slopeAngle)
	{
		// Clearing the plain slope makes getBoundaryGen and isUsingSlopeAngle use the angle from
		// now on.
		d_slope = null;
		setProperty(RampBuilder.class, "d_slopeAngle", slopeAngle, true, SLOPE);
	}
	
	public double getSlope()
	{ return d_slope; }
	
	public void setSlope(double slope)
	{
		d_slopeAngle = null;
		setProperty(RampBuilder.class, "d_slope", slope, true, SLOPE);		
	}
	
	public void shiftSlope(boolean shiftUp)
	{
		if (isUsingSlopeAngle())
		{
			// The sign is rebuilt from the absolute value. For example, 5 degrees with shiftUp
			// true becomes -5 degrees, and with false it stays at 5 degrees.
			UnitDouble ud = getSlopeAngle().abs();
			if (shiftUp) { ud = ud.negate(); }
			setSlopeAngle(ud);			
		}
		else
		{
			double slope = Math.abs(getSlope());
			if (shiftUp) { slope = -slope; }
			setSlope(slope);
		}
	}
	
	@Override
	protected void resetShifts()
	{
		super.resetShifts();
		// After the corridor shifts are reset, the slope is made non-negative, so -5 degrees
		// becomes 5 degrees.
		shiftSlope(false); //false to reset to 'up' shift
	}

	@Override
	protected String generateNextName(MerlinData data)
	{
		// Each call advances the ramp name generator and returns the name it gives back.
		return data.rampNameGen.nextName();
	}

	@Override
	protected String getActionName()
	{
		return Intl.__("New Ramp");
	}

	@Override
	protected CorridorUtil.IBoundaryGen getBoundaryGen()
	{
		return (d_slopeAngle != null) ?
			CorridorUtil.getSlopedBoundaryGenDeg(d_slopeAngle) :
			new CorridorUtil.SlopedBoundaryGen(d_slope);
	}
}
