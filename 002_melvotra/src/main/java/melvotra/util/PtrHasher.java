package melvotra.util;

public class PtrHasher<T> extends JavaHasher<T> {
	static final long serialVersionUID = 1;

	/*
	 * Objects are equal only if they are the same reference
	 */
	public boolean equal(T o1, Object o2) {
		// Compares references only, even where equals() would say the two objects are equal.
		if (o1 == o2) {
			return true;
		}
		return false;
	}
}
