/*
 * Implements ICurve with one UnitDouble that both getMax and getValue return, so every draw gives
 * the same value; equality, hash and text all come from that value.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * A distribution that always gives the same value.
 */
public class ConstantCurve implements ICurve, Serializable
{
	static final long serialVersionUID = 1L;

	private UnitDouble d_value;

	public ConstantCurve(UnitDouble value)
	{
		d_value = value;
	}

	public ConstantCurve(ConstantCurve other)
	{
		// The copy shares the other curve's UnitDouble object rather than duplicating it.
		this(other.d_value);
	}

	public int hashCode()
	{
		return 713287 + d_value.hashCode();
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		else if (!(obj instanceof ConstantCurve))
			return false;
		return d_value.equals(((ConstantCurve)obj).d_value);
	}

	public String toString()
	{
		return d_value.toString();
	}

	public UnitDouble getMax() { return d_value; }

	/**
	 * The random source is never read.
	 */
	public UnitDouble getValue(Random rand)
	{
		return d_value;
	}
}
