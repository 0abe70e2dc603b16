package melvotra.gui;

import java.awt.event.ItemListener;

import javax.swing.Action;

/**
 * An action with a selected state, shown by check box and toggle items. As an ItemListener of its
 * items it takes over their selection (guiUtil.addSelectableMenuItem).
 */
public interface SelectableAction extends Action, ItemListener
{
	/**
	 * State shown by the check box and toggle items of this action.
	 */
	public boolean isSelected();

	public void setSelected(boolean selected);
}
