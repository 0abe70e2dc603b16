package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * A BooleanAction of an ActionGroup: selecting it deselects the group's other actions. Like a
 * radio button, triggering it selects it; it is deselected only through another action of the
 * group or setSelected(false).
 */
public class MutuallyExclusiveAction extends BooleanAction
{
	public MutuallyExclusiveAction(String name, boolean state)
	{
		super(name, state);
	}

	public MutuallyExclusiveAction(String name, boolean state, Icon icon)
	{
		super(name, state, icon);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Always selects and never toggles: triggering the selected action again leaves it
		// selected.
		setSelected(true);
	}
}
