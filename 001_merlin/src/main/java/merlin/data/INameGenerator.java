package merlin.data;

import java.io.Serializable;

/**
 * Hands out the default names of new model objects, one after another; it is saved with the model.
 */
public interface INameGenerator extends Serializable
{
	/**
	 * @return the name the next object gets, without moving on
	 */
	public String getCurrentName();

	/**
	 * @return the current name, moving on to the following one
	 */
	public String nextName();

	/** Starts the names over. */
	public void reset();
}
