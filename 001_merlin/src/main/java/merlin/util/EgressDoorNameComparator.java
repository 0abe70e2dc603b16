package merlin.util;

import java.util.Comparator;

import merlin.data.egress.geom.EgressDoor;

/**
 * Orders null before any door and sorts doors by name ignoring case.
 */
public class EgressDoorNameComparator implements Comparator<EgressDoor> {
    @Override
    public int compare(EgressDoor door, EgressDoor door2) {
        if (door == null && door2 != null) {
            return -1;
        } else if (door != null && door2 == null) {
            return 1;
        } else if (door == null && door2 == null) {
            return 0;
        } else {
            int nameComp = door.getName().compareToIgnoreCase(door2.getName());
            // Equal names never report 0, so a sorted set keeps doors with the same name as
            // distinct entries; the order is then not symmetric.
            return (nameComp == 0) ? -1 : nameComp; // everything must be
            // unique
        }
    }
}
