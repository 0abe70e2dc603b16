package melvotra.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * An interactive tool of a view. While it is the ToolManager's current tool it receives the
 * target component's mouse, wheel and key events.
 */
public interface Tool
	extends MouseListener, MouseMotionListener, KeyListener, MouseWheelListener
{
	/** Called when the tool becomes current, before it receives events */
	public void activate();

	/** Called when another tool becomes current, after its listeners were removed */
	public void deactivate();

	/** Redraws the surface the tool works on */
	public void repaintSurface();

	/** Abandons the operation in progress, if any */
	public void cancel();
}
