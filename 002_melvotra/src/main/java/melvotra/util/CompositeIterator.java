/*
 * Walks several Iterables one after another as one iteration, skipping empty ones; for [[], [a],
 * [], [b]] it yields a then b.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.Iterator;

public class CompositeIterator<E> implements Iterator<E> {
	
	private Iterator<? extends Iterable<? extends E>> d_collIt;
	private Iterator<? extends E> d_currIt;
	private Iterator<? extends E> d_lastIt;
	
	public CompositeIterator(Iterable<? extends E>... collections) {
		this(Arrays.asList(collections));
	}
	
	public CompositeIterator(Iterable<? extends Iterable<? extends E>> collections) {
		d_collIt = collections.iterator();
		d_currIt = null;
	}

	/**
	 * Keeps the current iterator while it has more; otherwise, a null d_currIt after the scan
	 * means every collection is spent.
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

	public E next() {
		update();
		d_lastIt = d_currIt;
		// Past the end this returns null rather than throwing.
		return d_currIt == null ? null : d_currIt.next();
	}

	/**
	 * Removes through the iterator that yielded the last element returned by next.
	 */
	public void remove() {
		if(d_lastIt != null) {
			d_lastIt.remove();
		}
	}
	
}
