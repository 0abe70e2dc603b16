package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;

import melvotra.io.nativexfer.INativeStream;

/**
 * An off-screen surface of any size up to getMaximumSize, drawn with the renderer context of a
 * backing on-screen surface.
 */
public abstract class RenderBuffer extends ConcreteRenderSurface {

	static final long serialVersionUID = 1;

	/** The largest width and height asked of the renderer for an off-screen buffer. */
	public static final int MAX_SIZE = 4096;

	private final IConcreteRenderSurface d_backingSurface;

	public RenderBuffer(IConcreteRenderSurface backingSurface) {
		d_backingSurface = backingSurface;
	}

	public Dimension getMaximumSize() {
		// Always MAX_SIZE square, whatever the backing surface.
		return new Dimension(MAX_SIZE, MAX_SIZE);
	}

	/** The surface data, then the backing surface. */
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		// Written after the surface data, matching the class's order.
		writer.write(d_backingSurface);
	}
}
