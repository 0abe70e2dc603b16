package merlin.actions.geomops;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.Intl;
import merlin.actions.ConvertToRoom;
import merlin.actions.UIHook;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Joins selected rooms into one
 */
public class MergeGeom extends ANewGeomBoolOp {

    public static final UIHook UI_HOOK = new UIHook(new MergeGeom(), Intl.__("&Merge,M,Merge Selected Rooms,"
            + "Merge the selected, touching rooms into one."));

    @Override
    protected String getOpName() {
        return Intl.__("Merge");
    }

    @Override
    protected boolean performOp(Set<? extends IEgressOccupiable> occps, Collection<IEgressComp> added,
            Collection<IEgressOccupiable> removed) {

        // Get all "Converted rooms"
        Set<ConvertToRoom.ConvertedRoom> croms = new LinkedIdentityHashSet<ConvertToRoom.ConvertedRoom>();
        for (IEgressOccupiable occp : occps) {
            // convert it to a room
            ConvertToRoom.ConvertedRoom crom = ConvertToRoom.convertToRoom(occp, true, occps);

            // if it's convertible, add it
            if (crom != null)
                croms.add(crom);
        }

        // Nothing to add??
        if (croms.size() <= 1)
            return false;

        // Rooms have been created... now we must collect all the rooms
        boolean success = false;
        while (!croms.isEmpty()) {
            // pick the first converted room
            ConvertToRoom.ConvertedRoom firstCrom = croms.iterator().next();
            // Each seed is taken off the pool, so every room joins at most one merge group.
            croms.remove(firstCrom);

            // All rooms that touch this room.
            Set<ConvertToRoom.ConvertedRoom> mergeWith = new LinkedIdentityHashSet<ConvertToRoom.ConvertedRoom>();
            mergeWith.add(firstCrom);

            // Keep iterating until we cannot add any more
            boolean touched = true;
            // Repeats the sweep because a room that failed earlier may touch once another room is
            // absorbed into the seed.
            while (touched) {
                touched = false;

                // Go through all the other converted rooms and collect the ones that touch our target room
                for (Iterator<ConvertToRoom.ConvertedRoom> it = croms.iterator(); it.hasNext();) {
                    ConvertToRoom.ConvertedRoom crom = it.next();

                    // overlap another?
                    if (firstCrom.room.add(crom.room)) {
                        // sweet!
                        touched = true;
                        it.remove();
                        mergeWith.add(crom);
                    }
                }
            }

            // More than one merged! done
            if (mergeWith.size() > 1) {
                // got at least 1
                success = true;

                // apply the properties of the largest room to the first
                applyProps(firstCrom.room, mergeWith);

                // add the new room
                added.add(firstCrom.room);

                // Remove each room, also add their doors
                for (ConvertToRoom.ConvertedRoom crom : mergeWith) {
                    removed.add(crom.source);
                    // Doors of every merged room are re-added with the new room.
                    added.addAll(crom.doors);
                }
            }
        }

        return success;
    }

    /**
     * Applies the properties of the base geom (the largest room) to the destination
     * 
     * @param dest
     * @param src
     */
    private static void applyProps(IEgressOccupiable dest, Collection<ConvertToRoom.ConvertedRoom> src) {
        IEgressOccupiable sourceGeom = getBaseGeom(src);
        dest.setName(sourceGeom.getName());
        dest.setColor(sourceGeom.getColor());
        dest.setVisible(sourceGeom.isVisible());
    }

    /**
     * Picks the "Base geom" to use to name the rooms and such. Based on area.
     */
    private static IEgressOccupiable getBaseGeom(Collection<ConvertToRoom.ConvertedRoom> crooms) {
        // the geom to use
        IEgressOccupiable geom = null;
        // Starts below any real area so the first EgressRoom always wins.
        double area = -Double.MAX_VALUE;

        // Get the biggest
        for (ConvertToRoom.ConvertedRoom crom : crooms) {
            // only "named"
            if (!(crom.source instanceof EgressRoom)) {
                continue;
            }

            // largest area
            double myA = ((EgressRoom) crom.source).getArea().getValue(Geometry.AREA_UNIT);
            if (myA > area) {
                area = myA;
                geom = crom.source;
            }
        }

        // return the geom
        if (geom != null)
            return geom;
        // otherwise return the first
        return crooms.iterator().next().source;
    }
}
