package melvotra.util;

/** IHasher implementation that uses == for equality and {@link System#identityHashCode} for the hashcode. */
public final class IdentityHasher<V> implements IHasher<V> {
	
	/** Global instance of IdentityHasher. May be used to fetch an immutable instance for this type, cast as required. */
	public static final IdentityHasher INSTANCE = new IdentityHasher();
	
	//-------------------------------------------------------------------------
	// Equality
	//-------------------------------------------------------------------------
	
	/** @see IHasher#equal */
	public boolean equal(V o1, Object o2) {
		// Only the same reference counts as equal; two objects that are equal by equals() are
		// still different here.
		if( o1 != o2 )
			return false;
		return true;
	}
	
	//-------------------------------------------------------------------------
	// Hashcode
	//-------------------------------------------------------------------------
	
	/** @see IHasher#hash */
	public int hash(Object o) {
		// Consistent with equal: the hash ignores the object's own hashCode.
		return System.identityHashCode(o);
	}
	
}
