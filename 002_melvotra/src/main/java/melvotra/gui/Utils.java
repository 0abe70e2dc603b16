package melvotra.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Small Swing helpers.
 */
public class Utils
{
	/**
	 * Makes the toolbar's items non-focusable, so that clicking a tool does not take the keyboard
	 * focus from the view or field being worked in.
	 */
	public static void noToolBarFocus(JToolBar toolbar)
	{
		toolbar.setFocusable(false);
		// Only direct children; items nested inside other components keep their focus settings.
		for (Component c : toolbar.getComponents())
		{
			c.setFocusable(false);
			// Also stops a mouse click from requesting focus on the item.
			if (c instanceof JComponent)
				((JComponent)c).setRequestFocusEnabled(false);
		}
	}
}
