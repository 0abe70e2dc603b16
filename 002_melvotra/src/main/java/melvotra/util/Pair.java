package melvotra.util;

import java.io.Serializable;

/**
 * Holds two final values that are compared and hashed through theUtil.
 */
public class Pair<T1, T2> implements Serializable {

	private static final long serialVersionUID = 5585139657684181353L;

	public final T1 v1;
	public final T2 v2;
	
	public Pair(T1 v1, T2 v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Any Pair subclass, such as a map entry, can equal a plain Pair that holds the same
		// values.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair pair = (Pair)obj;
		
		if (!theUtil.equal(v1, pair.v1) || !theUtil.equal(v2, pair.v2)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int h1 = theUtil.hashCode(v1);
		final int h2 = theUtil.hashCode(v2);
		// Copies h1's low half into the high half, then XORs h2; e.g. h1 0x00010002 and h2 0x5
		// give 0x00020007.
		int hash = (h1 << 16) | (h1 & 0xffff);
		hash ^= h2;
		return hash;
	}
	
	@Override
	public String toString() {
		return String.format("Pair[v1=%s, v2=%s]",
				v1 != null ? v1.toString() : "null",
				v2 != null ? v2.toString() : "null");
	}
	
}
