package melvotra.gui;

/**
 * Supplies Commands that an Application adds to its global list (Application.addEditor).
 */
public interface Editor
{
	/**
	 * The Commands this editor offers for the Application's list.
	 */
	public Command[] getCommands();
}
