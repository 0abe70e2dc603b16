/*
 * Checks that Bag compares elements by reference: two equal but distinct Integer instances are
 * separate members, re-adding the same instance returns false, and removal takes only the given
 * instance. Two timing tests run the same add, find, contains, remove and clear steps on a Bag and
 * on an IdentityHashSet and print the elapsed milliseconds without asserting on them.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Iterator;

import junit.framework.TestCase;

public class BagTest extends TestCase {
	
	/**
	 * Built with new Integer so ONEa.equals(ONEb) holds while ONEa != ONEb; the tests rely on that
	 * split.
	 */
	final private Integer ONEa = new Integer(1);
	final private Integer ONEb = new Integer(1);
	
	private Collection d_bag;
		
	/** @see junit.framework.TestCase#setUp() */
	public void setUp() {
		// A fresh Bag for each test, so sizes start at zero.
		d_bag = new Bag();
	}
	
	public void test_containsFunctionUsingTwoDifferentInstancesOfTheSameInteger() {
		assertTrue(d_bag.add(ONEa));
		assertTrue(d_bag.contains(ONEa));
		// Would fail if Bag matched by equals: ONEb equals ONEa yet must be reported absent.
		assertFalse(d_bag.contains(ONEb));
		assertEquals(1, d_bag.size());
	}
	
	public void test_addTheSameInstanceOfAnIntegerTwice() {
		assertTrue(d_bag.add(ONEa));
		// The same instance a second time is refused, so size stays 1.
		assertFalse(d_bag.add(ONEa));
		assertTrue(d_bag.contains(ONEa));
		assertEquals(1, d_bag.size());
	}
	
	public void test_twoDifferentInstancesOfTheSameInteger() {
		assertTrue(d_bag.add(ONEa));
		assertTrue(d_bag.add(ONEb));
		assertTrue(d_bag.contains(ONEa));
		assertTrue(d_bag.contains(ONEb));
		assertEquals(2, d_bag.size());
	}
	
	public void test_add100Integers() {
		for(int i = 0; i < 100; i++) {
			// Autoboxing may hand back cached Integer instances, but each value 0 to 99 occurs
			// once, so every add is a new member.
			assertTrue(d_bag.add((i)));
		}
		assertEquals(100, d_bag.size());
	}
	
	public void test_addTwoDifferntInstancesOfTheSameIntegerThenRemove() {
		assertTrue(d_bag.add(ONEa));
		assertTrue(d_bag.add(ONEb));
		assertEquals(2, d_bag.size());
		assertTrue(d_bag.remove(ONEa));
		// The second removal finds nothing even though ONEb, an equal value, is still held.
		assertFalse(d_bag.remove(ONEa));
		assertTrue(d_bag.contains(ONEb));
		assertEquals(1, d_bag.size());
		assertTrue(d_bag.remove(ONEb));
		assertFalse(d_bag.remove(ONEb));
		assertEquals(0, d_bag.size());
	}
	
	public void test_add100RandomIntegersThenPrintThemOut () {
		for(int i = 0; i < 100; i++) {
			// Values fall in 0 to 99 so repeats are likely, yet each new Integer is its own
			// instance, so all 100 adds must succeed.
			assertTrue(d_bag.add(new Integer((int) (Math.random() * 100))));
		}
		assertEquals(d_bag.size(), 100);
		int itCount = 0;
		// Iteration must visit exactly the 100 instances, and contains must find each one.
		for(Object o : d_bag) {
			itCount++;
			assertTrue(d_bag.contains(o));
			System.out.println(o);
		}
		assertEquals(100, itCount);
	}
	
	/**
	 * Times adding, finding, removing and clearing 500K objects in the Bag.
	 */
	public void test_performanceOf500KObjects() {
		long t1 = System.nanoTime();
		for(int i = 0; i < 500000; i++) {
			d_bag.add(new Object());
		}
		long t2 = System.nanoTime();
		// dt is in nanoseconds; dividing by 1E06 gives milliseconds.
		long dt = t2 - t1;
		
		System.out.println("[Bag] 500K Objects added in :" + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		Object obj250k = null;
		int i = 0;
		for(Iterator it = d_bag.iterator(); it.hasNext();) {
			Object obj = it.next();
			// Index 250000 is the 250,001st element in iteration order; the loop stops there.
			if(i == 250000) {
				obj250k = obj;
				break;
			}
			i++;
		}
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[Bag] 250Kth Object found in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		assertTrue(d_bag.contains(obj250k));
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[Bag] 250Kth Object contains test in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		assertTrue(d_bag.remove(obj250k));
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[Bag] 250Kth Object removed in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		assertFalse(d_bag.contains(obj250k));
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[Bag] 250Kth Object (not) contains test in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		d_bag.clear();
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		// One object was removed above, so 499999 remain to clear.
		System.out.println("[Bag] 499999 Objects cleared in: " + (dt / 1E06) + " ms");
		System.out.println();
	}

	/**
	 * The same timings as above, run on an IdentityHashSet for comparison.
	 */
	public void test_performanceOf500KObjectsOnIdentityHashSet() {
		IdentityHashSet ths = new IdentityHashSet();
		
		long t1 = System.nanoTime();
		for(int i = 0; i < 500000; i++) {
			ths.add(new Object());
		}
		long t2 = System.nanoTime();
		long dt = t2 - t1;
		
		System.out.println("[theHashSet] 500K Objects added in :" + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		Object obj250k = null;
		int i = 0;
		for(Iterator it = ths.iterator(); it.hasNext();) {
			Object obj = it.next();
			if(i == 250000) {
				obj250k = obj;
				break;
			}
			i++;
		}
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[theHashSet] 250Kth Object found in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		assertTrue(ths.contains(obj250k));
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[theHashSet] 250Kth Object contains test in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		assertTrue(ths.remove(obj250k));
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[theHashSet] 250Kth Object removed in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		assertFalse(ths.contains(obj250k));
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[theHashSet] 250Kth Object (not) contains test in: " + (dt / 1E06) + " ms");
		
		t1 = System.nanoTime();
		ths.clear();
		t2 = System.nanoTime();
		dt = t2 - t1;
		
		System.out.println("[theHashSet] 499999 Objects cleared in: " + (dt / 1E06) + " ms");
		System.out.println();
	}

}
