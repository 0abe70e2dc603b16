/*
 * JLabel subclass whose constructors pass text or an icon straight to JLabel.
 */
package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label of the library's dialogs.
 */
public class guiLabel extends JLabel
{
	public guiLabel()
	{
		super();
	}

	public guiLabel(String text)
	{
		super(text);
	}

	public guiLabel(Icon icon)
	{
		super(icon);
	}
}
