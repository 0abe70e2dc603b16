package melvotra.geometry.objs;

/**
 * Base of the single-face primitives.
 */
public abstract class AFace extends APrimitive implements IFace {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixes the primitive kind as FACE for every single-face subclass.
	 */
	@Override
	protected int getPrimType() {
		return FACE;
	}
}
