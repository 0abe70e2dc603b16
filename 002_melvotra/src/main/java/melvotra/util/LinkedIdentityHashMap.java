package melvotra.util;

import java.util.Map;

/**
 * A map that compares keys by reference, like {@link java.util.IdentityHashMap}, and iterates in
 * insertion order, like {@link java.util.LinkedHashMap}.
 */
public class LinkedIdentityHashMap<K, V> extends theLinkedHashMap<K, V>
{
	
	static final long serialVersionUID = 1L;
	
	public LinkedIdentityHashMap()
	{ super(IdentityHasher.INSTANCE); }
	
	public LinkedIdentityHashMap(int expectedSize)
	{ super(expectedSize, IdentityHasher.INSTANCE); }
	
	/** A map holding the entries of m, in m's iteration order. */
	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m)
	{
		// The map is sized for m's entries, so copying needs no regrowth. putAll follows m's
		// iteration order, which becomes this map's order.
		super(m.size(), IdentityHasher.INSTANCE);
		putAll(m);
	}
}
