package melvotra.util;

/** IHasher implementation that uses equals for equality testing, and wraps Java's hashcode function to ensure decent hashcodes. */
public class JavaHasher<T> implements IHasher<T> {
	
	/** Serializable. */
	static final long serialVersionUID = 1L;
	
	/** Global instance of JavaHasher, casted as needed. */
	public static final JavaHasher INSTANCE = new JavaHasher();
	
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------
	
	/** Protected constructor - use {@link #INSTANCE}.*/
	protected JavaHasher() {
	}
	
	//-------------------------------------------------------------------------
	// Equality
	//-------------------------------------------------------------------------
	
	/** @see IHasher#equal */
	@SuppressWarnings("unchecked")
	public boolean equal(T o1, Object o2) {
		// A null o1 throws NullPointerException, unless o2 is the same null.
		if( o1 != o2 && !o1.equals(o2) )
			return false;
		return true;
	}
	
	//-------------------------------------------------------------------------
	// Hashcode
	//-------------------------------------------------------------------------
	
	/** @see IHasher#hash */
	public int hash(Object o) {
		// o must not be null.
		int h = o.hashCode();
		// These shifts and adds mix the high bits of a weak hashCode into the low bits. That helps
		// tables that pick a bucket from the low bits only, such as power-of-two sized tables.
		h += ~(h << 9);  //spread the bits of Java's hashcode
		h ^= h >>> 14;
		h += h << 4;
		h ^= h >>> 10;
		return h;
	}
	
}
