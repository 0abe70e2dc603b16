package melvotra.scene3d.nativebuffered;

/**
 * Counts pauses of drawing. While paused, asked-for renders are gathered into one viewport that
 * is drawn when the last pause ends.
 */
public abstract class ARenderCounter {

	/**
	 * Nesting depth of pauseRender; renders are gathered while above 0.
	 */
	private int d_pauseCount = 0;
	private Viewport d_pending = null;

	/** Draws the viewport now (or asks the windowing system to). */
	protected abstract void forceRender(Viewport vp);

	/** The viewport of the whole surface. */
	protected abstract Viewport getFullVP();

	public void pauseRender() {
		++d_pauseCount;
	}

	public void resumeRender() {
		resumeRender(false);
	}

	/** With <code>render</code> set, the whole surface is drawn once the pauses end. */
	public void resumeRender(boolean render) {
		// Requested before the count drops, so the last resume draws this together with what was
		// gathered.
		if (render)
			request(getFullVP());
		// A resume with no matching pause leaves the count at 0.
		if (d_pauseCount > 0)
			--d_pauseCount;
		if (d_pauseCount == 0 && d_pending != null) {
			Viewport vp = d_pending;
			// Cleared before drawing, so a render asked for during forceRender starts a new area.
			d_pending = null;
			forceRender(vp);
		}
	}

	public boolean isPaused() {
		return d_pauseCount > 0;
	}

	public void render() {
		render(getFullVP());
	}

	public void render(Viewport vp) {
		if (d_pauseCount > 0)
			request(vp);
		else
			forceRender(vp);
	}

	private void request(Viewport vp) {
		if (d_pending == null)
			d_pending = new Viewport(vp.x(), vp.y(), vp.w(), vp.h());
		else
			d_pending.add(vp);
	}
}
