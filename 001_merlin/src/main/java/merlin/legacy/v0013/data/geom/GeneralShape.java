package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import melvotra.geometry.SerPathIterator;

/**
 * Old outline of any 2D shape, kept as its path.
 */
public class GeneralShape extends AOutlinedShape
{
	static final long serialVersionUID = 1L;

	public SerPathIterator d_path;

	/**
	 * The stored path is turned into a new Shape on each call.
	 */
	@Override
	protected Shape getShape2d()
	{ return d_path.toPath(); }
}
