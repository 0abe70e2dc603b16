/*
 * Describes terrain as an immutable type code, open or stair, plus rise and run, and works out the
 * slope once when it is built.
 */
package inferno.data2;

import java.io.Serializable;

/**
 * Describes the types of terrain.
 */
public class Terrain implements Serializable
{
	static final long serialVersionUID = 1L;

	public static final int TYPE_OPEN  = 1;
	public static final int TYPE_STAIR = 2;

	public static final Terrain OPEN = new Terrain(TYPE_OPEN);

	public final int type;

	/** Rise. */
	public final double rise;

	/** Run. */
	public final double run;

	/** Slope, rise over run. */
	public final double slope;

	private Terrain(int type)
	{
		this(type, 0.0, 0.0);
	}

	public Terrain(int type, double rise, double run)
	{
		this.type = type;
		this.rise = rise;
		this.run  = run;
		// Computed in doubles. OPEN passes 0 and 0, which gives NaN; for example, rise 0.18 and
		// run 0.28 give about 0.643.
		this.slope = rise/run;
	}

	public boolean isOpen()
	{
		return (this.type == TYPE_OPEN);
	}

	public boolean isStair()
	{
		return (this.type == TYPE_STAIR);
	}

	@Override
	public String toString()
	{
		switch (this.type)
		{
			case TYPE_OPEN:  return "open";
			case TYPE_STAIR: return "stair";
		}

		// Any type other than the two known codes prints as null.
		return null;
	}
}
