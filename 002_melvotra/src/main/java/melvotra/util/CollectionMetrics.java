package melvotra.util;

import java.util.Collection;

/**
 * CollectionMetrics is a nice tool for giving facts about a collection.
 *
 */
public class CollectionMetrics<T> {

	private final Collection<? extends T> d_objects;
	
	/**
	 * The collection is held, not copied, so later changes to it show in the counts.
	 */
	public CollectionMetrics(Collection<? extends T> objects) {
		this.d_objects = objects;
	}
	
	/**
	 * Gets the number of a given class.
	 * {@code 
	 *  CollectionMetrics<Shape> metrics = new CollectionMetrics<Shape>(shapes);
	 *  int numCircles = metrics.getNum(Circle.class);
	 * }
	 * @param clazz The class desired, passing the Object.class will get you all non-null objects.
	 * @return The number of a given class type. 
	 */
	public <C> int getNum(Class<C> clazz) {
		// Uses isInstance, so subclasses count and null elements never match.
		int count = 0;
		for(T obj : d_objects) {
			if(clazz.isInstance(obj)) count++;
		}
		return count;
	}
	
	/**
	 * Indicates if all of these objects are the same type
	 * 
	 * IE if all of these objects are Circles.
	 * {@code new CollectionMetrics<Shape>(shapes).isExclusive(Circle.class);}
	 * @return true if all objects are of that class.
	 */
	public <C> boolean isExclusive(Class<C> clazz) {
		// Null elements lower the match count, so any null makes this false; an empty collection
		// gives true.
		int size = d_objects.size();
		int numOfType = getNum(clazz);
		if(size == numOfType) {
			return true;
		} else {
			return false;
		}
	}
}
