/*
 * A Tool in which every lifecycle and event method has an empty body. A subclass overrides only
 * the ones it handles, and the other events are ignored.
 */
package melvotra.gui.tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Tool whose methods do nothing; subclasses override the events they handle.
 */
public abstract class ToolAdapter implements Tool
{
	/**
	 * Does nothing by default; a subclass that must prepare before receiving events overrides
	 * this.
	 */
	public void activate()
	{
	}

	public void deactivate()
	{
	}

	public void repaintSurface()
	{
	}

	public void cancel()
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}
}
