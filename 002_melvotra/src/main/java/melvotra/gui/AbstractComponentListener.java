package melvotra.gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * ComponentListener whose methods do nothing; override only the events of interest.
 */
public abstract class AbstractComponentListener implements ComponentListener
{
	/**
	 * Each method ignores its event, so events a subclass does not override have no effect.
	 */
	public void componentResized(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}
}
