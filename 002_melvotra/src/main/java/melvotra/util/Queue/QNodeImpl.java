package melvotra.util.Queue;

/**
 * A node of the doubly linked {@link QImpl}.
 */
public class QNodeImpl {

    public Object elem;
    public QNodeImpl prev;
    public QNodeImpl next;

    /**
     * A null prev or next marks an end of the list, as UniqQImpl.removeElement relies on.
     */
    public QNodeImpl(Object elem) {
        this(elem, null, null);
    }

    public QNodeImpl(Object elem, QNodeImpl prev, QNodeImpl next) {
        this.elem = elem;
        this.prev = prev;
        this.next = next;
    }
}
