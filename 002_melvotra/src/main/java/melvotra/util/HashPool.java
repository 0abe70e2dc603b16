package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
* Pool of values, which appears to be a {@link java.util.HashSet}, except that
* {@link #getExisting} will not ever leave bogus values in the pool that can just eat memory
* (I'm looking at you SoftReference) and value entries that are removed from the pool will be
* removed reliably and reused properly i.e. they won't be inserted twice for weak or soft
* references.
*/
public class HashPool<T> {
	
	/**
	 * The WeakHashMap holds keys weakly, and the values are WeakReferences to those keys, so an
	 * entry never keeps its own key alive. Once no one else holds a pooled value, its entry can be
	 * collected.
	 */
	private final Map<T, WeakReference<T>> d_map = new WeakHashMap<T, WeakReference<T>>();
	
	/**
	* Get an existing element from the pool, or amend the pool so it contains and return the spare value given.
	* If it already exists, this element will be returned, otherwise v will be inserted and returned.
	* Will never return null so long as v is not null.
	*/
	public T getExisting(T v) {
		// If the map has a key but its reference has already been cleared, the entry is replaced
		// with v. A dead entry never hands back null.
		WeakReference<T> valref = d_map.get(v);
		T val = valref != null ? valref.get() : null;
		if( val == null ) {
			d_map.put(v, new WeakReference<T>(v));
			val = v;
		}
		return val;
	}
	
	/** Gives the number of values in the pool. */
	public int size() {
		// This count can include entries whose keys are waiting to be collected, so it can go down
		// without anyone removing anything.
		return d_map.size();
	}
	
	/** Gives the map used in the pool in {@link String} form. */
	public String toString() {
		return d_map.toString();
	}
}
