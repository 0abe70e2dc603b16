package melvotra.gui;

import javax.swing.Icon;

/**
 * Base Command with a name and an icon loaded from a resource path. A subclass that cannot
 * finish sets d_breakCommandChain, so that the commands run after it are skipped.
 */
public abstract class AbstractCommand implements Command
{
	private String d_name;
	private String d_iconFile;
	private Icon d_icon;
	private boolean d_iconLoaded = false;

	/** Set by execute() when the commands following this one must not run */
	protected boolean d_breakCommandChain = false;

	/**
	 * @param name name of the command.
	 * @param iconFile resource path of the icon, empty or null for none.
	 */
	public AbstractCommand(String name, String iconFile)
	{
		d_name = name;
		d_iconFile = iconFile;
	}

	public String name()
	{
		return d_name;
	}

	/** The icon is loaded on first use; a missing resource gives null. */
	public Icon icon()
	{
		// The flag is set before loading, so a load that gives null is not tried again.
		if (!d_iconLoaded)
		{
			d_iconLoaded = true;
			// An empty or null path gives a null icon without a lookup.
			if (d_iconFile != null && d_iconFile.length() > 0)
				d_icon = guiUtil.loadIcon(d_iconFile);
		}
		return d_icon;
	}

	/** Base execution: clears the chain break flag. Subclasses call it first. */
	public void execute()
	{
		// Cleared on every run, so a break from an earlier run does not stop the chain this time.
		d_breakCommandChain = false;
	}

	/** Enabled unless a subclass says otherwise */
	public boolean isEnabled()
	{
		return true;
	}

	/** Not a check command unless a subclass says otherwise */
	public boolean isSelected()
	{
		return false;
	}

	/** Nothing to recompute by default */
	public void updateStatus()
	{
	}

	public String helpText()
	{
		// No help text unless a subclass gives one.
		return null;
	}

	public String toString()
	{
		return d_name;
	}
}
