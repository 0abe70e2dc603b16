package melvotra.gui;

/**
 * MRUCommand is an extension of an AbstractCommand
 * that encodes the name of the file, and index in
 * the menu that was included from this command item.
 */
public class MRUCommand extends AbstractCommand
{
	protected int d_index;

	public MRUCommand(String name, int index)
	{
		// The second superclass argument is left null. Only the name and the menu position are
		// kept.
		super(name,null);
		d_index = index;
	}
}
