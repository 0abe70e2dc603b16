package melvotra.geometry.objs;

/**
 * Base of the single-curve primitives.
 */
public abstract class ACurve extends APrimitive implements ICurve {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixes the primitive kind as CURVE for every single-curve subclass.
	 */
	@Override
	protected int getPrimType() {
		return CURVE;
	}
}
