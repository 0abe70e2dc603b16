package merlin.actions;

/**
 * Thrown to unwind an operation that the user or a check has cancelled. One shared instance
 * serves callers that only signal the cancellation.
 */
@SuppressWarnings("serial")
public class CancelledException extends Exception {
	/**
	 * Its stack trace records where the class was set up, not where it is thrown.
	 */
	public static final CancelledException INSTANCE = new CancelledException();

	public CancelledException() {
		super("Cancelled");
	}
}
