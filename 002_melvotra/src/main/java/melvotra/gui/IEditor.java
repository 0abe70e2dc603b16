package melvotra.gui;

import java.util.Observer;

/**
 * An editor panel for objects of type T: loads an object (init), writes the edits back (commit)
 * and tells observers of each edit.
 */
public interface IEditor<T>
{
	/** The panel holding the editor's fields */
	public guiPanel getEditorPanel();

	/** Loads the object into the fields; null clears them */
	public void init(T obj);

	/** Writes the fields into the object and returns it */
	public T commit(T obj);

	/** Returns the object as it would be after commit, without changing it where possible */
	public T preview(T obj);

	/** True if the fields were edited since init */
	public boolean isModified();

	/**
	 * Observers are told of each edit; isModified says whether any edit happened since init.
	 */
	public void addObserver(Observer o);

	public void removeObserver(Observer o);
}
