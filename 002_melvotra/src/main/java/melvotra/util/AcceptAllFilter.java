package melvotra.util;

import java.io.Serializable;

/**
 * Filter which lets every object pass.
 */
public class AcceptAllFilter<T> implements IObjectFilter<T>, Serializable {
	
	static final long serialVersionUID = 1L;
	
	/** Shared instance, cast as needed. */
	public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();
	
	/** @return false: nothing is filtered. */
	public boolean shouldFilter(T o) {
		return false;
	}
}
