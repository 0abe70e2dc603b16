package melvotra.util;

/**
 * Decides which objects are left out of a collection, view or search.
 */
public interface IObjectFilter<T> {
	
	/** @return true if the object is to be left out, false if it passes. */
	public boolean shouldFilter(T o);
}
