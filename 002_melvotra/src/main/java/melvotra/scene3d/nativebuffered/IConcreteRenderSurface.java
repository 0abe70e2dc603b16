package melvotra.scene3d.nativebuffered;

/**
 * A surface with its own pixels and depth buffer.
 */
public interface IConcreteRenderSurface extends IRenderSurface {
	/**
	 * The depth buffer value at the pixel (x, y), counted from the lower left corner: 0 at the near
	 * plane, 1 at the far plane (also where nothing was drawn).
	 */
	public float getZValue(int x, int y);
}
