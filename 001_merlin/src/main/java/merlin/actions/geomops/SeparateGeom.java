package merlin.actions.geomops;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Separates disjoint rooms (rooms made up of multiple shapes)
 */
public class SeparateGeom extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(), Intl.__("Sepa&rate,P,"
            + "Separate the Selected Rooms...,"
            + "Separate disjoint rooms from one another."));

    public SeparateGeom() {
        // Enable only when there are rooms selected
        SelectionObserver.add(this, EgressRoom.class);
        // Sets the initial enabled state before any selection event arrives.
        update(null);
    }

    @Override
    public void update(Events events) {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressRoom.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        // Get the rooms to separate
        final Set<EgressRoom> selectedRooms = data.selection.getDeepSelected(EgressRoom.class);

        // Nothing to do?
        if (selectedRooms.isEmpty())
            return;

        app.beginWaitCursor();
        try {
            data.beginWrite();
            try {
                separate(data, selectedRooms);
            }
            finally {
                data.endWrite();
            }
        }
        finally {
            app.endWaitCursor();
        }
    }

    /**
     * Separates the given rooms (updating undo & hierarchy)
     * 
     * @return map of old rooms to new rooms (after separating, of course). Note that rooms in "rooms" existing as keys in
     *         the map does not necessarily mean they were separated. If the size of the collection is 1, then there were
     *         no rooms to separate off of.
     */
    public static Map<EgressRoom, List<EgressRoom>> separate(MerlinData data, Collection<EgressRoom> rooms) {
        // Undo is opened and closed inside this method; callers must already hold the write lock.
        Undo.begin(Intl.__("Separate"));

        Map<EgressRoom, List<EgressRoom>> roomsToSeparated = new LinkedIdentityHashMap<EgressRoom, List<EgressRoom>>();

        boolean dataChanged = false;
        for (EgressRoom room : rooms) {
            List<EgressRoom> separated = room.separate();
            // Every room is mapped, including unseparated ones, whose list has one entry.
            roomsToSeparated.put(room, separated);

            // If this room contains multiple shapes.
            if (separated.size() > 1) {
                RoomUtil.assignSeparatedProps(separated);

                // Get the room's parent comp
                Composite parent = (Composite) data.hierarchy.getParent(room);

                // Add the old room to the undo effect
                Undo.insertUndoEntry_add(data, room);
                parent.remove(room);

                // Add the many entries for undo
                Undo.insertUndoEntry_delete(data, parent, separated);
                parent.addAll(separated);

                // things were added
                dataChanged = true;
            }
        }

        // With nothing changed, the flag lets undo drop the empty entry.
        Undo.end(data, dataChanged);

        return roomsToSeparated;
    }
}
