/*
 * Writes a simulation knowledge base and its parameters out as a sectioned text file that the
 * simulator reads as input. run asks for a file, builds a Param and a KB through InfernoUtil, then
 * hands them to writeInputFile. writeInputFile emits the sections in a fixed order: version,
 * param, floors, node display and nodes, verts, stairs, doors, edges, navmesh, elevators,
 * profiles, occupants. The node and vertex index maps returned by writeNodes and writeVerts are
 * how later sections refer to entries by position, so those two must run first. Occupant goal
 * lists are collapsed into shared profiles after a leading wait goal is split off, and that wait
 * time becomes the occupant's delay.
 */
package merlin.actions;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.Occupant;
import inferno.data2.StairData;
import inferno.data2.Terrain;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorControl;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.IPrimProps;
import merlin.gui.guiUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Operation registered through UI_HOOK; its static write methods can also be called directly on an
 * already open PrintWriter.
 */
public class WriteMesh extends AMerlinOp {
    /**
     * Format version numbers; only CURR_VERSION is written, as the body of the [version] section.
     */
    public static final int VERSION_001 = 1;
    public static final int VERSION_002 = 2;
    public static final int VERSION_003 = 3;
    /** The current version. */
    public static final int CURR_VERSION = VERSION_003;
    
    /**
     * Pairs one instance of this operation with its localized menu text.
     */
    public static final UIHook UI_HOOK = new UIHook(
            new WriteMesh(),  
            Intl.__("Save Si&mulator Input...,-,Write simulator input"));

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        // Prompt for file name
        File file = guiUtil.getSaveFile(app.getActiveFrame(), "LastDir.Open", data.getNewFilename("txt"), "txt", Intl.__("Inferno Mesh Files"));
        // A cancelled dialog yields null, and nothing is written.
        if (file == null) return;

        // Get the root name of the save file
        String rootFn = InfernoUtil.rootFn(file.getName());
        
