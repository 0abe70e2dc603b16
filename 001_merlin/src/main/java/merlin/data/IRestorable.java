package merlin.data;

/**
 * An object whose state can be captured and put back, as undo does.
 */
public interface IRestorable
{
	/**
	 * @return a memento of the current state, to be handed back to restoreFrom
	 */
	public Object getRestoreObj();

	/**
	 * Puts back the state held by a memento from getRestoreObj.
	 */
	public void restoreFrom(Object restoreObj);
}
