package melvotra.gui;

import javax.swing.JMenu;

/**
 * Menu of the library; a base for menus that rebuild their items (MRUMenu, ColorMgrMenu).
 */
public class guiMenu extends JMenu
{
	/**
	 * The text is the menu title; items come from callers or subclasses.
	 */
	public guiMenu(String text)
	{
		super(text);
	}
}
