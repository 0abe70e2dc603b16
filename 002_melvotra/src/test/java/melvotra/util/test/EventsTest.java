/*
 * Tests Events with two parallel class hierarchies. Objects are passed to added between pause and
 * resume, and an observer then looks at the channel for each class. A channel for a class should
 * report the added objects that are instances of that class or its subclasses, and report no
 * change when none were added.
 */
package melvotra.util.test;

import java.util.Set;

import junit.framework.TestCase;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.Sets;

/**
 * Test for Events.  Calls added with composite types and verifies everything
 * looks as expected in the added recorder.
 */
public class EventsTest extends TestCase {

    /**
     * A with AA and AB, and B with BA and BB, only give the channels types to filter on; the
     * constructor arguments are ignored.
     */
    private static class A {
        private A() {
        }
        
        A(final A ignored1, final A ignored2) {
            this();
        }
    }
    
    private static class B {
        private B() {
        }
        
        B(final B ignored1, final B ignored2) {
            this();
        }
    }
    
    private static class AA extends A {
        private AA() {
            super(null, null);
        }
    }

    private static class AB extends A {
        private AB() {
            super(null, null);
        }
    }
    
    private static class BA extends B {
        private BA() {
            super(null, null);
        }
    }

    private static class BB extends B {
        private BB() {
            super(null, null);
        }
    }

    /**
     * aa2, ba1 and ba2 are never added in testCompositeRecords, so they act as controls that must
     * be absent from the channels.
     */
    private final A a1 = new A();
    private final A a2 = new A();
    private final AA aa1 = new AA();
    private final AA aa2 = new AA();
    private final AB ab1 = new AB();
    private final AB ab2 = new AB();
    private final B b1 = new B();
    private final B b2 = new B();
    private final BA ba1 = new BA();
    private final BA ba2 = new BA();
    private final BB bb1 = new BB();
    private final BB bb2 = new BB();
    private final Object EVT1 = new Object();
    private final Object EVT2 = new Object();
    private final Object EVT3 = new Object();

    private Events events;
    
    protected void setUp() throws Exception {
        events = new Events();    }

    public void testCompositeRecords() {
        // Eight objects are added: five are A (a1, a2, aa1, ab1, ab2) and three are B (b1, bb1,
        // bb2).
        final Set<Object> addObjs = Sets.fromArrayIHS(
                new Object[]{a1, a2, aa1, ab1, ab2, b1, bb1, bb2});
        
        events.addObserver(new IEventObserver() {
            public void update(final Events events) {
                // No BA instance was added, so the BA channel must show no change.
                assertFalse(events.getEvents(BA.class).isModified());
                assertTrue(events.getEvents(Object.class).isModified());
                assertSame(8, events.getEvents(Object.class).getAddedObjs().size());
                assertTrue(events.getEvents(Object.class).getAddedObjs().contains(ab1));
                assertTrue(events.getEvents(Object.class).getAddedObjs().contains(a1));
                assertFalse(events.getEvents(Object.class).getAddedObjs().contains(ba1));
                
                assertTrue(events.getEvents(A.class).isModified());
                // Five objects, because AA and AB instances count under A along with a1 and a2.
                assertSame(5, events.getEvents(A.class).getAddedObjs().size());
                assertTrue(events.getEvents(A.class).getAddedObjs().contains(a1));
                assertTrue(events.getEvents(A.class).getAddedObjs().contains(a2));
                assertTrue(events.getEvents(A.class).getAddedObjs().contains(aa1));
                assertTrue(events.getEvents(A.class).getAddedObjs().contains(ab1));
                assertTrue(events.getEvents(A.class).getAddedObjs().contains(ab2));
                assertFalse(events.getEvents(A.class).getAddedObjs().contains(b1));
                assertFalse(events.getEvents(A.class).getAddedObjs().contains(bb1));
                assertFalse(events.getEvents(A.class).getAddedObjs().contains(ba2));
                
                assertTrue(events.getEvents(B.class).isModified());
                
                // the more specific the type asked for, the smaller the set
                // of added objects.
                assertTrue(events.getEvents(BB.class).isModified());
                // Two objects, because b1 is a B but not a BB, so only bb1 and bb2 qualify.
                assertSame(2, events.getEvents(BB.class).getAddedObjs().size());
                assertTrue(events.getEvents(BB.class).getAddedObjs().contains(bb1));
                assertTrue(events.getEvents(BB.class).getAddedObjs().contains(bb2));
                
                // The channel's objects are copied into an identity set so they can be compared
                // with addObjs.
                final Set<Object> found = new IdentityHashSet<Object>();
                for (final Object o:events.getEvents(Object.class).getAddedObjs())
                    found.add(o);
                assertEquals(addObjs, found);
            }});
        // The observer checks all eight objects at once, so the adds are made between pause and
        // resume.
        events.pause();
        for (final Object o:addObjs) 
            events.added(o);
        events.resume();
        
    }

    public void testIsChannelAffected() {
        // bb1 is a BB and so a B, which affects the B channel but not the A channel.
        events.pause();
        events.added(bb1);
        assertTrue(events.isChannelAffected(B.class));
        assertFalse(events.isChannelAffected(A.class));
        events.resume();
    }
}
