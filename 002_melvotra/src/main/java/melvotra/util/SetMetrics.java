package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This has a set of objects. Metrics can be queried for individual objects or for groups of objects based on their classes.<br />
 * The object set uses a hash equivalence test, which is either default {@link Object#hashCode()} and {@link Object#equals(Object)},
 * or identity (the ==) operator.  The hash code is still used, even if identity is used.<br />
 * 
 */
public class SetMetrics implements Serializable
{
 public final static long serialVersionUID = 1L;

 /**
  * Objects are bucketed by their exact runtime class, so each class key maps to the set of its
  * instances; an empty bucket is never kept.
  */
 private final Hashtable<Class, Set<Object>> d_hash;
 private final boolean d_identityHashes;

 /**
  * Each filter is able to determine whether or not an object meets its criteria or not.
  * Filters look at the object's class as a first pass, and then check the object itself
  * 
  */
 public interface IFilter<T> { /** If this filter accepts the passed in object, returns true; otherwise false. */
                               public boolean objectPasses(T c);
                               public Class<? extends T>[] getClazzes();
                               /** @return True if the filter is valid and called operations can continue, false otherwise */
                               public boolean reset(); }
 /**
  * Base for filters that only need a fixed list of classes; subclasses supply objectPasses and
  * reset.
  */
 public abstract static class AFilter<T> implements IFilter<T>
 {
	private final Class<? extends T>[] d_clazzes;
	public AFilter(Class<? extends T>... clazzes) { d_clazzes = clazzes; }
	public Class<? extends T>[] getClazzes() { return d_clazzes; }
 }
 /**
  * Accepts every object of the listed classes, so results depend on class matching alone.
  */
 public static final class DefFilter<T> extends AFilter<T>
 {
	public DefFilter(Class<? extends T>... clazzes) { super(clazzes); }
	public final boolean objectPasses(T obj) { return true; }
	public boolean reset() { return false; }
 }

 public SetMetrics() { this(Collections.EMPTY_SET); }
 /**
  * A collection passed without a flag is held by identity, not equals.
  */
 public SetMetrics(Collection s) { this(s, true); }
 public SetMetrics(boolean identityHashes) { this(Collections.EMPTY_SET, identityHashes); }
 public SetMetrics(Collection s, boolean identityHashes)
 {
	d_identityHashes = identityHashes;
	d_hash = new Hashtable<Class, Set<Object>>();
	for (Object o : s)
		add(o);
 }

 /**
  * Identity mode keeps insertion order too, so iteration order matches in both modes.
  */
 protected <T>Set<T> newSet()
 {
	return d_identityHashes ? (Set<T>) new LinkedIdentityHashSet<T>() : new LinkedHashSet<T>();
 }

 /**
  * 
  * @param obj
  * @return True if the object was added, false if it was present and not added
  */
 public boolean add(Object obj)
 {
	// Throws NullPointerException on null, since the exact class is needed to pick the bucket.
	return addEntry(obj.getClass(), obj);
 }

 public boolean contains(Object obj)
 {
	Set<Object> vals = d_hash.get(obj.getClass());
	if (vals != null)
		return vals.contains(obj);
	return false;
 }

 public boolean remove(Object obj)
 {
	return removeEntry(obj.getClass(), obj);
 }

 public void clear()
 {
	d_hash.clear();
 }

 //ent should be of the exact class as it is (e.g. no superclasses... no subclasses?)
 private boolean removeEntry(Class clazz, Object obj)
 {
	Set<Object> vals = d_hash.get(clazz);
	if (vals == null)
		return false;

	boolean removed = vals.remove(obj);
	// Dropping empty buckets keeps isExclusive from counting a class that has no instances left.
	if (vals.isEmpty()) //once the object is removed, the set may be empty, so no reason to keep it
		d_hash.remove(clazz);

	return removed;
 }

 private boolean addEntry(Class clazz, Object obj)
 {
	Set<Object> objs = d_hash.get(clazz);
	if (objs == null)
	{
		objs = newSet();
		d_hash.put(clazz, objs);
	}
	return objs.add(obj);
 }

 public <T>Set<T> filter(Class<? extends T>... clazzes)
 {
	return filter(new DefFilter<T>(clazzes));
 }

 public <T>Set<T> filter(IFilter<T> c)
 {
	Set<T> found = newSet();
	for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
	{
		// An object whose class matches several filter classes is tested once per match; filter
		// dedups by the set, but count counts it each time.
		for (Class<? extends T> clazz : c.getClazzes())
		{
			if (clazz.isAssignableFrom(entry.getKey()))
			{
				Set<Object> objs = entry.getValue();
				for (Object o : objs)
				{
					// The cast cannot fail because isAssignableFrom already held for the bucket's
					// class.
					T obj = clazz.cast(o); //do this here to get the set to be <T> so we can add
					if (c.objectPasses(obj))
						found.add(obj);
				}
			}
		}
	}
	return found;
 }

 /**
  * @return True if no objects of the filter match, false if any object matches
  */
 public <T>boolean isEmpty(IFilter<T> c)
 {
	for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
	{
		for (Class<? extends T> clazz : c.getClazzes())
		{
			if (clazz.isAssignableFrom(entry.getKey()))
			{
				Set<Object> objs = entry.getValue();
				for (Object o : objs)
				{
					if (c.objectPasses(clazz.cast(o)))
						return false;
				}
			}
		}
	}
	return true;
 }

 public <T>int count(IFilter<T> c)
 {
	int count = 0;
	for (Map.Entry<Class, Set<Object>> entry : d_hash.entrySet())
	{
		for (Class<? extends T> clazz : c.getClazzes())
		{
			if (clazz.isAssignableFrom(entry.getKey()))
			{
				Set<Object> objs = entry.getValue();
				for (Object o : objs)
				{
					if (c.objectPasses(clazz.cast(o)))
						count++;
				}
			}
		}
	}
	return count;
 }

 public int getNum(Class... clazzes)
 {
	return count(new DefFilter<Object>(clazzes));
 }

 public boolean isEmpty()
 {
	for (Set<Object> vals : d_hash.values())
		if (!vals.isEmpty())
			return false;
	return true;
 }

 /** 
  * Tells if we have exactly one instance of the passed in class, and no other instances of any other class.
  * @param clazz The class to query about
  * @return True one and only one instance of the passed in class is present, false otherwise
  */
 public boolean isExclusiveSingle(Class clazz)
 {
	// Object.class matches every bucket, so the first count is the total size.
	if (getNum(Object.class) == 1 && getNum(clazz) == 1)
		return true;
	return false;
 }

 /**
  * Tells if we have only 0 or more of any of the passed in class in the set.  If no instances are present, returns false.
  * @param clazzes The classes to query about
  * @return True if the set contains only the passed in classes, false otherwise
  */
 public boolean isExclusive(Class... clazzes)
 {
	boolean isPresent = false;
	// Every stored class must be assignable to one of clazzes; with nothing stored the result is
	// false.
	for (Class key : d_hash.keySet())
	{
		boolean keyIsPresent = false;
		for (Class clazz : clazzes)
		{
			if (clazz.isAssignableFrom(key))
			{
				keyIsPresent = true;
				break;
			}
		}

		if (!keyIsPresent)
		{
			return false;
		}

		isPresent = true;
	}

	return isPresent;
 }

}
