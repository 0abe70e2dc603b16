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
            // Doors with equal names compare as equal and keep their list order in the
            // stable sort.
            return door.getName().compareToIgnoreCase(door2.getName());
        }
    }
}
