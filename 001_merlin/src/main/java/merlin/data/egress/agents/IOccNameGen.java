package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * Hands out the names of new occupants; it is saved with the model.
 */
public interface IOccNameGen extends Serializable
{
	/**
	 * @param peek true to only look at the next name, false to use it up
	 * @return the next occupant name
	 */
	public String nextName(boolean peek);

	/** Starts the names over. */
	public void reset();
}
