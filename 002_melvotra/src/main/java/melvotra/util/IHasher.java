package melvotra.util;

import java.io.Serializable;

/**
 * Equality and hashcode strategy for hashed collections, so that the same collection code can
 * compare by equals() ({@link JavaHasher}) or by reference ({@link IdentityHasher}, {@link PtrHasher}).
 */
public interface IHasher<T> extends Serializable {
	
	/** @return true if o1 and o2 count as the same element. */
	public boolean equal(T o1, Object o2);
	
	/** @return the hashcode of o, consistent with {@link #equal}. */
	public int hash(Object o);
}
