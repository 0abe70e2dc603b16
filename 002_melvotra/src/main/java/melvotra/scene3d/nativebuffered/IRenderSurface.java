package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * Something a {@link SceneLayout} is drawn on.
 */
public interface IRenderSurface extends Keyable {
	public int getWidth();

	public int getHeight();

	public SceneLayout getLayout();

	public void setLayout(SceneLayout layout);

	/** Brings the layout (and the cameras' view sizes) in step with the surface size. */
	public void updateLayout();

	/** Asks for the whole surface to be drawn again. */
	public void repaint();

	/**
	 * Asks for the whole surface to be drawn.
	 */
	public void render();

	/**
	 * Draws the layout into the given part of the surface.
	 */
	public void render(Viewport vp);

	/** Holds back drawing until the matching resumeRender. */
	public void pauseRender();

	/**
	 * Resumes drawing. Each pauseRender pairs with one resume.
	 */
	public void resumeRender();

	/** Resumes drawing, and asks for the whole surface to be drawn when <code>render</code> is set. */
	public void resumeRender(boolean render);
}
