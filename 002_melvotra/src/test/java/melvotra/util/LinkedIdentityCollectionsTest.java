/*
 * Tests the linked identity set and map, and the hashed maps they are built on with a chosen
 * hasher. Each test fills collections with the distinct string fields and checks three things:
 * lookup by reference, insertion order through toArray and the key and value views, and that
 * clones are independent. roundTrip serializes into a byte array and reads the result back, so
 * what comes back is new objects; those results are compared by equals through lists, not by
 * reference.
 */
package melvotra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/**
 * The linked identity collections compare their elements (keys) by reference, not by equals(),
 * and iterate in insertion order; adding an element (key) again keeps its place. Also the hashed
 * maps with other hashers they are built on.
 */
public class LinkedIdentityCollectionsTest {
	
	// equal, but distinct, objects
	private final String a1 = new String("a");
	/**
	 * new String gives a1 and a2 separate objects that are equal by equals(); plain literals would
	 * be interned and be the same object.
	 */
	private final String a2 = new String("a");
	private final String b = new String("b");
	private final String c = new String("c");
	
	@Test
	public void testSetIdentity() {
		LinkedIdentityHashSet<String> set = new LinkedIdentityHashSet<String>();
		assertTrue(set.add(a1));
		assertTrue(set.add(a2));
		// a1 is already in the set, so add returns false and the size stays 2 even though a2 is
		// equal to it.
		assertFalse(set.add(a1));
		assertEquals(2, set.size());
		assertTrue(set.contains(a2));
		// A fresh equal string is not found, because membership is by reference.
		assertFalse(set.contains(new String("a")));
		assertFalse(set.remove(new String("a")));
		assertTrue(set.remove(a1));
		assertFalse(set.contains(a1));
		assertTrue(set.contains(a2));
	}
	
	@Test
	public void testSetOrder() {
		LinkedIdentityHashSet<String> set = new LinkedIdentityHashSet<String>();
		set.add(c);
		set.add(a1);
		set.add(b);
		set.add(a2);
		// Adding c again keeps it in first place rather than moving it to the end.
		set.add(c);
		assertArrayEquals(new Object[] { c, a1, b, a2 }, set.toArray());
		Iterator<String> it = set.iterator();
		assertSame(c, it.next());
		assertSame(a1, it.next());
		// Removing through the iterator takes out a1, the last element next() returned; adding a1
		// back then puts it at the end, index 3.
		it.remove();
		assertArrayEquals(new Object[] { c, b, a2 }, set.toArray());
		set.add(a1);
		assertSame(a1, set.toArray()[3]);
		// the copy keeps the order and drops repeated references only
		LinkedIdentityHashSet<String> copy = new LinkedIdentityHashSet<String>(Arrays.asList(b, a1, b, a2));
		assertArrayEquals(new Object[] { b, a1, a2 }, copy.toArray());
	}
	
	@Test
	public void testSetEqualityAndClone() throws Exception {
		LinkedIdentityHashSet<String> set = new LinkedIdentityHashSet<String>(Arrays.asList(a1, b));
		assertEquals(set, new LinkedIdentityHashSet<String>(Arrays.asList(b, a1)));
		assertFalse(set.equals(new LinkedIdentityHashSet<String>(Arrays.asList(a2, b))));
		// After c is added to the clone, the original still holds 2 elements, so the two sets are
		// separate.
		@SuppressWarnings("unchecked") LinkedIdentityHashSet<String> clone = (LinkedIdentityHashSet<String>) set.clone();
		clone.add(c);
		assertEquals(2, set.size());
		assertEquals(3, clone.size());
		// read back, the set holds the read objects in the same order
		LinkedIdentityHashSet<?> read = (LinkedIdentityHashSet<?>) roundTrip(new LinkedIdentityHashSet<String>(Arrays.asList(c, a1, a2)));
		assertEquals(3, read.size());
		// Both "a" elements survive the round trip as separate entries, which shows the two
		// written objects stay distinct when read back.
		assertEquals(Arrays.asList("c", "a", "a"), Arrays.asList(read.toArray()));
	}
	
	@Test
	public void testMapIdentityAndOrder() {
		LinkedIdentityHashMap<String, Integer> map = new LinkedIdentityHashMap<String, Integer>();
		map.put(b, 1);
		map.put(a1, 2);
		map.put(a2, 3);
		assertEquals(3, map.size());
		assertEquals(Integer.valueOf(2), map.get(a1));
		assertEquals(Integer.valueOf(3), map.get(a2));
		assertNull(map.get(new String("a")));
		// The literal "b" is a different reference from the field b, so the key is not found.
		assertFalse(map.containsKey("b"));
		// putting a key again replaces the value and keeps its place
		assertEquals(Integer.valueOf(1), map.put(b, 4));
		assertArrayEquals(new Object[] { b, a1, a2 }, map.keySet().toArray());
		assertArrayEquals(new Object[] { 4, 2, 3 }, map.values().toArray());
		assertFalse(map.keySet().remove(new String("a")));
		assertTrue(map.keySet().remove(a1));
		assertArrayEquals(new Object[] { b, a2 }, map.keySet().toArray());
		// setValue on an entry changes the map itself: b goes from 4 to 40 and a2 from 3 to 30.
		for (Map.Entry<String, Integer> e : map.entrySet())
			e.setValue(e.getValue() * 10);
		assertEquals(Integer.valueOf(40), map.get(b));
		assertEquals(Integer.valueOf(30), map.remove(a2));
		assertEquals(1, map.size());
	}
	
	@Test
	public void testMapSerialization() throws Exception {
		LinkedIdentityHashMap<String, Integer> map = new LinkedIdentityHashMap<String, Integer>();
		map.put(c, 1);
		map.put(a1, 2);
		map.put(a2, 3);
		Map<?, ?> read = (Map<?, ?>) roundTrip(map);
		assertTrue(read instanceof LinkedIdentityHashMap);
		assertEquals(3, read.size());
		assertEquals(Arrays.asList("c", "a", "a"), Arrays.asList(read.keySet().toArray()));
		assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(read.values().toArray()));
	}
	
	@Test
	public void testHasherMaps() {
		// JavaHasher compares keys by equals(), so a2 replaces a1's entry (size 1, value 2), and a
		// new "a" finds it.
		theHashMap<String, Integer> byEquals = new theHashMap<String, Integer>(JavaHasher.INSTANCE);
		byEquals.put(a1, 1);
		byEquals.put(a2, 2);
		assertEquals(1, byEquals.size());
		assertEquals(Integer.valueOf(2), byEquals.get("a"));
		// PtrHasher compares keys by reference: three keys are kept in insertion order.
		theLinkedHashMap<String, Integer> byRef = new theLinkedHashMap<String, Integer>(4, 0.75f, new PtrHasher<String>());
		byRef.put(b, 1);
		byRef.put(a1, 2);
		byRef.put(a2, 3);
		assertEquals(3, byRef.size());
		assertArrayEquals(new Object[] { b, a1, a2 }, byRef.keySet().toArray());
		@SuppressWarnings("unchecked") theLinkedHashMap<String, Integer> clone = (theLinkedHashMap<String, Integer>) byRef.clone();
		clone.remove(b);
		assertEquals(3, byRef.size());
		assertEquals(2, clone.size());
		// The clone keeps the source map's hasher as well as its entries.
		assertTrue(clone.getHasher() instanceof PtrHasher);
	}
	
	/**
	 * Writes o with Java serialization and reads it straight back, giving a deep copy built from
	 * new objects.
	 */
	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}
}
