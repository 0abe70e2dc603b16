package melvotra.scene3d.navtools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Base of the tool functions: the optional events do nothing, the tool draws, shows no drag
 * guides, zooms about the pointer and shows its coordinate message.
 */
public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {

	@Override
	public boolean isDrawable(T tool) {
		return true;
	}

	@Override
	public boolean showDragGuides(T tool) {
		return false;
	}

	@Override
	public boolean enableZoomAboutPoint(T tool) {
		return true;
	}

	@Override
	public String getStatusMessage(T tool) {
		// Null selects the tool's coordinate message.
		return null;
	}

	/**
	 * Empty hooks; a subclass overrides only the events it uses.
	 */
	@Override
	public void activate(T tool) {
	}

	@Override
	public void deactivate(T tool) {
	}

	@Override
	public void cancel(T tool) {
	}

	@Override
	public void mouseEntered(T tool, MouseEvent e) {
	}

	@Override
	public void mouseExited(T tool, MouseEvent e) {
	}

	@Override
	public void keyPressed(T tool, KeyEvent e) {
	}

	@Override
	public void keyReleased(T tool, KeyEvent e) {
	}
}
