package melvotra.util;

/**
 * An unordered pair allows you to store two objects into one pair,
 * and then if you access the data in a different order, it won't
 * return different results.
 * 
 */
public class UnorderedPair<T1,T2> extends Pair<T1,T2> {

	public UnorderedPair(T1 o1, T2 o2) {
		super(o1,o2);
	}

	@SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (!(obj instanceof UnorderedPair)) {
            return false;
		}

        UnorderedPair up = (UnorderedPair) obj;
        
        // Matches in either order, so (a, b) equals (b, a); null members throw.
        if ((v1.equals(up.v1) && v2.equals(up.v2)) ||
                (v1.equals(up.v2) && v2.equals(up.v1))) {
            return true;
        } else {
            return false;
        }
    }

	public int hashCode() {
        // Addition gives the same hash in either order, as equals needs.
        return v1.hashCode() + v2.hashCode();
    }
	
}
