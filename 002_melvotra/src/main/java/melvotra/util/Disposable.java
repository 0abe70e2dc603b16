package melvotra.util;

/**
 * A reference counted resource: each holder acquires it and releases it when done, and the
 * resource is disposed of when the last holder releases it.
 */
public interface Disposable {
	
	/** Adds a holder. */
	public void acquire();
	
	/** Removes a holder. */
	public void release();
}
