package melvotra.geometry.search;

/**
 * Receives the objects that a search finds, with the containment of their volumes.
 */
public interface IResult<T> {

	/**
	 * @throws HaltException to stop the search early.
	 */
	public void mark(T obj, Containment ctmt) throws HaltException;
}
