package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

/**
 * Old filled 2D area bounded by an outline.
 */
public class FilledShape extends PlanarGeom
{
	static final long serialVersionUID = 1L;

	public AOutlinedShape d_outline;

	/**
	 * Uses the outline's shape. isFilled() turns it into one area on conversion.
	 */
	@Override
	protected Shape getShape2d()
	{ return d_outline.getShape2d(); }

	@Override
	protected boolean isFilled()
	{ return true; }
}
