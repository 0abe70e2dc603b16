package merlin.legacy.v0013.data.geom;

/**
 * Old closed 2D outline, which a {@link FilledShape} can fill.
 */
public abstract class AOutlinedShape extends PlanarGeom
{
	/**
	 * Kept at 1L so that old files still deserialize.
	 */
	static final long serialVersionUID = 1L;
}
