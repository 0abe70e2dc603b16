package melvotra.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link theHashMap} which iterates in insertion order; putting a key again keeps its place.
 */
public class theLinkedHashMap<K, V> extends theHashMap<K, V> implements Map<K, V>
{
	
	static final long serialVersionUID = 1L;
	
	public theLinkedHashMap(IHasher<? super K> hasher)
	{ super(hasher); }
	
	public theLinkedHashMap(int initSize, IHasher<? super K> hasher)
	{ super(initSize, hasher); }
	
	public theLinkedHashMap(int initSize, float loadFactor, IHasher<? super K> hasher)
	{ super(initSize, loadFactor, hasher); }
	
	/**
	 * The backing map is a LinkedHashMap, so iteration follows first insertion, and putting an
	 * existing key again leaves its place unchanged.
	 */
	@Override
	protected HashMap<HKey<K>, V> newBackingMap(int initSize, float loadFactor)
	{ return new LinkedHashMap<HKey<K>, V>(initSize, loadFactor); }
}
