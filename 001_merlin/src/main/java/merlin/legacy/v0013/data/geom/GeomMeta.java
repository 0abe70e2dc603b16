package merlin.legacy.v0013.data.geom;

import melvotra.util.Meta;

/**
 * Display settings of an old geometry object (colour, line width, point size), kept in a table
 * under these keys.
 */
public class GeomMeta extends Meta
{
	/**
	 * The key values are stored in old files' tables. Changing them would lose those settings.
	 */
	static final long serialVersionUID = 1L;

	/** key of the colour, a java.awt.Color */
	public static final Integer COLOR = Integer.valueOf(1);
	/** key of the line width, a Double */
	public static final Integer LINE_WIDTH = Integer.valueOf(2);
	/** key of the point size, a Double */
	public static final Integer POINT_SIZE = Integer.valueOf(3);

	protected GeomMeta()
	{ super(); }
}
