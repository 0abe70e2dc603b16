/*
 * Concrete render surface mirrored natively as RenderWindow. It may hold another surface to share
 * with, which the no-argument constructor sets to null and which can be replaced later; neither
 * change calls markNativeDirty.
 */
package melvotra.scene3d.nativebuffered;

public class RenderWindow extends ConcreteRenderSurface  {
	private IRenderSurface d_sharingSurface = null;

	public RenderWindow() {
		this(null);
	}

	@Override
	public Class resolveNativeClass() {
		return RenderWindow.class;
	}

	public RenderWindow(IRenderSurface sharingSurface) {
		d_sharingSurface = sharingSurface;
	}

	public IRenderSurface getSharingSurface() {
		return d_sharingSurface;
	}

	public void setSharingSurface(IRenderSurface sharingSurf) {
		d_sharingSurface = sharingSurf;
	}
}
