package melvotra.gui;

/**
 * A menu item bound to a Command, which can refresh its state from the Command.
 */
public interface CmdMenuItemInterface
{
	/** Updates the Command's status and the item's enabled state from it. */
	public void updateEnabled();
}
