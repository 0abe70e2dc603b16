package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The behaviour a {@link CursorTool} delegates its events to (pan, orbit, zoom, selection...).
 */
public interface IToolFunction<T extends CursorTool> {

	/** The cursor to show, or null to leave it unchanged. */
	public Cursor getCursor(T tool);

	/** Whether the tool draws itself (cursor, guides) while this function runs. */
	public boolean isDrawable(T tool);

	/**
	 * Whether the tool draws guides while dragging.
	 */
	public boolean showDragGuides(T tool);

	/**
	 * Whether zooming centres on the pointer.
	 */
	public boolean enableZoomAboutPoint(T tool);

	/** Status bar text, or null for the tool's coordinate message. */
	public String getStatusMessage(T tool);

	/**
	 * CompositeFunc calls this for every function it holds, not only the current one.
	 */
	public void activate(T tool);

	public void deactivate(T tool);

	/**
	 * Abandons the operation in progress; CompositeFunc passes it to the current function only.
	 */
	public void cancel(T tool);

	public void mousePressed(T tool, MouseEvent e);

	public void mouseReleased(T tool, MouseEvent e);

	public void mouseDragged(T tool, MouseEvent e);

	public void mouseMoved(T tool, MouseEvent e);

	public void mouseEntered(T tool, MouseEvent e);

	public void mouseExited(T tool, MouseEvent e);

	public void keyPressed(T tool, KeyEvent e);

	public void keyReleased(T tool, KeyEvent e);
}
