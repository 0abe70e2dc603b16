package melvotra.gui;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that list, and so store, their keys in sorted order, which keeps the preferences
 * file readable and stable between saves.
 */
public class OrderedProperties extends Properties
{
	/**
	 * Copies the entries held by props itself (not its defaults), as Properties.store would write
	 * them.
	 */
	public OrderedProperties(Properties props)
	{
		super();
		// entrySet of props holds only its own entries, so its defaults are not copied.
		for (Map.Entry<Object, Object> e : props.entrySet())
			put(e.getKey(), e.getValue());
	}

	/** Entries sorted by the text of their keys */
	private synchronized TreeMap<Object, Object> sorted()
	{
		// Keys compare by their text, so keys of mixed types still sort; two keys with the same
		// text end up as one entry.
		TreeMap<Object, Object> map = new TreeMap<Object, Object>((a, b) -> a.toString().compareTo(b.toString()));
		for (Map.Entry<Object, Object> e : super.entrySet())
			map.put(e.getKey(), e.getValue());
		return map;
	}

	public synchronized Enumeration<Object> keys()
	{
		// A snapshot: keys added after this call do not show in the enumeration.
		return Collections.enumeration(sorted().keySet());
	}

	public Set<Object> keySet()
	{
		// A sorted snapshot; it cannot be changed, and later changes to the properties do not show
		// in it.
		return Collections.unmodifiableSet(sorted().keySet());
	}

	/** store() writes the entries in this order */
	public Set<Map.Entry<Object, Object>> entrySet()
	{
		// Sorted copy taken once, at the call; later puts do not show in the returned set.
		final Set<Map.Entry<Object, Object>> entries = sorted().entrySet();
		return new AbstractSet<Map.Entry<Object, Object>>()
		{
			public Iterator<Map.Entry<Object, Object>> iterator()
			{
				return entries.iterator();
			}

			public int size()
			{
				return entries.size();
			}
		};
	}
}