        // Write file
        Param param = InfernoUtil.mkInfernoParam(app, data, file.getParentFile(), rootFn);
        // The AnnotateFloorNames preference is passed through to the KB builder; the returned
        // KBInfo carries both the KB and its component-to-node map.
        InfernoUtil.KBInfo kbInfo = InfernoUtil.mkInfernoKB(data, param, app.getBooleanPreference("AnnotateFloorNames"));
        // The boolean result is ignored here because writeInputFile already reports failure to the
        // user itself.
        writeInputFile(app, data, file.getAbsolutePath(), kbInfo, param);
    }
    
    /**
     * Double.toString gives the shortest text that reads back to the same double, e.g. 0.1 prints
     * as "0.1" and 1e7 as "1.0E7".
     */
    private static String df(final double val) {
        return Double.toString(val);
    }
    
    /**
     * Float.toString keeps float precision, so 0.1f prints as "0.1" instead of the longer digits a
     * widened double would show.
     */
    private static String ff(final float val) {
        return Float.toString(val);
    }
    
    /**
     * Returns false only when an IOException reaches the catch, after logging it and showing an
     * error dialog; otherwise returns true.
     */
    public static boolean writeInputFile(
            final MerlinApp app, 
            final MerlinData data, 
            final String fn,
            final InfernoUtil.KBInfo kbInfo,
            final Param param) 
    {
        PrintWriter pOut = null;
        try {
            // The String constructor creates or truncates the file and is where
            // FileNotFoundException can arise; PrintWriter's print methods do not throw
            // IOException.
            pOut = new PrintWriter(fn);
            // The read lock is taken after the file opens, so the inner finally pairs every
            // beginRead with an endRead even when a writer throws.
            data.beginRead();
            try {
                // Get the goal profiles
                Map<List<IGoal>, Integer> profileIndices = getProfiles(kbInfo.kb);

                // WRITE FILE
                
                // Version marker
                writeVersion(pOut);

                // Params
                writeParam(pOut, param);

                // Master floor list
                writeFloors(pOut, data);
                
                // Nodes
                Map<ANode, Integer> nodeIndices = writeNodes(pOut, kbInfo);
                
                // Verts
                Map<Vertex, Integer> vertIndices = writeVerts(pOut, kbInfo.kb); 
                
                // Stairs
                writeStairs(pOut, kbInfo.kb, nodeIndices);
                
                // Doors
                writeDoors(pOut, kbInfo.kb, nodeIndices);
                
                // Edges
                writeEdges(pOut, kbInfo.kb, nodeIndices, vertIndices);
                
                // Navmesh
                writeMesh(pOut, kbInfo.kb, nodeIndices, vertIndices);

                // Elevator
                writeElevators(pOut, kbInfo.kb, nodeIndices);
                
                // Profiles
                writeProfiles(pOut, kbInfo.kb, nodeIndices, profileIndices.keySet());
                
                // Occs
                writeOccs(pOut, kbInfo.kb, profileIndices);
            } finally {
                data.endRead();
            }
        } catch (IOException e) {
            e.printStackTrace();
            app.error(Intl.__("File Error"), String.format(Intl.__("Could not write file: %s"), fn));
            return false;
        } finally {
            // Closing also flushes the buffered output to disk.
            if (pOut != null) pOut.close();
        }
        return true;
    }
    
    /**
     * Every section has the same shape: a bracketed header, its lines, then one blank line.
     */
    public static void writeVersion(final PrintWriter pOut) {
        pOut.println("[version]");
        pOut.println(CURR_VERSION);
        pOut.println();
    }
    
    /**
     * Keys are written in this fixed order, one group per padding width, so values line up in a
     * column inside each group.
     */
    public static void writeParam(final PrintWriter pOut, final Param param) {
        pOut.println("[param]");
        writeParam(pOut, param,  8, "show_vis");
        pOut.println();
        writeParam(pOut, param, 12, "dt_init");
        writeParam(pOut, param, 12, "max_time");
        writeParam(pOut, param, 12, "dt_csv_data");
        writeParam(pOut, param, 12, "dt_vis");
        writeParam(pOut, param, 12, "dt_wall_meta");
        writeParam(pOut, param, 12, "dt_snapshot");
        pOut.println();
        writeParam(pOut, param, 17, "reactive_steering");
        writeParam(pOut, param, 17, "inertia");
        writeParam(pOut, param, 17, "handle_collisions");
        writeParam(pOut, param, 17, "use_door_queues");
        writeParam(pOut, param, 17, "vel_from_density");
        writeParam(pOut, param, 17, "density_max");
        writeParam(pOut, param, 17, "wall_slide");
        pOut.println();
        writeParam(pOut, param, 27, "door_flow_from_density_flag");
        writeParam(pOut, param, 27, "door_flow_density_min");
        writeParam(pOut, param, 27, "door_flow_density_max");
        writeParam(pOut, param, 27, "out_occ_time_history");
        writeParam(pOut, param, 27, "out_geom_time_history");
        writeParam(pOut, param, 27, "out_room_usage");
        writeParam(pOut, param, 27, "out_door_usage");
        writeParam(pOut, param, 27, "out_summary");
        writeParam(pOut, param, 27, "out_snapshot_base");
        writeParam(pOut, param, 27, "out_results");
        pOut.println();
        writeParam(pOut, param, 16, "license_server");
        writeParam(pOut, param, 16, "license_dir");
        pOut.println();
    }
    
    private static void writeParam(
            final PrintWriter pOut,
            final Param param,
            final int paramCol0Width,
            final String key) {
        
        // Booleans become 1 or 0, strings are wrapped in double quotes, and anything else uses
        // toString; e.g. show_vis true at width 8 prints "show_vis 1".
        Object o = param.get(key);
        String val;
        if (o instanceof Boolean) {
            val = ((Boolean)o) ? "1" : "0";
        } else if (o instanceof String) {
            val = '\"' + o.toString() + '\"';
        } else {
            val = o.toString();
        }
        // The format string is built at run time, e.g. width 27 gives "%-27s %s%n", which
        // left-pads the key to 27 characters.
        pOut.printf("%-" + paramCol0Width + "s %s%n", key, val);
    }

    /** Canonical plane in the Z direction. */
    private static final Plane3d s_z = new Plane3d(0, 0, 1, 0);
    
    /**
     * Compares against the plane with normal (0, 0, 1) and w 0, using a tolerance of 1e-9.
     */
    private static boolean isZParallel(final Plane3d pln) {
        return Util3D.areParallel(pln, s_z, 1e-9);
    }
    
    /**
     * For a plane parallel to z = 0, solves pln.z * z + pln.w = 0 for z, e.g. z 1 and w -3 give 3;
     * any other plane gives null.
     */
    private static Double getZLoc(final Plane3d pln) {
        return isZParallel(pln) ? -pln.w / pln.z : null;
    }
    
    /**
     * Floor indices are positions in data.floors.getMembers(Floor.class), each written with its
     * quoted name and working elevation, e.g. 0: "Level 1" 0.0.
     */
    public static void writeFloors(
            final PrintWriter pOut, 
            final MerlinData data) {
        pOut.println("[floors]");
        int idx = 0;
        for (final Floor flr : data.floors.getMembers(Floor.class)) {
            // Converts the working elevation to the length unit InfernoUtil uses for all geometry.
            final double z = flr.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT);
            pOut.printf("%d: \"%s\" %s%n", idx, flr.getName(), df(z));
            ++idx;
        }
        pOut.println();
    }
    
    /**
     * List out all the nodes, and get a map from node -&gt; index.
     * @param pOut
     * @param kbInfo The KB and the map between its nodes and the MerlinData components
     * @return  Mapping from node to input file index.
     */
    public static Map<ANode, Integer> writeNodes(
            final PrintWriter pOut, 
            final InfernoUtil.KBInfo kbInfo) {
        
        // Invert node map
        Map<ANode, IEgressComp> invNodeMap = new IdentityHashMap<ANode, IEgressComp>();
        // Inverts the component-to-node map using identity keys, so each KB node can find the
        // egress component it came from; if two components share a node, the last one seen wins.
        for (final Map.Entry<? extends IEgressComp, ANode> e : kbInfo.nodeMap.entrySet()) {
            invNodeMap.put(e.getValue(), e.getKey());
        }

        // Map node to index
        final Map<ANode, Integer> nodeMap = new IdentityHashMap<ANode, Integer>();
        // Map Color to display index
        final Map<IPrimProps, Integer> displayMap = new HashMap<IPrimProps, Integer>();
        // Map node to display index
        final int[] nodeDisplays = new int[kbInfo.kb.getNodes().size()];
        
        // Precalculate node display.  DisplayMap contains number, a color, and 
        // the reverse mapping.
        pOut.println("[nodedisp]");
        float[] rgba = new float[4];
        // A node's index is its position in kb.getNodes(); both loops walk the same list, so the
        // indices in [nodedisp] lookups and [nodes] lines agree.
        for (int i=0; i < kbInfo.kb.getNodes().size(); ++i) {
            final ANode node = kbInfo.kb.getNodes().get(i);
            nodeMap.put(node, i);
            // getNodeDisplay prints a [nodedisp] line the first time it meets a new color, which
            // is why the header comes before this loop and colors appear in order of first use.
            nodeDisplays[i] = getNodeDisplay(node, invNodeMap, displayMap, pOut);
        }
        pOut.println();
        
        // Write nodes
        pOut.println("[nodes]");
        for (int i=0; i < kbInfo.kb.getNodes().size(); ++i) {
            final ANode node = kbInfo.kb.getNodes().get(i);
            // Each line holds the index, quoted name, display index (-1 when the node has no
            // color) and animation id, e.g. 5: "Stair 2" 1, 7.
            pOut.printf("%d: \"%s\" %d, %d%n", i, node.name, nodeDisplays[i], node.getAnimationId());
        }
        pOut.println();
        
        return nodeMap;
    }
    
    /**
     * Returns the display index for a node's color, or -1 when there is no component or no color.
     * The index equals the map size at first insertion, so the first new color gets 0 and the next
     * gets 1, and a later node with the first color gets 0 again with no line printed.
     */
    private static int getNodeDisplay(
            final ANode node,
            final Map<ANode, IEgressComp> invNodeMap, 
            final Map<IPrimProps, Integer> displayMap, 
            final PrintWriter pOut) {
        
        // Get the accompanying egress component
        IEgressComp comp = invNodeMap.get(node);
        // Asserts only fire when run with -ea; otherwise the null check below returns -1 and
        // writing carries on.
        assert(comp != null);
        if (comp == null || comp.getColor() == null) return -1;
        
        // Get display index
        IPrimProps.Face face = new IPrimProps.Face(comp.getColor(), false);
        // Colors are keyed by an IPrimProps.Face built from the color, so nodes whose faces
        // compare equal share one display line.
        Integer displayIdx = displayMap.get(face);
        if (displayIdx == null) {
            // Add color to displayMap
            displayIdx = displayMap.size();
            displayMap.put(face, displayIdx);
            
            // Write to file
            pOut.print(displayIdx);
            pOut.print(": ");
            
            float[] rgba = new float[4];
            // Components are written in the order getComponents fills them, each followed by a
            // space, e.g. "0: 1.0 0.0 0.0 1.0 ".
            comp.getColor().getComponents(rgba);
            for (final float c : rgba) {
                pOut.print(c);
                pOut.print(" ");
            }
            pOut.println();
        }
        
        // Return index
        return displayIdx;
    }

    /**
     * Vertex indices are positions in the navmesh's vertex iteration order; the identity map lets
     * edges and triangles look up their vertices by object.
     */
    public static Map<Vertex, Integer> writeVerts(
            final PrintWriter pOut, 
            final KB kb) {
        
        pOut.println("[verts]");
        
        Map<Vertex, Integer> vertMap = new IdentityHashMap<Vertex, Integer>();
        
        // Write verts
        int i = 0;
        for (final Vertex v : kb.getNavMesh().getVerts()) {
            pOut.printf("%d: %s %s %s%n", i++, df(v.p.x), df(v.p.y), df(v.p.z));
            // i was already post-incremented in the printf, so i-1 is the index just printed.
            vertMap.put(v, i-1);
        }
        pOut.println();
        
        return vertMap;
    }
    
    /**
     * Stairs are numbered by their own counter, each line giving the stair node's index, its rise
     * and its tread.
     */
    public static void writeStairs(
            final PrintWriter pOut,
            final KB kb, 
            final Map<ANode, Integer> nodeIndices) {
        
        pOut.println("[stairs]");
        // Stairs
        int i = 0;
        for (final ANode node : kb.getStairNodes()) {
            // Every stair node must have been indexed by writeNodes; a missing one would make the
            // unboxing throw.
            final int nodeIdx = nodeIndices.get(node);
            final StairData sInfo = node.stairData;
            pOut.printf("%d: %d %s %s%n", i, nodeIdx, df(sInfo.rise), df(sInfo.tread));
            ++i;
        }
        pOut.println();
    }
    
    /**
     * Each door line gives its own counter, the door node index, the effective width and the node
     * indices on either side, with "-" for a missing side, e.g. 0: 12 0.9 4 -.
     */
    public static void writeDoors(
            final PrintWriter pOut,
            final KB kb, 
            final Map<ANode, Integer> nodeIndices) {
        
        // Doors
        pOut.println("[doors]");
        int i = 0;
        for (final ANode node : kb.getDoorNodes()) {
            final DoorQueue dq = node.doorQueue;
            final int nodeIdx = nodeIndices.get(node);
            // Uses the queue's effective width rather than any raw geometric width.
            final double width = dq.getEffWidth();
            
            String r1Str = "-";
            String r2Str = "-";
            if (dq.getR1() != null) {
                r1Str = nodeIndices.get(dq.getR1()).toString();
            }
            if (dq.getR2() != null) {
                r2Str = nodeIndices.get(dq.getR2()).toString();
            }
            
            pOut.printf("%d: %d %s %s %s%n", i, nodeIdx, df(width), r1Str, r2Str);
            ++i;
        }
        pOut.println();
    }
    
    /**
     * Each triangle line gives the owning node index, the terrain word and the three vertex
     * indices from writeVerts.
     */
    public static void writeMesh(
            final PrintWriter pOut,
            final KB kb,
            final Map<ANode, Integer> nodeIndices,
            final Map<Vertex, Integer> vertIndices) {

        pOut.println("[navmesh]");
        // Navmesh
        int i = 0;
        for (final Tri tri : kb.getNavMesh().getTris()) {
            final int nodeIdx = nodeIndices.get(tri.node);
            // getTypeStr maps the terrain to "open" or "stair".
            final String typeStr = getTypeStr(tri.terrain);
            pOut.printf("%d: %d %s %d %d %d%n", 
                    i, 
                    nodeIdx, 
                    typeStr, 
                    vertIndices.get(tri.v[0]), 
                    vertIndices.get(tri.v[1]),
                    vertIndices.get(tri.v[2]));
            ++i;
        }
        pOut.println();
    }

    /**
     * Writes up to four sections. Nothing at all is written when there are no elevators, and the
     * links and priority sections are left out when they would be empty.
     */
    public static void writeElevators(
            final PrintWriter pOut,
            final KB kb,
            final Map<ANode, Integer> nodeIndices) {
        
        final ElevatorControl elevCtrl = kb.getElevatorControl();
        final List<Elevator> elevs = elevCtrl.getElevators();
        
        // No elevators -- skip
        if (elevs.isEmpty()) return;
        
        pOut.println("[elevator-discharge]");
        // Elevators
        for (int ri=0; ri < elevs.size(); ++ri) {
            final Elevator elev = elevs.get(ri);
            // Elevator indices are positions in the controller's list, and later sections refer to
            // elevators by these same positions.
            final int nodeIdx = nodeIndices.get(elev.getDischargeNode());
            final double openTime = elev.getOpenTime();
            final double closeDelay = elev.getCloseDelay();
            final double sizeFactor = elev.getSizeFactor();
            final double maxDensity = elev.getMaxDensity();
            
            pOut.printf("%d: %d, %s, %s, %s, %s%n", 
                    ri, nodeIdx, df(openTime), df(closeDelay), 
                    df(sizeFactor), df(maxDensity));
        }
        pOut.println();
        
        pOut.println("[elevator-level-data]");
        for (int ri=0; ri < elevs.size(); ++ri) {
            final Elevator elev = elevs.get(ri);
            final List<ElevatorLevel> elevLevels = elev.getLevels();
            
            // Order pickup nodes by elevation
            Collections.sort(elevLevels, new Comparator<ElevatorLevel>() {
                @Override
                public int compare(ElevatorLevel o1, ElevatorLevel o2) {
                    final AABox bb1 = o1.pickupNode.getGeometryBounds();
                    final AABox bb2 = o2.pickupNode.getGeometryBounds();
                    final int check = Double.compare(bb1.getMinZ(), bb2.getMinZ());
                    // Even if equal, return non-zero 
                    return check == 0 ? -1 : check;
                }
            });

            
            // Blank line between elevators' level groups, but not before the first one.
            if (ri != 0) pOut.println();
            for (final ElevatorLevel elevLevel : elevLevels) {
                // Skip the discharge level
                if (elevLevel.pickupNode == elev.getDischargeNode()) continue;
                
                final Integer pickupIdx = nodeIndices.get(elevLevel.pickupNode);
                // Fields: elevator index, pickup node index, level id, open and close times,
                // pickup and discharge times, and first-available time.
                pOut.printf("%d, %d, %d, %s, %s, %s, %s, %s%n", 
                        ri, 
                        pickupIdx, 
                        elevLevel.levelId,
                        df(elevLevel.openTime), 
                        df(elevLevel.closeTime), 
                        df(elevLevel.getPickupTime()),
                        df(elevLevel.getDischargeTime()),
                        df(elevLevel.tFirstAvailable));
            }
        }
        pOut.println();
        
        final Collection<Set<Elevator>> linkedElevs = elevCtrl.getLinkedElevators();
        if (!linkedElevs.isEmpty()) {
            pOut.println("[elevator-links]");
            for (final Set<Elevator> elevGroup : linkedElevs) {
                final Iterator<Elevator> itElev = elevGroup.iterator();
                while (itElev.hasNext()) {
                    // indexOf finds the elevator's position in elevs by equals, giving a group
                    // line such as "0, 2".
                    final int elevIdx = elevs.indexOf(itElev.next());
                    assert(elevIdx >= 0);
                    pOut.print(elevIdx);
                    if (itElev.hasNext()) pOut.print(", ");
                }
                pOut.println();
            }
            pOut.println();
        }
        
        // The header is printed lazily so it appears once, and only if at least one elevator has a
        // priority order.
        boolean wrote = false;
        for (int elevIdx=0; elevIdx < elevs.size(); ++elevIdx) {
            final Elevator elev = elevs.get(elevIdx);
            final List<Integer> priorityLevels = elev.getTopPriorityFloors();
            
            // Skip this elevator if no priority order set
            if (priorityLevels.isEmpty()) continue;
            
            if (!wrote) {
                pOut.println("[elevator-priority]");
                wrote = true;
            }
            
            // Note the two spaces after the elevator index, e.g. "1,  3, 0".
            pOut.printf("%d,  ", elevIdx);
            for (int flrIdx=0; flrIdx < priorityLevels.size(); ++flrIdx) {
                if (flrIdx != 0) {
                    pOut.print(", ");
                }
                pOut.print(priorityLevels.get(flrIdx));
            }
            pOut.println();
        }
        
        if (wrote) pOut.println();
    }

    /**
     * Collapses the navmesh's winged edges into undirected vertex pairs, keeps one EdgeData per
     * pair by priority, then writes only door, exit door and boundary pairs. The LinkedHashMap
     * keeps each pair at the position where it first appeared, even after its data is replaced.
     */
    public static void writeEdges(
            final PrintWriter pOut,
            final KB kb,
            final Map<ANode, Integer> nodeIndices,
            final Map<Vertex, Integer> vertIndices) {
        
        pOut.println("[edges]");
        // Edges
        int i = 0;
        
        // We use a map here in order to remove duplicate edges
        Map<UEdge, EdgeData> edgeMap = new LinkedHashMap<UEdge, EdgeData>();
        for (final WingedEdge e : kb.getNavMesh().getEdges()) {
            final EdgeData data = e.data;
            
            // Get the vertex indices
            final int vi1 = vertIndices.get(e.base.n1);
            final int vi2 = vertIndices.get(e.base.n2);
            
            // This will make undirected edges map to the same value
            final UEdge ue = new UEdge(vi1, vi2);
            
            boolean overwrite = false;
            final EdgeData existingData = edgeMap.get(ue);
            // type & 1 matches the odd types 1 and 3. Example for one pair: first type 0 is
            // stored, a later type 4 replaces it, a type 1 then replaces that, and a further type
            // 4 leaves the door in place.
            if (existingData == null 
                    || (data.type & 1) != 0
                    || (data.type == 4 && existingData.type == 0)) 
            {
                // We overwrite if:
                // 1. There is no existing edge
                // 2. The edge is a door or exit door
                // 3. The edge is a boundary AND the existing edge is of type 0
                overwrite = true;
            }
            
            if (overwrite) {
                edgeMap.put(ue, data);
            }
            
        }
        
        // i counts only written lines, so skipped edge types leave no gaps in the numbering.
        for (final Map.Entry<UEdge, EdgeData> e : edgeMap.entrySet()) {
            final EdgeData data = e.getValue();
            
            switch (data.type) {
            case 3:
            {
                // Exit door
                int nodeIdx = nodeIndices.get(data.node);
                // The keyword is padded so node and vertex columns line up across exit_door, door
                // and boundary lines; boundaries carry no node index.
                pOut.printf("%d: exit_door %d %d %d%n", 
                        i, 
                        nodeIdx, 
                        e.getKey().i1, 
                        e.getKey().i2);
                ++i;
                break;
            }
            case 1:
            {
                // Door
                int nodeIdx = nodeIndices.get(data.node);
                pOut.printf("%d: door      %d %d %d%n", 
                        i, 
                        nodeIdx, 
                        e.getKey().i1, 
                        e.getKey().i2);
                ++i;
                break;
            }
            case 4:
            {
                // Boundary
                pOut.printf("%d: boundary  %d %d%n", 
                        i, e.getKey().i1, e.getKey().i2);
                ++i;
                break;
            }
            default:
            {
                // Other edge types are not written
                break;
            }
            }
        }
        
        pOut.println();
    }
    
    /**
     * Formats node indices as "(3, 7)" by replacing the trailing ", " with ")"; a null collection
     * prints "any".
     */
    private static String strNodeList(
            final Collection<ANode> nodes,
            final Map<ANode, Integer> nodeIndices) {
        StringBuilder sb = new StringBuilder();
        if (nodes != null) {
            sb.append("(");
            for (final ANode node : nodes) {
                final int nodeIdx = nodeIndices.get(node);
                sb.append(String.format("%d, ", nodeIdx));
            }
            sb.replace(sb.length()-2, sb.length(), ")");
        } else {
            sb.append("any");
        }
        return sb.toString();
    }
    
    /**
     * 
     * @param kb
     * @return A map from goal to index 
     */
    private static Map<List<IGoal>, Integer> getProfiles(final KB kb)
    {
        // Collect unique profiles (split off leading wait goals)
        final Map<List<IGoal>, Integer> profiles = new LinkedHashMap<List<IGoal>, Integer>();
        for (final Occupant o : kb.getOccs()) {
            // Strip off leading wait goal, and record
            final Pair<List<IGoal>, Double> lg = split(o.goal);
            
            Integer idx = profiles.get(lg.v1);
            if (idx == null) {
                idx = profiles.size();
                profiles.put(lg.v1, idx);
            }
        }
        return profiles;
    }
    
    /**
     * Only the first goal is checked, so a second wait later in the list stays part of the
     * profile; an empty list or one without a leading wait comes back whole with a delay of 0.0.
     */
    private static Pair<List<IGoal>, Double> split(List<IGoal> goal) {
        if (!goal.isEmpty()) {
            final IGoal fg = goal.get(0);
            if (fg instanceof WaitGoal) {
                // subList returns a view backed by the occupant's own goal list.
                List<IGoal> newGoal = goal.subList(1, goal.size());
                return new Pair<List<IGoal>, Double>(newGoal, ((WaitGoal)fg).time);
            }
        }
        return new Pair<List<IGoal>, Double>(goal, 0.0);
    }
    
    public static void writeProfiles(
            final PrintWriter pOut,
            final KB kb,
            final Map<ANode, Integer> nodeIndices,
            final Collection<List<IGoal>> profiles) {
        
        // Profiles
        pOut.println("[profiles]");
        int profileIdx = 0;
        // Profiles are written in the key order of the LinkedHashMap, which matches the indices
        // getProfiles assigned.
        for (final List<IGoal> profile : profiles) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%d: ", profileIdx));
            
            for (final IGoal G : profile) {
                if (G instanceof ExitGoal) {
                    // Goto Exit
                    sb.append(String.format(
                            "goto exit %s; ", 
                            strNodeList(((ExitGoal) G).nodes, nodeIndices)));
                } else if (G instanceof PointGoal) {
                    // Get location
                    final Point3d pt = ((PointGoal)G).point.p;
                    sb.append(String.format(
                            "goto point (%s, %s, %s) %s; ",
                            df(pt.x),
                            df(pt.y),
                            df(pt.z),
                            df(((PointGoal)G).radius)));
                } else if (G instanceof WaitGoal) {
                    // wait
                    final WaitGoal wG = (WaitGoal)G;
                    sb.append(String.format(
                            "wait %s; ",
                            df(wG.time)));
                } else if (G instanceof RoomGoal) {
                    // goto room
                    final Collection<ANode> nodes = ((RoomGoal)G).getRooms();
                    sb.append(String.format(
                            "goto room %s; ",
                            strNodeList(nodes, nodeIndices).replaceAll("[()]", "")));
                } else if (G instanceof WaitUntilInsideGoal) {
                    // wait_until_inside
                    final Collection<ANode> nodes = ((WaitUntilInsideGoal) G).getGoals();
                    sb.append(String.format(
                            "wait_until_inside %s; ",
                            strNodeList(nodes, nodeIndices).replaceAll("[()]", "")));
                }
                else {
                    // Invalid goal type.  Should never happen.
                    System.err.println("Simulator Input File Invalid, Unknown goal type: " 
                            + G.getClass().getName());
                }
            }
            // Drops the trailing "; ", e.g. "0: goto room 3; wait 5.0; " becomes "0: goto room 3;
            // wait 5.0".
            pOut.println(sb.substring(0, sb.length()-2));
            
            ++profileIdx;
        }
        pOut.println();
    }

    /**
     * Each occupant line gives its quoted name and model id, profile index, position, then
     * key=value fields, with the stripped leading wait written as delay.
     */
    public static void writeOccs(
            final PrintWriter pOut,
            final KB kb, 
            final Map<List<IGoal>, Integer> profileIndices) {
        
        // Occupant info
        pOut.println("[occupants]");
        int occIdx = 0;
        for (final Occupant occ : kb.getOccs()) {
            // Strip off leading wait goal
            final Pair<List<IGoal>, Double> lg = split(occ.goal);
            
            // Unboxing relies on that matching key; occupants added after getProfiles ran would
            // not have one.
            final int idx = profileIndices.get(lg.v1);
            
            // Write
            final Point3d loc = occ.loc;
            // Color channels go through theUtil.toCCf before printing; maxVel and reacTime are
            // floats and use ff.
            pOut.printf(
                    "%d: \"%s\" \"%s\" %d %s %s %s, "
                    + "radius=%s,"
                    + "delay=%s,"
                    + "maxVel=%s,"
                    + "cr=%s,cg=%s,cb=%s,"
                    + "reacTime=%s,"
                    + "rseed=%d%n",
                    occIdx, occ.name, occ.modelid, idx, 
                    df(loc.x), df(loc.y), df(loc.z),
                    df(occ.radius),
                    df(lg.v2),
                    ff(occ.maxVel),
                    ff(theUtil.toCCf(occ.visColor.x)),ff(theUtil.toCCf(occ.visColor.y)),ff(theUtil.toCCf(occ.visColor.z)),
                    ff(occ.reacTime),
                    occ.rseed);
            ++occIdx;
        }
        pOut.println();
    }

    /**
     * Open is checked before stair; a terrain matching neither trips the assert when enabled and
     * otherwise returns null.
     */
    private static String getTypeStr(Terrain t) {
        if (t.isOpen()) {
            return "open";
        } else if (t.isStair()) {
            return "stair";
        } else {
            assert(false);
            return null;
        }
    }
    
    /**
     * Undirected edge key: the constructor stores the smaller vertex index first, so (5, 2) and
     * (2, 5) become the same key.
     */
    private static class UEdge {
        public final int i1;
        public final int i2;
        
        public UEdge(int i1, int i2) {
            this.i1 = Math.min(i1,i2);
            this.i2 = Math.max(i1,i2);
        }
        
        @Override
        public int hashCode() {
            // The sum is symmetric, so pairs like (1, 4) and (2, 3) collide and are told apart by
            // equals.
            return i1+i2;
        }
        
        @Override
        public boolean equals(Object obj) {
            UEdge other = (UEdge)obj;
            return other.i1 == i1 && other.i2 == i2;
        }
    }
}
