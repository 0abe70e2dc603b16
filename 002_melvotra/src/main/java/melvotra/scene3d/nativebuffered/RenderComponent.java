package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Graphics;

/**
 * The heavyweight AWT component the renderer draws a layout on. It is named on the native side by
 * its window's key; a component made with a sharing surface shares that surface's textures and
 * buffers.
 */
public class RenderComponent extends Canvas implements IConcreteRenderSurface {

	private static final long serialVersionUID = 1;

	private final RenderWindow d_window;

	private final ARenderCounter d_counter = new ARenderCounter() {
		@Override
		protected void forceRender(Viewport vp) {
			// AWT's y grows downward while a viewport's y grows from the bottom: height 600 with y
			// 100 and h 200 gives AWT y 300. Canvas's own area repaint is used because the
			// no-argument repaint here goes back through the counter.
			RenderComponent.super.repaint(vp.x(), getHeight() - vp.y() - vp.h(), vp.w(), vp.h());
		}

		@Override
		protected Viewport getFullVP() {
			return new Viewport(0, 0, getWidth(), getHeight());
		}
	};

	public RenderComponent() {
		this(null);
	}

	public RenderComponent(IRenderSurface sharingSurface) {
		d_window = new RenderWindow(sharingSurface);
		// Focusable so that key events reach the tools.
		setFocusable(true);
	}

	public Integer getKey() {
		return d_window.getKey();
	}

	public SceneLayout getLayout() {
		return d_window.getLayout();
	}

	public void setLayout(SceneLayout layout) {
		d_window.setLayout(layout);
	}

	public void updateLayout() {
		// The size is set first so the layout is built for the component's current size.
		d_window.setSize(getWidth(), getHeight());
		d_window.updateLayout();
	}

	/** Asks for the whole component to be drawn, once any pause ends. */
	@Override
	public void repaint() {
		d_counter.render();
	}

	public void render() {
		d_counter.render();
	}

	public void render(Viewport vp) {
		d_counter.render(vp);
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

	/** Draws now, without waiting for the windowing system. */
	public void redraw() {
		draw();
	}

	@Override
	public void update(Graphics g) {
		// Painting directly skips the background clear that Component.update does first.
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		draw();
	}

	private void draw() {
		// A component with no area yet draws nothing.
		if (getWidth() <= 0 || getHeight() <= 0)
			return;
		d_window.setSize(getWidth(), getHeight());
		d_window.render(new Viewport(0, 0, getWidth(), getHeight()));
	}

	public float getZValue(int x, int y) {
		// The size is synced first so x and y refer to the current size.
		d_window.setSize(getWidth(), getHeight());
		return d_window.getZValue(x, y);
	}
}
