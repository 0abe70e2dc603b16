package melvotra.util;

import java.util.Arrays;
import java.util.Iterator;

public class CompositeIterator<E> implements Iterator<E> {
	
	private Iterator<? extends Iterable<? extends E>> d_collIt;
	private Iterator<? extends E> d_currIt;
	
	/**
	 * Empty iterables are skipped, so hasNext stays true only while some element remains.
	 */
	public CompositeIterator(Iterable<? extends E>... collections) {
		this(Arrays.asList(collections));
	}
	
	public CompositeIterator(Iterable<? extends Iterable<? extends E>> collections) {
		d_collIt = collections.iterator();
		d_currIt = null;
	}

	/**
	 * Advances to the next non-empty iterable once the current one runs out; leaves d_currIt null
	 * when all are spent.
	 */
	protected void update() {
		if(d_currIt != null && d_currIt.hasNext()) {
			return;
		}
		
		d_currIt = null;
		while(d_collIt.hasNext()) {
			Iterator<? extends E> it = d_collIt.next().iterator();
			if(it.hasNext()) {
				d_currIt = it;
				break;
			}
		}
	}
	
	public boolean hasNext() {
		update();
		if(d_currIt != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null rather than throwing when exhausted.
	 */
	public E next() {
		update();
		return d_currIt == null ? null : d_currIt.next();
	}

	/**
	 * Calling update first may move past the exhausted iterator, so remove acts on the next
	 * iterable's iterator instead of the one that yielded the last element.
	 */
	public void remove() {
		update();
		if(d_currIt != null) {
			d_currIt.remove();
		}
	}
	
}
