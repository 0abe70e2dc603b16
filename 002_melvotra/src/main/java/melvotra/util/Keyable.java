package melvotra.util;

/**
 * An object with an integer key, by which it is named in the native stream
 * (see {@link KeyableObject} and {@link KeyGenerator}).
 */
public interface Keyable<T> {
	
	/** @return the object's key, never {@link KeyGenerator#NO_KEY} once assigned. */
	public Integer getKey();
}
