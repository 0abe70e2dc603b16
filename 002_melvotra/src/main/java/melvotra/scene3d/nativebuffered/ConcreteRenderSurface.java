package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * A surface of the renderer with its own colour and depth buffers, on which a layout is drawn.
 */
public abstract class ConcreteRenderSurface extends ANativelyMirrored implements IConcreteRenderSurface {

	static final long serialVersionUID = 1;

	/** Native method ids, in the order of the native dispatch table. */
	private static final int
		method_render = 0,
		method_getZValue = 1;

	private int d_width = 0;
	private int d_height = 0;
	private SceneLayout d_layout = null;

	/**
	 * Render requests go through this counter. It calls forceRender when a drawing is due, and
	 * getFullVP stands for the whole surface at its current size.
	 */
	private final ARenderCounter d_counter = new ARenderCounter() {
		@Override
		protected void forceRender(Viewport vp) {
			ConcreteRenderSurface.this.render(vp);
		}

		@Override
		protected Viewport getFullVP() {
			return new Viewport(0, 0, getWidth(), getHeight());
		}
	};

	protected ConcreteRenderSurface() {
		markNativeDirty();
	}

	public int getWidth() {
		return d_width;
	}

	public int getHeight() {
		return d_height;
	}

	public void setSize(int width, int height) {
		// An unchanged size returns early, so no native write is queued.
		if (width == d_width && height == d_height)
			return;
		d_width = width;
		d_height = height;
		markNativeDirty();
	}

	public SceneLayout getLayout() {
		return d_layout;
	}

	public void setLayout(SceneLayout layout) {
		d_layout = layout;
		markNativeDirty();
	}

	/** Gives the layout the surface size and the cameras the size to convert with. */
	public void updateLayout() {
		if (d_layout != null)
			d_layout.setSize(getWidth(), getHeight());
		Camera.layoutSize(getWidth(), getHeight());
	}

	public void repaint() {
		render();
	}

	public void render() {
		d_counter.render();
	}

	/** Draws the layout into the viewport, now (after the last pause ended). */
	public void render(Viewport vp) {
		// While paused, the viewport goes back to the counter instead of being drawn now.
		if (d_counter.isPaused()) {
			d_counter.render(vp);
			return;
		}
		if (d_layout == null)
			return;
		// This sizes the layout even if updateLayout was not called after a resize.
		if (d_layout.getWidth() != getWidth() || d_layout.getHeight() != getHeight())
			d_layout.setSize(getWidth(), getHeight());
		// Scenes are laid out before the native call, so the peer draws the current arrangement.
		d_layout.layoutScenes();
		Native.manager.execMethod(ConcreteRenderSurface.class, this, method_render, vp);
		// The flush makes the queued draw run now instead of with a later batch.
		Native.manager.flush();
	}

	public void pauseRender() {
		d_counter.pauseRender();
	}

	public void resumeRender() {
		d_counter.resumeRender();
	}

	public void resumeRender(boolean render) {
		d_counter.resumeRender(render);
	}

	/** Reads the depth buffer of the last drawing at the pixel. */
	public float getZValue(int x, int y) {
		// Holding the write buffer keeps other commands from coming between the call and the read
		// of its answer. The flush makes the call run before readFloat.
		Native.manager.lockWriteBuffer();
		try {
			Native.manager.execMethod(ConcreteRenderSurface.class, this, method_getZValue, x, y);
			Native.manager.flush();
			return Native.manager.readFloat();
		} finally {
			// This is released in finally, so a failed read does not leave the buffer locked.
			Native.manager.unlockWriteBuffer();
		}
	}

	/** The width and height, then the layout (null for none). */
	@Override
	public void writeNativeData(INativeStream writer) {
		// The peer reads in this order. The layout goes last and may be null.
		writer.writeInts(d_width, d_height);
		writer.write(d_layout);
	}
}
