package melvotra.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * A class to cache objects to a sort index, as well as fast get/find operations.
 * The objects <b>must</b> be sorted before construction, and not modified while using this object.
 * 
 */
public class SortCache<T> implements Serializable, Iterable<T>
{
 static final long serialVersionUID = 1L;

 private Map<T, Integer> d_objIxMap;
 private ArrayList<T> d_ixObjMap;

 public SortCache(Collection<? extends T> objs, Comparator<T> sorter)
 {
	// The constructor does the sorting here, so objs need not be sorted already.
	this(theUtil.sort(sorter, objs));
 }

 public SortCache(Collection<? extends T> sortedObjs)
 {
	this(sortedObjs, true);
 }

 public SortCache(Collection<? extends T> sortedObjs, boolean identityHash)
 {
	// Identity by default, so equal but distinct objects get their own indexes; a duplicate in
	// equals mode keeps the later index in the map.
	d_objIxMap = identityHash ? new IdentityHashMap<T, Integer>(sortedObjs.size()) : new HashMap<T, Integer>(sortedObjs.size());
	d_ixObjMap = new ArrayList<T>(sortedObjs.size());

	int ix = 0;
	for (T obj : sortedObjs)
	{
		d_objIxMap.put(obj, ix++);
		d_ixObjMap.add(obj);
	}

	// The cache is fixed after construction, so spare capacity is released.
	d_ixObjMap.trimToSize();
 }

 /**
  * @return The object located at the passed in index
  */
 public T get(int index)
 {
	return d_ixObjMap.get(index);
 }

 /**
  * @return The index of this object, -1 if not found in the cache
  */
 public int indexOf(T obj)
 {
	Integer ix = d_objIxMap.get(obj);
	return ix == null ? -1 : ix;
 }

 /**
  * @return The index of this object, negative if not found in the cache.
  *    The value is a 0-based offset from -1 of the object right before this one, or -1 if the object should be sorted before the first object.
  */
 public int find(T obj, Comparator<T> comp)
 {
	// Only valid if comp orders like the sort used to build the cache.
	return theUtil.binarySearch(d_ixObjMap, obj, comp);
 }

 public int findGeneric(Object obj, Comparator<Object> comp)
 {
	return theUtil.binarySearch(d_ixObjMap, obj, comp);
 }

 public int size()
 {
	return d_ixObjMap.size();
 }

 public Iterator<T> iterator()
 {
	return d_ixObjMap.iterator();
 }
}
