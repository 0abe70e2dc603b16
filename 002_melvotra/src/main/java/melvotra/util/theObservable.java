package melvotra.util;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <code>theObservable</code> provides a mechanism for notifying subscribers of {@link #deleteObserver(Observer)}
 * and {@link #addObserver(Observer)} of changes.
 * 
 * It additionally supports weak observers via {@link #addWeakObserver(Observer)}.
 */
public class theObservable extends Observable {

  /** The amount of pause calls since the previous unpause. */
  private int d_pauseCounter = 0;

  /** The weak observers. */
  private WeakHashSet<Observer> d_weakObservers;

  /**
   * Set this object to hold only a weak reference to the observer instance.
   * 
   * @param o
   *            The observer instance to manage and notify weakly.
   */
  public synchronized void addWeakObserver(final Observer o) {
    if (d_weakObservers == null) {
      d_weakObservers = new WeakHashSet<Observer>();
    }

    d_weakObservers.add(o);
  }

  /**
   * Removes <code>o</code> from the underlying set of all observser of tis instance as managed by
   * {@link #addObserver(Observer)} and {@link #addWeakObserver(Observer)}.
   * 
   * @param o
   *            The observer instance to remove. If a <code>null</code> reference is passed no action is taken.
   */
  public synchronized void deleteObserver(final Observer o) {
    // An observer not found in the weak set is passed to Observable.deleteObserver, which ignores
    // null.
    if (d_weakObservers == null || !d_weakObservers.remove(o)) {
      super.deleteObserver(o);
    } else if (d_weakObservers.isEmpty()) {
      // Dropping the empty set lets fireNotification and countObservers skip it.
      d_weakObservers = null;
    }
  }

  /**
   * Deletes all observers of this instance - weak and non-weak.
   */
  public synchronized void deleteObservers() {
    super.deleteObservers();

    if (d_weakObservers != null) {
      d_weakObservers.clear();
    }
  }

  /**
   * Reports the number of observers for this instance. See
   * {@link #addObserver(Observer)} and {@link #addWeakObserver(Observer)}.
   * 
   * @return As described.
   */
  public synchronized int countObservers() {
    // Counts both strong observers and weak observers that are still reachable.
    return super.countObservers()
        + (d_weakObservers != null ? d_weakObservers.size() : 0);
  }

  /**
   * NOTHING IS DONE. Notifications are delivered only via {@link #tryFireNotification(Object)}.
   */
  public void notifyObservers() {
  }

  /**
   * Public notifications are ignored. A subclass must call setChanged() and then
   * tryFireNotification for observers to be updated.
   */
  public void notifyObservers(final Object arg) {
    // Intentionally does nothing; see notifyObservers().
  }

  /** See {@link Observable#notifyObservers(Object)}. */
  private void fireNotification(final Object arg) {
    super.setChanged();
    // Observable.notifyObservers clears the changed flag, so resume() will not fire again until
    // the next setChanged().
    super.notifyObservers(arg);

    if (d_weakObservers != null) {

      // Weak observers are notified after the strongly held ones.
      for (final Observer o : new ArrayList<Observer>(d_weakObservers)) {
        o.update(this, arg);
      }

    }
  }

  /**
   * Each call to {@link #pause()} withholds observer notifications until a matching call to
   * {@link #resume()} is made.
   */
  public void pause() {
    d_pauseCounter++;
  }

  /**
   * See {@link #pause()}.
   * @return True if a pending notification was delivered.
   */
  public boolean resume() {
    // An unmatched resume makes the counter negative. This is only caught when assertions are
    // enabled.
    d_pauseCounter--;
    assert d_pauseCounter >= 0;
    // Fires with a null argument. Any argument passed to tryFireNotification while paused is not
    // delivered.
    return tryFireNotification(null);
  }

  protected boolean tryFireNotification() {
    return tryFireNotification(null);
  }

  /**
   * See {@link #resume()} and {@link #pause()}.
   * 
   * @return True if a message has been delivered via {@link #fireNotification(Object)}, otherwise false.
   */
  protected boolean tryFireNotification(final Object arg) {
    // Nested pauses coalesce. After pause, pause, a change, and resume, the counter is 1 and
    // nothing fires. The second resume fires once and returns true.
    if (d_pauseCounter == 0 && hasChanged()) {
      fireNotification(arg);
      return true;
    }

    return false;
  }
}
