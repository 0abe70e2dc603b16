package melvotra.gui;

import javax.swing.JToolBar;

/**
 * Toolbar of the library's windows: fixed in place, rollover buttons.
 */
public class guiToolBar extends JToolBar
{
	public guiToolBar()
	{
		super();
		init();
	}

	private void init()
	{
		// Fixed in place: it cannot be dragged off into a window of its own.
		setFloatable(false);
		setRollover(true);
	}
}
