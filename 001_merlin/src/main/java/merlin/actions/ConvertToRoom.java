/*
 * Converts an occupiable into an EgressRoom, together with those of its connectors that lead out
 * of a given set. An existing room is returned as it is, or cloned when force is set, with no
 * doors. Other occupiables get a cloned model in which every outer boundary edge is placed in edge
 * group 1, the group CloseGapsAction's default classifier treats as boundary. ConvertedRoom
 * bundles the source, the room and the selected doors.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.util.IdentityHashSet;

public class ConvertToRoom {

    public static class ConvertedRoom {
        public final IEgressOccupiable source;
        public final EgressRoom          room;
        public final List<IEgressConnector>           doors;

        public ConvertedRoom(IEgressOccupiable source, EgressRoom convert, List<IEgressConnector> doors) {
            this.source = source;
            room = convert;
            this.doors = doors;
        }
    }

    // -------------------------------------------------------------------------------------
    /**
     * Create an EgressRoom from the given occupiable, together with the doors that lead
     * outside the given set.
     * @param force clone the source if it is already a room.
     */

    @SneakyThrows
    public static ConvertedRoom convertToRoom(IEgressOccupiable render,
                                              boolean force,
                                              Set<? extends IEgressOccupiable> allRenders)

    {


        // An existing room always gets an empty door list, whatever connectors it has.
        if (render instanceof EgressRoom) {
            EgressRoom room = force ? (EgressRoom) render.clone() : (EgressRoom) render;
            ConvertedRoom convert = new ConvertedRoom(render, room, Collections.EMPTY_LIST);
            return convert;
        }

        Model model = getModel(render);
        // No room is built from a model without faces; the caller gets null.
        if (model == null || model.getFaces().isEmpty()) return null;

        // Name, colour and visibility are copied from the source.
        EgressRoom room = new EgressRoom(render.getName(), model);
        room.setColor(render.getColor());
        room.setVisible(render.isVisible());
        List<IEgressConnector> doors = new ArrayList<IEgressConnector>();

        // Connectors are gathered into an identity set, so one reported twice is checked once.
        Set<IEgressConnector> connectors = new IdentityHashSet(2);
        render.getConnectors(connectors);
        for (IEgressConnector connector : connectors) {
            if (includeDoor(connector, allRenders)) doors.add(connector);
        }
        ConvertedRoom convert = new ConvertedRoom(render, room, doors);
        return convert;
    }


    private static Model getModel(IEgressOccupiable render) {
        Model model = (Model) render.getModel().clone();
        // All changed edges share this single array.
        int[] newGroup = new int[] { 1 };
        // Outer boundary edges that are not yet in group 1 are moved into it.
        for (Face face : (Collection<Face>) (Collection) model.getFaces()) {
            for (FaceLoop loop : (Collection<FaceLoop>) (Collection) face.edgeLoops) {
                for (EdgeUse use : (List<EdgeUse>) (List) loop.edges) {
                    // Skips edges already in group 1, edges not used by exactly one face, and
                    // edges the face lists as internal; the remaining outer edges have their
                    // groups replaced by {1}, dropping any other group membership.
                    if (use.edge.partOfGroup(1)) continue;
                    if (use.edge.faces.size() != 1) continue;
                    if (face.getInternalEdges().contains(use.edge)) continue;
                    use.edge.groups = newGroup;
                }
            }
        }
        return model;
    }


    static private boolean includeDoor(IEgressConnector connector, Set<? extends IEgressOccupiable> renders) {
        // Exits are always kept; other connectors are kept only if some connected component lies
        // outside the set. Example: a door between A and B, both in the set, is dropped, and a
        // connector with no connected components is dropped as well.
        if (connector.isExit()) return true;
        IEgressOccupiable[] connectedComps = connector.getConnectedComps();
        for (IEgressOccupiable conn : connectedComps) {
            if (renders.contains(conn)) continue;
            return true;
        }
        return false;
    }
}
