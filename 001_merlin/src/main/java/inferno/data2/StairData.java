package inferno.data2;

import java.io.Serializable;

/**
 * Step dimensions of a stair node: tread length (run) and rise, both in meters, and the slope
 * rise over tread that slows occupants on it (KnownFuncs).
 */
public class StairData implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Tread length (run) of one step. */
	public final double tread;

	/** Rise of one step. */
	public final double rise;

	/** Rise over tread. */
	public final double slope;

	/**
	 * The slope is worked out once here, since the fields are final. Rise 0.18 over tread 0.30
	 * gives 0.6.
	 */
	public StairData(double tread, double rise)
	{
		this.tread = tread;
		this.rise = rise;
		// a zero tread gives an infinite slope, not an exception (as Terrain does)
		this.slope = rise / tread;
	}

	public double getSlope()
	{
		return this.slope;
	}

	@Override
	public String toString()
	{
		return "stair[rise=" + this.rise + ", tread=" + this.tread + "]";
	}
}
