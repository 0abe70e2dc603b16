package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This constructor takes a list and a .class.  Since generics were not present
 * during object creation, the constructor doesn't know which types of elements
 * should be stored in this list, and by virtue, not retrieved either.  For example,
 * when getting, should casting be attempted and if so, what type?
 * The user of this class knows, however, so by passing the type to the constructor
 * it becomes available through {@link #getType()}.
 */
public class TypedList<E> implements Serializable, List<E> {
	
	    static final long serialVersionUID = 1;

	    private List<E> d_list;
	    /**
	     * The type is kept for callers to read; no method here checks elements against it.
	     */
	    private Class<E> d_type;

	    /**
	     * Wraps baseList without copying; every call goes straight to it.
	     */
	    public TypedList(List<E> baseList, Class<E> type)
	    {
	        d_list = baseList;
	        d_type = type;
	    }

	    public Class<E> getType()
	    {
	        return d_type;
	    }
	    

		public int size() {
			return d_list.size();
		}

		public boolean isEmpty() {
			return d_list.isEmpty();
		}

		public boolean contains(Object o) {
			return d_list.contains(o);
		}

		public Iterator<E> iterator() {
			return d_list.iterator();
		}

		public Object[] toArray() {
			return d_list.toArray();
		}

		/**
		 * Each method forwards to the wrapped list, so its rules on nulls, bounds and unsupported
		 * operations apply unchanged.
		 */
		public <T> T[] toArray(T[] a) {
			return d_list.toArray(a);
		}

		public boolean add(E e) {
			return d_list.add(e);
		}

		public boolean remove(Object o) {
			return d_list.remove(o);
		}

		public boolean containsAll(Collection<?> c) {
			return d_list.containsAll(c);
		}

		public boolean addAll(Collection<? extends E> c) {
			return d_list.addAll(c);
		}

		public boolean addAll(int index, Collection<? extends E> c) {
			return d_list.addAll(index, c);
		}

		public boolean removeAll(Collection<?> c) {
			return d_list.removeAll(c);
		}

		public boolean retainAll(Collection<?> c) {
			return d_list.retainAll(c);
		}

		public void clear() {
			d_list.clear();
		}

		public E get(int index) {
			return d_list.get(index);
		}

		public E set(int index, E element) {
			return d_list.set(index, element);
		}

		public void add(int index, E element) {
			d_list.add(index, element);
		}

		public E remove(int index) {
			return d_list.remove(index);
		}

		public int indexOf(Object o) {
			return d_list.indexOf(o);
		}

		public int lastIndexOf(Object o) {
			return d_list.lastIndexOf(o);
		}

		public ListIterator<E> listIterator() {
			return d_list.listIterator();
		}

		public ListIterator<E> listIterator(int index) {
			return d_list.listIterator(index);
		}

		/**
		 * The view belongs to the wrapped list, not to this object, and carries no type.
		 */
		public List<E> subList(int fromIndex, int toIndex) {
			return d_list.subList(fromIndex, toIndex);
		}

}
