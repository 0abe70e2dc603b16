/*
 * Wraps a collection, forwards every Collection call to it unchanged, and carries a Class object
 * that callers can read through getType() for run-time checks.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Similar to TypedList for collections.  See its comments for explanation.
 * 
 */
public class TypedCollection<E> implements Serializable, Collection<E> {

    static final long serialVersionUID = 1;

    private Collection<E> d_baseColl;
    private Class d_type;

    /**
     * Keeps the given collection itself, so changes made through this wrapper or the original are
     * seen by both.
     */
    public TypedCollection(Collection<E> baseColl, Class type)
    {
        d_baseColl = baseColl;
        d_type = type;
    }

    /**
     * Useful for run-time checking
     */
    public Class getType()
    {
        return d_type;
    }

    /** TypedCollection wrapper methods. */

    public int size()
    {
        return d_baseColl.size();
    }

    public boolean isEmpty()
    {
        return d_baseColl.isEmpty();
    }

    public boolean contains(Object o)
    {
        return d_baseColl.contains(o);
    }

    public Iterator<E> iterator()
    { return d_baseColl.iterator(); }

    public Object[] toArray()
    { return d_baseColl.toArray(); }

    public <T>T[] toArray(T[] a)
    { return d_baseColl.toArray(a); }

    /**
     * The element goes straight to the base collection without being checked against d_type.
     */
    public boolean add(E e)
    { return d_baseColl.add(e); }

    public boolean remove(Object o)
    { return d_baseColl.remove(o); }

    public boolean containsAll(Collection<?> c)
    { return d_baseColl.containsAll(c); }

    public boolean addAll(Collection<? extends E> c)
    { return d_baseColl.addAll(c); }

    public boolean removeAll(Collection<?> c)
    { return d_baseColl.removeAll(c); }

    public boolean retainAll(Collection<?> c)
    { return d_baseColl.retainAll(c); }

    public void clear()
    { d_baseColl.clear(); }

}
