package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*
 * Assigns an "almost" unique ID to an object.
 */
public class KeyGenerator {

	/**
	 * Shared by every generator; only used to pick a replacement key after a collision with NO_KEY
	 * or a key already in use.
	 */
	private static final Random s_rand = new Random();
	public static final int NO_KEY = 0;
	
	/** A map of key numbers in use */
	private Map<Integer, WeakReference<Keyable>> d_objects = Collections.synchronizedMap(
												new HashMap<Integer, WeakReference<Keyable>>());
	
	/**
	 * @return - Number of keys we have assigned
	 */
	public int getNumKeys() {
		return d_objects.size();
	}
	
	/**
	 * Get the keyable object assigned this key
	 * @param key - The key.  If null, null is returned.
	 * @return - The keyable or null if it doesn't 'own' the key.
	 */
	public Keyable get(Integer key) {
		if (key == null) {
			return null;
		}
		WeakReference<Keyable>ref = d_objects.get(key);
		if (ref != null) {
			return ref.get();
		}
		return null;
	}
	
	/**
	 * Generate a key for an object based on its address.
	 * @param obj - The keyable receiving the key.
	 * @return - The key
	 */
	public synchronized Integer generateKey(Keyable obj) {
		// The loop starts from the identity hash and redraws at random until the key is neither
		// NO_KEY nor already in the map, so the key is unique among keys still held here.
		int key;
		/* Ensure KeyGenerator.NO_KEY is never assigned */
		for (key = System.identityHashCode(obj);
			 key == KeyGenerator.NO_KEY || d_objects.containsKey(key);
			 key = s_rand.nextInt());

		Integer val = key;
		// Only a weak reference is kept, so holding a key does not keep its object reachable;
		// get() returns null once it is collected.
		d_objects.put(val, new WeakReference<Keyable>(obj));
		return val;
	}
	
	/**
	 * Return a key from d_objects, freeing it up.  The
	 * object assigned `obj' that used to claim `key'
	 * can be discarded.
	 * @param key - Key to return.
	 * @return - True on success.
	 */
	public synchronized boolean returnKey(Integer key) {
		if (key == null) {
			return false;
		}
		// Removing an absent key returns false, so a key can be returned only once.
		if (d_objects.remove(key) != null) {
			return true;
		}
		return false;
	}

}
