package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * A destination that cannot be reached; it describes the problem for the object that tries.
 */
public interface IUnreachable
{
	/**
	 * @param fromObj the object that cannot reach the destination
	 */
	public SimError getError(IMerlinObj fromObj);
}
