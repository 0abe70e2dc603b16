package melvotra.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A double-ended queue of objects.
 */
public interface Queue {

    /** @return the number of elements. */
    public int size();

    /** @return the elements from first to last, as they are now. */
    public Enumeration elements();

    public Object firstElement() throws NoSuchElementException;

    public Object lastElement() throws NoSuchElementException;

    public void insertFirst(Object elem);

    public void insertLast(Object elem);

    public Object removeFirst() throws NoSuchElementException;

    public Object removeLast() throws NoSuchElementException;

    /** Removes all elements. */
    public void clear();
}
