package melvotra.gui;

import javax.swing.JSeparator;

/**
 * Horizontal separator line of the library's dialogs.
 */
public class guiSeparator extends JSeparator
{
	/**
	 * Always horizontal, whatever layout it is added to.
	 */
	public guiSeparator()
	{
		super(JSeparator.HORIZONTAL);
	}
}
