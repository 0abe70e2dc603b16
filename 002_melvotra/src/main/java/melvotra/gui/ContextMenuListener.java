package melvotra.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Mouse listener that shows a ContextMenuModel's menu on the platform's popup trigger (press on
 * some platforms, release on others), at the mouse position in the component clicked.
 */
public class ContextMenuListener extends MouseAdapter
{
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model)
	{
		d_model = model;
	}

	public void mousePressed(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	public void mouseReleased(MouseEvent e)
	{
		maybeShowPopup(e);
	}

	private void maybeShowPopup(MouseEvent e)
	{
		// Every other press or release is ignored.
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = d_model.getContextMenu(e);
		// A model that returns null shows nothing for this position.
		if (menu != null)
		{
			Component c = e.getComponent();
			// The event position is in the clicked component's space, which show takes relative to
			// that component.
			menu.show(c, e.getX(), e.getY());
		}
	}
}
