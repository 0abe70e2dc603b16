package melvotra.gui;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Base Swing action of the library: a named action with an optional small icon.
 */
public abstract class guiAction extends AbstractAction
{
	/**
	 * Subclasses must supply actionPerformed, which AbstractAction leaves abstract.
	 */
	public guiAction()
	{
		super();
	}

	public guiAction(String name)
	{
		super(name);
	}

	public guiAction(String name, Icon icon)
	{
		super(name, icon);
	}
}
