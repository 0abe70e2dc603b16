package inferno.sim.steering;

/**
 * Thrown when no path or seek curve can be found for an occupant from where it stands. It
 * carries no state, so the single INSTANCE is thrown (without a stack trace).
 */
public class LostException extends Exception
{
	static final long serialVersionUID = 1L;

	public static final LostException INSTANCE = new LostException();

	private LostException()
	{
		// No cause, suppression off and no stack trace, so the shared instance holds nothing per
		// throw.
		super("occupant is lost", null, false, false);
	}
}
