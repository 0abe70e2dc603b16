package melvotra.util;

/**
 * Asks the user (or a stand-in for the user) a question with a fixed set of answers.
 */
public interface IResponder<T> {
	
	/**
	 * @param title title of the question
	 * @param message the question
	 * @param defaultResponse the answer given when the question is dismissed
	 * @param options the answers to choose from
	 * @return the chosen answer, one of options, or defaultResponse
	 */
	public T getResponse(String title, String message, T defaultResponse, T[] options);
}
