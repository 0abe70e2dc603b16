package merlin.util;

import java.util.Comparator;

import merlin.data.egress.agents.OccProfile;

/**
 * Compares two <code>OccProfile</code> objects by name.
 * 
 */
public class OccProfileNameComparator implements Comparator<OccProfile> {

    /**
     * Compares two <code>OccProfile</code>s.
     * 
     * @param op1
     *            the first OccProfile
     * @param op2
     *            the second OccProfile
     * @return a negative number if the first OccProfile comes first
     *         lexicographically, a positive number if the second OccProfile
     *         comes first lexicographically, and zero if they are equal.
     * @see String#compareToIgnoreCase
     */
    @Override
    public int compare(OccProfile op1, OccProfile op2) {
        // Null profiles sort before non-null ones, and two nulls compare as equal.
        if ((op1 == null) && (op2 != null)) return -1;
        if ((op1 != null) && (op2 == null)) return 1;
        if ((op1 == null) && (op2 == null)) return 0;

        // Each non-null profile must have a non-null String name; otherwise the cast or the
        // comparison throws.
        String name1 = (String) op1.getProperty(OccProfile.PROP_NAME);
        String name2 = (String) op2.getProperty(OccProfile.PROP_NAME);

        // Case is ignored, so names differing only in case compare as zero.
        return name1.compareToIgnoreCase(name2);
    }
}
