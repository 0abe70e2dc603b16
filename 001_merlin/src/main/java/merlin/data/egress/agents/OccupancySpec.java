package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * How occupants are placed in rooms: how many, and their spacing (0 places them on a uniform grid,
 * otherwise at random).
 */
public class OccupancySpec implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Null until setOccCount is called.
	 */
	private IOccCount d_count;
	/**
	 * Defaults to 0, which places occupants on a uniform grid.
	 */
	private int d_spacing;

	public IOccCount getOccCount()
	{ return d_count; }

	public void setOccCount(IOccCount count)
	{ d_count = count; }

	public int getSpacing()
	{ return d_spacing; }

	public void setSpacing(int spacing)
	{ d_spacing = spacing; }
}
