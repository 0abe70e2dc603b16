package melvotra.geometry.search;

/**
 * Thrown by a search result (or test) to stop a search early. It carries no stack trace, so the
 * shared INSTANCE can be thrown cheaply.
 */
public class HaltException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final HaltException INSTANCE = new HaltException();

	public HaltException() {
		// No suppression and no writable stack trace, so the shared INSTANCE holds no trace from
		// an earlier throw.
		super("search halted", null, false, false);
	}
}
