package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * A Swing action that is also a Command, so it can sit in menus and toolbars and in the
 * application's command list. Executing the command performs the action.
 */
public abstract class CommandAction extends AbstractAction implements Command
{
	/**
	 * @param name name of the action.
	 * @param iconFile resource path of the small icon, empty or null for none.
	 */
	public CommandAction(String name, String iconFile)
	{
		super(name);
		// An empty or null path, or an icon that does not load, leaves SMALL_ICON unset, so icon()
		// gives null.
		if (iconFile != null && iconFile.length() > 0)
		{
			Icon icon = guiUtil.loadIcon(iconFile);
			if (icon != null)
				putValue(Action.SMALL_ICON, icon);
		}
	}

	public String name()
	{
		return (String)getValue(Action.NAME);
	}

	public Icon icon()
	{
		return (Icon)getValue(Action.SMALL_ICON);
	}

	/** Performs the action with this command as source */
	public void execute()
	{
		// The event's source is this action and its command string the name.
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name()));
	}

	public boolean isSelected()
	{
		Object sel = getValue(Action.SELECTED_KEY);
		// An unset or non-Boolean value counts as not selected.
		return sel instanceof Boolean && ((Boolean)sel).booleanValue();
	}

	public void updateStatus()
	{
	}

	public String helpText()
	{
		// Help text is the action's LONG_DESCRIPTION, null when unset.
		return (String)getValue(Action.LONG_DESCRIPTION);
	}
}
