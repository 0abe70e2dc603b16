/*
 * Keeps a bounded double-ended queue as a doubly linked list of QNodeImpl nodes, where head_node,
 * tail_node and num_elem are shared state that every insert and remove must keep in step. An
 * insert at one end trims from the other end while the count is over max_size, so the element just
 * inserted is kept and the oldest one at the far end is dropped. Reads go through firstElement,
 * lastElement and elements, and elements hands back a head-to-tail list of the members at the
 * moment it is called.
 */
package melvotra.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class QImpl implements Queue {

    private int max_size;
    protected int num_elem = 0;
    protected QNodeImpl head_node;
    protected QNodeImpl tail_node;

    public QImpl() {
        this(Integer.MAX_VALUE);
    }
    public QImpl(int max_size) {
        this.max_size = max_size;
        head_node = tail_node = null;
    }

    /**
     * Lowering the limit does not remove any elements now; the queue is trimmed only on the next
     * insertFirst or insertLast.
     */
    public void setMaxSize(int max_size) {
        this.max_size = max_size;
    }
    public int getMaxSize() {
        return max_size;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("----" + num_elem + " elements in Queue-----\n");
        System.out.println("----" + num_elem + " elements in Queue-----\n");
        Enumeration e = this.elements();
        // The counter i numbers the entries from 0 at the head, following the order that
        // elements() gives.
        for (int i = 0; e.hasMoreElements(); i++) {
            buf.append(i+": "+e.nextElement()+"\n");
        }
        buf.append ("--------End of Queue-------\n");
        return buf.toString();
    }


//  **************** Accessors ***************************************

    public synchronized Object lastElement()
       throws NoSuchElementException
    {
        if (tail_node == null)
           throw new NoSuchElementException();
        return tail_node.elem;
    }

    public synchronized Object firstElement()
       throws NoSuchElementException
    {
        if (head_node == null)
           throw new NoSuchElementException();
        return head_node.elem;
    }

    public synchronized void insertFirst(Object elem) {
        if (head_node == null)
           head_node = tail_node = new QNodeImpl(elem);
        else {
           // The new node has no previous node and points forward to the old head, and the old
           // head then points back to it; this matches the order of element, previous and next
           // used in insertLast.
           QNodeImpl temp = new QNodeImpl(elem, null, head_node);
           head_node.prev = temp;
           head_node = temp;
        }
        // Example with max_size 2 holding [a, b]: insertFirst(c) gives [c, a, b] with a count of
        // 3, then removeLast drops b, leaving [c, a]. With max_size 0 the new element is removed
        // at once.
        num_elem++;
        // trim list from the other end while over the max size
        while (num_elem > max_size)
              removeLast();
    }

    public synchronized void insertLast(Object elem) {
        if (head_node == null)
           head_node = tail_node = new QNodeImpl(elem);
        else {
           QNodeImpl temp = new QNodeImpl(elem, tail_node, null);
           tail_node.next = temp;
           tail_node = temp;
        }
        // Example with max_size 2 holding [a, b]: insertLast(c) gives [a, b, c], then removeFirst
        // drops a, leaving [b, c].
        num_elem++;
        // trim list from the other end while over the max size
        while (num_elem > max_size)
              removeFirst();
    }

    public synchronized Object removeFirst()
       throws NoSuchElementException
    {
        if (head_node == null)
           throw new NoSuchElementException();
        Object result = head_node.elem;
        num_elem--;
        // With a single node both ends point to it, so both ends must be cleared, or the tail
        // would still hold the removed element.
        if (head_node == tail_node)
           head_node = tail_node = null;
        else {
           QNodeImpl newhead = head_node.next;
           newhead.prev = null;
           head_node = newhead;
        }
        return result;
    }

    public synchronized Object removeLast()
       throws NoSuchElementException
    {
        if (head_node == null)
           throw new NoSuchElementException();
        Object result = tail_node.elem;
        num_elem--;
        if (head_node == tail_node)
           head_node = tail_node = null;
        else {
           QNodeImpl newtail = tail_node.prev;
           newtail.next = null;
           tail_node = newtail;
        }
       return result;
    }

    public synchronized int size() {
       return num_elem;
    }
    
    public synchronized Enumeration elements() {
       // The walk runs len steps from the head while the lock is held, and FixEnumImpl is sized to
       // exactly len members.
       int len = num_elem;
       FixEnumImpl the_enum = new FixEnumImpl(len);
       QNodeImpl cur_node = head_node;
       for (int indx = 0; indx < len; indx++) {
           the_enum.addMember(cur_node.elem);
           cur_node = cur_node.next;
       }
       return the_enum;
    }
    
    public void clear() {
        num_elem = 0;
        head_node = tail_node = null;
    }
    
    public synchronized Object clone() {
       // The copy gets the default limit of Integer.MAX_VALUE, not this queue's max_size, and it
       // reuses the same element objects; only the nodes are new.
       QImpl result = new QImpl();
       int len = num_elem;
       QNodeImpl cur_node = head_node;
       for (int indx = 0; indx < len; indx++) {
           result.insertLast(cur_node.elem);
           cur_node = cur_node.next;
       }
       return result;
    }
}
