package merlin.gui;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A sorted set ordered by the elements' toString(), e.g. for the entries of a combo box. Distinct
 * elements with the same text are all kept.
 */
@SuppressWarnings("serial")
public class ToStringSortedSet<T> extends TreeSet<T> {
    /**
     * Compares String.valueOf, so a null element sorts as the text "null".
     */
    private static final Comparator<Object> BY_STRING = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            // The same instance compares equal, so adding it again changes nothing.
            if (o1 == o2)
                return 0;
            int c = String.valueOf(o1).compareTo(String.valueOf(o2));
            if (c != 0)
                return c;
            // same text: order by identity so that neither is dropped
            return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        }
    };

    public ToStringSortedSet() {
        super(BY_STRING);
    }

    public ToStringSortedSet(Collection<? extends T> items) {
        this();
        addAll(items);
    }
}
