package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * A named operation of the application, shown by CmdButton and the Cmd menu items.
 */
public interface Command
{
	/** Name of the command, also its text in menus and buttons */
	public String name();

	/** Icon of the command, or null */
	public Icon icon();

	/** Runs the command */
	public void execute();

	/**
	 * Whether the command can run now; updateStatus recomputes it.
	 */
	public boolean isEnabled();

	/** Selection state, for commands shown as check items */
	public boolean isSelected();

	/** Recomputes the enabled and selected state */
	public void updateStatus();

	/** Short help text, or null */
	public String helpText();

	/**
	 * Returns the commands of both lists, those of the first first; a command of the second list
	 * already in the first is not added again.
	 */
	public static Command[] merge(Command[] first, Command[] second)
	{
		// Duplicates within first are kept; only entries of second already in the result, by
		// equals, are skipped.
		List<Command> merged = new ArrayList<Command>();
		if (first != null)
			for (Command c : first)
				merged.add(c);
		// A null list counts as empty.
		if (second != null)
			for (Command c : second)
				if (!merged.contains(c))
					merged.add(c);
		// Always a new array, empty when both lists are null.
		return merged.toArray(new Command[merged.size()]);
	}
}
