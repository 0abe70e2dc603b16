package melvotra.util.Queue;

/**
 * A {@link QImpl} that holds each element once: inserting an element equal to one already held
 * removes the old one first, so the element moves to the end it is inserted at.
 */
public class UniqQImpl extends QImpl {

    public UniqQImpl() {
        super();
    }

    public UniqQImpl(int max_size) {
        super(max_size);
    }

    public synchronized void insertFirst(Object elem) {
        // Removing first makes an equal element already held move to this end instead of appearing
        // twice. A null matches a held null.
        removeElement(elem);
        super.insertFirst(elem);
    }

    public synchronized void insertLast(Object elem) {
        removeElement(elem);
        super.insertLast(elem);
    }

    /**
     * Removes the first element equal to elem.
     * @return true if an element was removed.
     */
    public synchronized boolean removeElement(Object elem) {
        for (QNodeImpl node = head_node; node != null; node = node.next) {
            if (elem == null ? node.elem == null : elem.equals(node.elem)) {
                // Unlinking at either end moves head_node or tail_node. Only the first equal
                // element is removed.
                if (node.prev == null)
                    head_node = node.next;
                else
                    node.prev.next = node.next;
                if (node.next == null)
                    tail_node = node.prev;
                else
                    node.next.prev = node.prev;
                num_elem--;
                return true;
            }
        }
        return false;
    }
}
