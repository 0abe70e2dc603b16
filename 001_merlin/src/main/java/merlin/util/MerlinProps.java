/*
 * Observable property holder that batches change notices: each changed key collects the objects
 * that caused the change, and the whole key-to-sources map is passed to observers as the
 * notification argument, then cleared when the superclass reports that it fired. Paused regions
 * push an optional source so changes inside them can be credited to the innermost non-null one.
 * The nested WeakRef lets an observer follow whichever instance it currently points at.
 */
package merlin.util;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import melvotra.util.theObservable;

public class MerlinProps extends theObservable {
    /**
     * Tracks the pause nesting: each pause pushes and each resume pops, so calls must stay
     * balanced, and a resume with nothing pushed throws EmptyStackException.
     */
    private final Stack<Object> d_sourceStack = new Stack<Object>();

    /**
     * Identity-keyed, so keys match by reference rather than equals; each value lists sources, may
     * hold duplicates, and stays empty when no source was known.
     */
    private final Map<Object, Collection<Object>> d_changedObjs = new IdentityHashMap<Object, Collection<Object>>();

    /**
     * One permit; lock uses tryAcquire, so it returns false instead of waiting when the permit is
     * taken.
     */
    private final Semaphore d_lock = new Semaphore(1);

    protected boolean lock() {
        return d_lock.tryAcquire();
    }

    protected void release() {
        d_lock.release();
    }

    @Override
    public void pause() {
        pause(null);
    }

    public void pause(Object source) {
        super.pause();
        d_sourceStack.push(source);
    }

    @Override
    public boolean resume() {
        d_sourceStack.pop();
        return super.resume();
    }

    public Object getCurrentSource() {
        // Searches from the top of the stack down, so the innermost pause with a non-null source
        // wins; null when every entry is null or none exist.
        for (int i = d_sourceStack.size() - 1; i >= 0; --i) {
            Object obj = d_sourceStack.get(i);
            if (obj != null)
                return obj;
        }
        return null;
    }

    public synchronized boolean hasChanged() {
        return !d_changedObjs.isEmpty();
    }

    protected boolean firePropChanged(Object key) {
        return firePropChanged(null, key);
    }

    protected boolean firePropChanged(Object source, Object key) {
        // The key is recorded even when no source is found, so propChanged and getChanges still
        // report it.
        Collection<Object> changedObjs = d_changedObjs.get(key);
        if (changedObjs == null) {
            changedObjs = new LinkedList<Object>();
            d_changedObjs.put(key, changedObjs);
        }
        if (source == null) {
            source = getCurrentSource();
        }
        if (source != null) {
            changedObjs.add(source);
        }
        // The argument does not matter, since the override always hands over the change map.
        return tryFireNotification(null);
    }

    @Override
    protected boolean tryFireNotification(Object arg) {
        // Cleared only after a successful fire, so changes keep piling up while the superclass
        // declines to notify.
        if (super.tryFireNotification(d_changedObjs)) {
            d_changedObjs.clear();
            return true;
        }
        return false;
    }

    public boolean propChanged(Object key) {
        return d_changedObjs.containsKey(key);
    }

    public boolean aPropChanged(Object... keys) {
        for (Object key : keys) {
            if (d_changedObjs.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    public Set<Object> getChanges() {
        // A live read-only view: it follows later changes and empties after each successful
        // notification.
        return Collections.unmodifiableSet(d_changedObjs.keySet());
    }

    public Collection<Object> getSources(Object key) {
        // Null when the key has not changed since the last successful notification.
        return d_changedObjs.get(key);
    }

    /**
     * Tests the argument against the recorded sources of every key, not against the keys.
     */
    public boolean wasSource(Object key) {
        for (Collection<Object> sources : d_changedObjs.values()) {
            if (sources.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one MerlinProps target for an observer and moves the observer's addWeakObserver
     * registration whenever the target changes; removeAsObserver and addAsObserver detach and
     * reattach without changing the target.
     */
    public static class WeakRef<T extends MerlinProps> {
        private T d_props = null;

        private final Observer d_observer;

        public WeakRef(Observer observer) {
            d_observer = observer;
        }

        public void removeAsObserver() {
            if (d_props != null) {
                d_props.deleteObserver(d_observer);
            }
        }

        public void addAsObserver() {
            if (d_props != null) {
                d_props.addWeakObserver(d_observer);
            }
        }

        /**
         * Registers on the new target before leaving the old one; passing the current instance
         * again does nothing and returns false.
         */
        public boolean set(T obj) {
            if (d_props != obj) {
                if (obj != null) {
                    obj.addWeakObserver(d_observer);
                }
                if (d_props != null) {
                    d_props.deleteObserver(d_observer);
                }
                d_props = obj;
                return true;
            } else {
                return false;
            }
        }

        public T val() {
            return d_props;
        }

        public boolean isNull() {
            return d_props == null;
        }
    }
}
