/*
 * JUnit tests for QImpl and UniqQImpl. setUp builds an empty unbounded queue, a queue limited to 7
 * holding four strings, and a UniqQImpl limited to 13. The tests check sizes, limits, exceptions
 * on an empty queue and the order from head to tail.
 */
package melvotra.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import junit.framework.TestCase;

public class QueueTest extends TestCase {
    private Queue d_qimpl_1;
    private Queue d_qimpl_2;
    private Queue d_uniq;

    public QueueTest(String name) {
        super(name);
    }
    

    public void setUp() {
        d_qimpl_1 = new QImpl();
        d_qimpl_2 = new QImpl(7);
        // Trace: the two insertFirst calls give [First, second], and the two insertLast calls add
        // the other two lines after them, giving the order checked in testAccessors.
        d_qimpl_2.insertFirst(new String("This is second."));
        d_qimpl_2.insertFirst(new String("Casey is First."));
        d_qimpl_2.insertLast(new String("This is just a line..."));
        d_qimpl_2.insertLast(new String("This is last."));
        d_uniq = new UniqQImpl(13);
        // The same reference is inserted twice, then an equal but separate String; testSizes
        // expects a size of 1, so UniqQImpl must drop both repeats.
        String str = new String("Casey is First.");
        d_uniq.insertFirst(str);
        d_uniq.insertFirst(str);
        d_uniq.insertFirst(new String("Casey is First."));
    }
    
    
    public void testSizes()
    {
        assertEquals(0, d_qimpl_1.size());
        assertEquals(Integer.MAX_VALUE, ((QImpl)d_qimpl_1).getMaxSize());
        assertEquals(4, d_qimpl_2.size());
        assertEquals(7, ((QImpl)d_qimpl_2).getMaxSize());
        assertEquals(1, d_uniq.size());
        assertEquals(13, ((QImpl)d_uniq).getMaxSize());
    }
    
    public void testAccessors()
    {
        // An empty queue has null head and tail, so both accessors must throw.
        try {
            d_qimpl_1.firstElement();
            fail("Should throw NoSuchElementException.");
        } catch (NoSuchElementException e) {}
        try {
            d_qimpl_1.lastElement();
            fail("Should throw NoSuchElementException.");
        } catch (NoSuchElementException e) {}
        
        Enumeration e = d_qimpl_2.elements();
        assertEquals("Casey is First.", e.nextElement());
        assertEquals("This is second.", e.nextElement());
        assertEquals("This is just a line...", e.nextElement());
        assertEquals("This is last.", e.nextElement());
        e = d_uniq.elements();
        assertEquals("Casey is First.", e.nextElement());
    }
}
