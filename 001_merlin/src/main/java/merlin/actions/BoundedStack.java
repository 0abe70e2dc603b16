package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A stack holding at most a fixed number of entries; pushing onto a full stack drops the oldest
 * (bottom) entry.
 */
public class BoundedStack<T> {
	private final int d_capacity;
	private final LinkedList<T> d_items = new LinkedList<T>();

	public BoundedStack(int capacity) {
		d_capacity = capacity;
	}

	public void push(T item) {
		// A capacity of zero or less holds nothing, so pushes are dropped.
		if (d_capacity <= 0)
			return;
		d_items.addLast(item);
		// e.g. with capacity 3 holding a, b, c, pushing d leaves b, c, d.
		while (d_items.size() > d_capacity)
			d_items.removeFirst();
	}

	/** Removes and returns the top entry; throws if the stack is empty. */
	public T pop() {
		// removeLast throws NoSuchElementException on an empty stack.
		return d_items.removeLast();
	}

	/** The top entry, or null when the stack is empty. */
	public T peek() {
		return d_items.isEmpty() ? null : d_items.getLast();
	}

	public int size() {
		return d_items.size();
	}

	public void clear() {
		d_items.clear();
	}

	/** The entries from bottom (oldest) to top (newest). */
	public List<T> toList() {
		// Returns a copy, so changing it does not change the stack.
		return new ArrayList<T>(d_items);
	}
}
