/*
 * Collects members into a fixed-length array through addMember and hands them out once, in the
 * order added. Only the slots filled so far are enumerated, so members added later become visible.
 */
package melvotra.util.Queue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration over a fixed number of members, added in order before enumerating.
 */
public class FixEnumImpl implements Enumeration {

    private final Object[] members;
    private int num_added = 0;
    private int next_indx = 0;

    public FixEnumImpl(int len) {
        members = new Object[len];
    }

    public void addMember(Object member) {
        // The array never grows, so adding more than len members throws
        // ArrayIndexOutOfBoundsException.
        members[num_added++] = member;
    }

    public boolean hasMoreElements() {
        return next_indx < num_added;
    }

    public Object nextElement() {
        if (next_indx >= num_added)
            throw new NoSuchElementException();
        return members[next_indx++];
    }
}
