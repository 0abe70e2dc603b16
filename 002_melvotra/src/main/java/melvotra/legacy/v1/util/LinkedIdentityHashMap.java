package melvotra.legacy.v1.util;

import melvotra.util.IdentityHasher;
import melvotra.util.theLinkedHashMap;

/**
 * The identity linked map as files of library version 1 hold it (see {@link melvotra.TeciIO}):
 * the same stream form as {@link melvotra.util.LinkedIdentityHashMap} of that time. It works as
 * a map and converts to the current class.
 */
public class LinkedIdentityHashMap<K, V> extends theLinkedHashMap<K, V>
{
	
	/**
	 * Must stay 1L so streams of library version 1 still read into this class.
	 */
	static final long serialVersionUID = 1L;
	
	public LinkedIdentityHashMap()
	{ super(IdentityHasher.INSTANCE); }
	
	/** @return the current map holding this map's entries, in order. */
	public melvotra.util.LinkedIdentityHashMap<K, V> convert()
	{ return new melvotra.util.LinkedIdentityHashMap<K, V>(this); }
}
