package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IGeomSource;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.search.CollResult;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/* ********************************************************************
 * Extract floor
 */

/**
 * Extracts a floor from geometry by performing a flood-fill starting at the
 * picked point. The seed face is the face that contains the picked point.
 * Neighboring faces (through adjacent edges) are added to the floor if their
 * slope is below the maximum slope.
 *
 * <p>Obstructions lying between a floor face and the plane at head height
 * above it are projected onto the face and subtracted from it.
 */
public class ExtractFloor3D extends AMerlinOp {

    private ImportedGeom    d_pickGeom;
    private Point3d         d_pickLoc;

    // max slope
    private double          d_maxSlopeRad = Math.toRadians(85);

    // inclusive (if true then max slope is >= instead of >)
    private boolean         d_slopeInclusive = false;

    // if true then internal geometry and faces in other layers will be selected
    private boolean         d_searchHidden = true;

    // head height to ensure adequate clearance above floor
    private double          d_headHeight = 1.8;

    // size of gaps to close
    private double              d_closeGapSize = 0.0;

    public final static int RESULT_CANCELLED = 0;
    public final static int RESULT_SUCCEEDED = 1;
    public final static int RESULT_INVALIDSLOPE = 2;
    public final static int RESULT_NOT_ENOUGH_HEAD_ROOM = 3;
    public final static int RESULT_FAILED = 4;

    public ExtractFloor3D(  ImportedGeom geom,
                            Point3d pickLoc,
                            double maxSlopeRad,
                            double headHeight,
                            boolean searchHidden,
                            double closeGapSize) {
        d_pickGeom = geom;
        d_pickLoc = pickLoc;
        d_maxSlopeRad = maxSlopeRad;
        d_headHeight = headHeight;
        d_searchHidden = searchHidden;
        d_closeGapSize = closeGapSize;
    }

    public void run(MerlinApp app, MerlinData data) {
        if (d_pickGeom == null || d_pickLoc == null) return;

        theTimer timer = new theTimer();

        try {
            int result = extractFloor(app, data, d_pickGeom, d_pickLoc);
            if (result != RESULT_SUCCEEDED) {
                String msg = null;
                String title = Intl.__("Error Extracting Floor");
                switch (result) {
                case RESULT_INVALIDSLOPE:
                    msg = Intl.__("The slope of the chosen face exceeds the maximum allowable slope.");
                    break;
                case RESULT_NOT_ENOUGH_HEAD_ROOM:
                    msg = Intl.__("There is insufficient head room at the chosen location.");
                    break;
                default:
                    msg = Intl.__("A room cannot be extracted from the chosen location.");
                    break;
                }
                JOptionPane.showMessageDialog(  app.getActiveFrame(),
                                                msg,
                                                title,
                                                JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (CancelledException ex) {
        }

        System.out.println("Elapsed: " + timer.curr());
        System.out.println("Test time: " + time);
    }

    public String getMessage() {
        return Intl.__("Extracting Room");
    }

    public String getNote() {
        return "";
    }

    public int extractFloor(    MerlinApp app,
                                MerlinData data,
                                ImportedGeom geom,
                                Point3d pickLoc) throws CancelledException {
        Pair<Model, Integer> extraction = null;

        data.beginRead();
        this.beginIndeterminateProgress();
        try {
            extraction = findFloor(data,
                                   d_maxSlopeRad,
                                   d_slopeInclusive,
                                   d_headHeight,
                                   d_searchHidden,
                                   geom,
                                   pickLoc);
            if (extraction.v1 == null) return extraction.v2;
        }
        finally {
           this.endIndeterminateProgress();
           data.endRead();
        }

        data.beginWrite();
        try {
            Undo.begin(Intl.__("Extract Floor"));
            final int[] bjGroups = new int[] {1};
            final int[] nebjGroups = new int[] {0};

            // The edges of the extracted floor are regrouped so that boundary edges carry group 1
            // and all other elements carry group 0, the marking later used by closeGaps.
            for (Face face : extraction.v1.getFaces())
                face.groups = nebjGroups;
            for (Edge edge : extraction.v1.getEdges())
                edge.groups = isBoundaryEdge(edge) ? bjGroups : nebjGroups;
            for (Vertex vert : extraction.v1.getVerts())
                vert.groups = nebjGroups;

            // close gaps if requested
            Model model = closeGaps(extraction.v1, pickLoc);

            EgressRoom newRoom = new EgressRoom(data.roomNameGen.getCurrentName(), model);
            newRoom.setColor(theUtil.newRandomColor());
            data.roomNameGen.nextName();

            // subtract this geometry from others' first
            SubtractAction.subtract(app, data, new EgressRoom[] {newRoom});

            // only after subtraction is done can we add the new room to the model
            NewCompUtil.addEgressComp(data, newRoom);
        }
        finally {
            try {
                Undo.end(data);
            }
            finally {
                data.endWrite();
            }
        }

        return RESULT_SUCCEEDED;
    }

    /**
     * Closes gaps using the gap size, then keeps only the part of the result that can be reached
     * from the pick location without crossing a boundary edge.
     */
    private Model closeGaps(Model model, Point3d pickLoc) {
        Model newModel = CloseGapsAction.closeGaps(model, d_closeGapSize);
        // An identical model returned means there were no gaps to close.
        if (newModel == model) return model;

        // find the face at the pick location in the gap-closed model;
        // if there is none, keep the original model
        Face obFace = newModel.findFace(pickLoc);
        if (obFace == null) {
            return model;
        }

        // collect faces connected to the pick face across non-boundary edges
        Set<Face> faces = new LinkedIdentityHashSet<>();
        Deque<Face> stack = new ArrayDeque<>();
        stack.push(obFace);
        faces.add(obFace);
        while (!stack.isEmpty()) {
            obFace = stack.pop();
            for (FaceLoop fl : obFace.edgeLoops) {
                for (EdgeUse eu : fl.edges) {
                    // Group 1 is the bjGroups tag applied to boundary edges in extractFloor.
                    if (eu.edge.partOfGroup(1)) continue;
                    for (Face face : eu.edge.faces) {
                        if (faces.add(face))
                            stack.push(face);
                    }
                }
            }
        }

        // create a new model from the connected faces
        newModel = new Model();
        for (Face face : faces) {
            newModel.addFace(face, new int[] {});
        }

        return newModel;
    }


    // ////////////////////////////////////////////////////////////////////
    //    MISC UTILS
    // ////////////////////////////////////////////////////////////////////

    private static boolean isBoundaryEdge(Edge edge) {
        // Boundary means the edge is either tagged with the MAX_VALUE group and touches at least
        // one face, or is untagged with exactly one adjacent face (an open border). An untagged
        // edge with two or more faces is interior.
        return (edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty()) ||
               (!edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1);
    }

    private static Collection<Edge> getBoundaryEdges(Model model) {
        Collection<Edge> bes = new ArrayList<>();
        for (Edge e : model.getEdges()) {
            if (isBoundaryEdge(e)) bes.add(e);
        }
        return bes;
    }

    /**
     * Returns all the faces in the {@link ImportedGeom}'s geometry as polygons;
     * non-polygonal faces are converted to triangles.
     */
    private static Collection<IPolygon> getFaces(ImportedGeom geom) {
        List<IFace> faces = GeomUtil.explode(geom.getGeom(), IFace.class);
        List<IPolygon> polys = new ArrayList<>(faces.size());
        for (IFace face : faces) {
            if (face instanceof IPolygon) {
                polys.add((IPolygon)face);
            }
            else {
                // Non-polygon faces are tessellated with a 0.1 tolerance.
                polys.addAll(GeomUtil.convertToTriangles(0.1, face));
            }
        }
        return polys;
    }

    private static class FaceExtraction {
        // "owner" -> group id
        private final Map<ImportedGeom, Integer>    geomGroupidMap;
        private final Model                         model;

        public FaceExtraction(  Map<ImportedGeom, Integer> geomGroupidMap,
                                Model model) {
            this.geomGroupidMap = geomGroupidMap;
            this.model = model;
        }

        public Model.Group getGroup(ImportedGeom geom) {
            Integer groupid = geomGroupidMap.get(geom);
            if (groupid == null) return null;
            return model.getGroup(groupid);
        }
    }

    /**
     * Adds the faces of every {@link ImportedGeom} to a single {@link Model},
     * using a separate group per geom. Returns a {@link FaceExtraction} that
     * maps each geom to its group in the model.
     */
    private FaceExtraction extractFaces(    MerlinApp app,
                                            MerlinData data,
                                            Map<ImportedGeom, Collection<IFace>> geoms) throws CancelledException {
        long startTime = System.nanoTime();
        List<Collection<IFace>> map = new ArrayList<>();
        Map<ImportedGeom, Integer> map2 = new LinkedIdentityHashMap<>();
        int max = 0;
        for (Map.Entry<ImportedGeom, Collection<IFace>> entry : geoms.entrySet()) {
            ImportedGeom geom = entry.getKey();
            Collection<IFace> geomFaces = entry.getValue();
            max += geomFaces.size();
            final int groupId = map.size();
            map.add(geomFaces);
            map2.put(geom, groupId);
        }

        this.setTotal(max);
        Model floor = new Model();

        int current = 1;
        for (int groupId = 0; groupId < map.size(); ++groupId) {
            for (IFace face : map.get(groupId)) {
                checkCancelled();
                this.setCurrent(current++);
                addFaceToModel(face, floor, groupId);
            }
        }
        checkCancelled();

        long endTime = System.nanoTime();
        double deltaTime = (endTime - startTime) * 0.000000001;
        System.out.printf("Face extraction took %g seconds.%n", deltaTime);
        System.out.println("point in face took " + Model.t_pointInFace + " " + Model.t_nPointInFace);
        System.out.println("added " + max + " faces");
        System.out.println("resulted in " + floor.getFaces().size() + " faces");

        return new FaceExtraction(map2, floor);
    }

    /**
     * Among faces in the given group whose bounds contain the pick point, returns the one whose
     * point-in-face result lies closest. Returns null if none qualify.
     */
    private static Face findPickFace(Model model, final int groupId, Point3d pickLoc) {
        List<Face> result = model.findFaces(new AABox(new Point3d[] {pickLoc}));

        Face pickFace = null;
        double bestDist = Double.MAX_VALUE;
        for (Face face : result) {
            if (!face.partOfGroup(groupId)) continue;

            Point3d closestPt = model.pointInFace(face, pickLoc);
            if (closestPt == null) continue;

            final double dist = closestPt.distanceSquared(pickLoc);
            if (dist < bestDist) {
                bestDist = dist;
                pickFace = face;
            }
        }

        return pickFace;
    }

    private static GeomFace findPickFace(ImportedGeom geom, Point3d pickLoc) {
        int faceix = 0;
        for (IPolygon face : getFaces(geom)) {
            Plane3d plane = PolyUtil.getPlane(face);

            // if pick loc is on face.plane and in face
            Point3d closestPt = plane.projectOntoPlane(pickLoc);

            // if the point is sufficiently close and on the face
            if (closestPt.distanceSquared(pickLoc) < 1e-12 &&
                face.classify(closestPt, 1e-6).positive) {
                return new GeomFace(geom, face, faceix);
            }

            ++faceix;
        }

        return null;
    }

    /**
     * Gets the faces adjacent to the given face through its non-boundary
     * {@link EdgeUse}s, skipping faces already in faceGrpId.
     */
    private static Set<Face> getNeighborFaces(  Face face,
                                                final int faceGrpId,
                                                final int boundaryGrpId) {
        Set<Face> neighbors = new LinkedIdentityHashSet<>();
        for (FaceLoop fl : face.edgeLoops) {
            for (EdgeUse eu : fl.edges) {
                // skip boundary edges
                if (eu.edge.partOfGroup(boundaryGrpId)) continue;

                // manifold and interior edges
                for (Face adjFace : eu.edge.faces) {
                    if (adjFace.partOfGroup(faceGrpId)) continue;

                    neighbors.add(adjFace);
                }
            }
        }
        return neighbors;
    }

    private static FaceUse refindFace(  Model model,
                                        FaceUse faceUse,
                                        int sentinelGrpId) {
        // if the face was removed or replaced while modifying the model,
        // find a face that still carries the sentinel group
        if (!model.getFaces().contains(faceUse.face) ||
                !faceUse.face.partOfGroup(sentinelGrpId)) {
            Model.Group group = model.getGroup(sentinelGrpId, true, false, false);
            // An empty sentinel group means every piece of the face was cut away. The caller skips
            // this work item.
            if (group.faces.isEmpty()) {
                System.err.println("[239fd] Lost face during floor extraction.");
                return null;
            }

            Face newFace = group.faces.iterator().next();
            faceUse = new FaceUse(newFace, faceUse.positive);
        }
        return faceUse;
    }

    private Pair<Model, Integer> findFloor( MerlinData data,
                                            double maxSlopeRad,
                                            boolean slopeInclusive,
                                            double headHeight,
                                            boolean searchHidden,
                                            ImportedGeom geom,
                                            Point3d pickLoc) throws CancelledException {
        // When the limit is exclusive, it is shrunk by 1e-6 so that the "<" tests below reject
        // slopes equal to the limit.
        if (!slopeInclusive) maxSlopeRad -= 1e-6;
        int result = RESULT_FAILED;

        // find pick face
        GeomFace geomFace = findPickFace(geom, pickLoc);
        if (geomFace == null) return new Pair(null, result);

        double pickFaceRad = getSlopeRad(geomFace.face.getNormal());
        // A face counts as walkable if its normal points within maxSlope of straight up, or,
        // flipped, within maxSlope of straight down. The empty statement lets only failures
        // return.
        if (pickFaceRad < maxSlopeRad ||
            Math.PI - pickFaceRad < maxSlopeRad);
        else        return new Pair(null, RESULT_INVALIDSLOPE);

        Vector3d headOffset = new Vector3d(0, 0, headHeight);

        // group ids
        int GRP_BOUNDARY = 0;
        int GRP_OB_COLLECTED = GRP_BOUNDARY + 1;
        int GRP_SQUELCHED = GRP_OB_COLLECTED + 1;
        int GRP_REACHED = GRP_SQUELCHED + 1;
        int GRP_FLOOR = GRP_REACHED + 1;
        int GRP_MODEL_FACES = GRP_FLOOR + 1;          // indicates face from original model
        int GRP_TOPO = GRP_MODEL_FACES + 1;

        // util
        Locator<ImportedGeom> locator = new Locator<>(ImportedGeom.class);

        // model
        Model model = new Model();
        Set<ImportedGeom> elimGeoms = new IdentityHashSet<>();
        for (IPolygon face : getFaces(geom)) {
            addFaceToModel(face, model, GRP_MODEL_FACES);
        }
        elimGeoms.add(geom);

        // find the pick face in the model
        Face modelFace = findPickFace(model, GRP_MODEL_FACES, pickLoc);
        if (modelFace == null) return new Pair(null, RESULT_FAILED);

        intersectFaces( data,
                        model,
                        modelFace,
                        locator,
                        elimGeoms,
                        searchHidden,
                        maxSlopeRad,
                        GRP_BOUNDARY,
                        GRP_OB_COLLECTED);
        // intersectFaces can split or replace faces in the model, so the pick face is searched
        // again. A lost pick face ends the extraction.
        modelFace = findPickFace(model, GRP_MODEL_FACES, pickLoc);
        if (modelFace == null) return new Pair(null, RESULT_FAILED);

        subtractObstructions(   data,
                                model,
                                modelFace,
                                locator,
                                headOffset,
                                searchHidden,
                                GRP_SQUELCHED,
                                Integer.MAX_VALUE);
        modelFace = findPickFace(model, GRP_MODEL_FACES, pickLoc);
        // If subtraction removed all the area under the pick point, nothing at the pick location
        // has head height clearance.
        if (modelFace == null) return new Pair(null, RESULT_NOT_ENOUGH_HEAD_ROOM);

        // work list
        Stack<FaceUse> workList = new Stack<FaceUse>();

        // add the pick face modelFace
        {
            double slopeRad = getFaceSlopeRad(modelFace, true);
            if (slopeRad < maxSlopeRad) {
                workList.push(new FaceUse(modelFace, true));
            }
            else if (Math.PI - slopeRad < maxSlopeRad) {
                workList.push(new FaceUse(modelFace, false));
            }
            else {
                return new Pair(null, RESULT_INVALIDSLOPE);
            }
        }
        // GRP_REACHED is set before popping so a face is queued at most once, even though the same
        // face is seen through several edges.
        modelFace.addGroup(GRP_REACHED);

        // proceed with the reached faces
        while (!workList.isEmpty()) {
            checkCancelled();

            // pop the next reached face
            FaceUse faceUse = workList.pop();

            // mark it as part of the floor
            faceUse.face.addGroup(GRP_FLOOR);

            // add a unique group so we can refind our original faceUse in
            // case of deletion
            final int sentinelGrpId = GRP_TOPO++;
            faceUse.face.addGroup(sentinelGrpId);

            // intersect the neighboring faces with nearby geometry
            Set<Face> neighbors = getNeighborFaces(faceUse.face, GRP_OB_COLLECTED, Integer.MAX_VALUE);
            for (Face neighborFace : neighbors) {
                intersectFaces( data,
                                model,
                                neighborFace,
                                locator,
                                elimGeoms,
                                searchHidden,
                                maxSlopeRad,
                                GRP_BOUNDARY,
                                GRP_OB_COLLECTED);
                checkCancelled();
            }

            faceUse = refindFace(model, faceUse, sentinelGrpId);
            if (faceUse == null) continue;

            // The face list is rebuilt after the refind, because the intersections may have
            // replaced the faces seen before.
            neighbors = getNeighborFaces(faceUse.face, GRP_SQUELCHED, Integer.MAX_VALUE);
            for (Face neighborFace : neighbors) {
                subtractObstructions(   data,
                                        model,
                                        neighborFace,
                                        locator,
                                        headOffset,
                                        searchHidden,
                                        GRP_SQUELCHED,
                                        Integer.MAX_VALUE);
                checkCancelled();
            }

            faceUse = refindFace(model, faceUse, sentinelGrpId);
            if (faceUse == null) continue;

            // search for neighbors and pick the best neighbor
            // to continue on (smallest face angle between them)
            for (FaceLoop fl : faceUse.face.edgeLoops) {
                for (EdgeUse eu : fl.edges) {
                    // skip boundary edges
                    if (eu.edge.partOfGroup(Integer.MAX_VALUE)) continue;

                    // manifold edges
                    FaceUse nextFaceUse = getAdjacentFace(faceUse, eu);
                    if (nextFaceUse == null) continue;

                    // A face already reached is never pushed again, even if reached from a side
                    // with a better slope.
                    if (nextFaceUse.face.partOfGroup(GRP_REACHED)) continue;

                    // set as reached
                    nextFaceUse.face.addGroup(GRP_REACHED);

                    // Steep neighbours stay marked reached but are not queued, so they drop out of
                    // the floor when non-floor faces are deleted at the end.
                    if (getFaceSlopeRad(nextFaceUse.face, nextFaceUse.positive) < maxSlopeRad) {
                        workList.push(nextFaceUse);
                    }
                }
            }
        }

        // clean up model and delete all faces that aren't part of floor
        for (Face face : new ArrayList<>(model.getFaces())) {
            if (face.partOfGroup(GRP_FLOOR)) continue;

            model.deleteFace(face, true, true);
        }

        return new Pair(model, RESULT_SUCCEEDED);
    }


    /**
     * Returns the face adjacent to the faceuse through the edgeuse given,
     * choosing the one with the smallest angle to the face.
     */
    private static FaceUse getAdjacentFace(FaceUse faceUse, EdgeUse eu) {
        final Vector3d faceNormal = getNormal(faceUse.face, faceUse.positive);
        // The tangent is taken on the edge use as seen from the face's chosen side. For a negative
        // face use the orientation is flipped so that the angle direction stays consistent.
        final Vector3d tangent = faceUse.localEu(eu).getTangent(.5);

        double angle = Double.MAX_VALUE;
        FaceUse bestFaceUse = null;
        for (Face otherFace : eu.edge.faces) {
            List<EdgeUse> eus = getEdgeUses(otherFace, eu.edge);
            assert !eus.isEmpty();

            for (EdgeUse otherUse : eus) {
                // can't pick this other use since they're the same (non flipped, non inverted)
                if (otherFace == faceUse.face && otherUse.orient == eu.orient)
                    continue;

                // if they're both flipped or not then they must be inversed to use
                boolean inverse = (eu.orient == otherUse.orient) ? !faceUse.positive
                                                                 : faceUse.positive;

                Vector3d otherNormal = getNormal(otherFace, inverse);
                double theta = Util3D.angle(faceNormal, otherNormal, tangent);

                // if the other angle has a better angle, then set it
                if (theta < angle) {
                    angle = theta;
                    bestFaceUse = new FaceUse(otherFace, inverse);
                }
            }
        }
        return bestFaceUse;
    }

    /**
     * Returns all the {@link EdgeUse}s for the given edge in the face.
     */
    private static List<EdgeUse> getEdgeUses(Face face, Edge edge) {
        List<EdgeUse> eus = new ArrayList<EdgeUse>(2);
        for (FaceLoop fl : face.edgeLoops) {
            for (EdgeUse eu : fl.edges) {
                if (eu.edge != edge) continue;

                eus.add(eu);
            }
        }
        return eus;
    }

    private static Vector3d getNormal(Face face, boolean positive) {
        Vector3d normal = face.plane.getNormal();
        // make normal orient positive on this face by negating it if necessary
        if (!positive) normal.negate();
        return normal;
    }

    private static double getFaceSlopeRad(Face face, boolean positive) {
        return getSlopeRad(getNormal(face, positive));
    }

    private static double getSlopeRad(Vector3d normal) {
        // returns angle of face in z axis in [0,pi] where 0 rad = pointing straight up
        // pi rad = pointing straight down.
        return Math.PI / 2 - Math.atan2(normal.z, Math.sqrt(normal.x * normal.x + normal.y * normal.y));
    }

    private void intersectFaces( MerlinData data,
                                 Model model,
                                 Face intersectFace,
                                 Locator<ImportedGeom> locator,
                                 Set<ImportedGeom> elimGeoms,
                                 boolean searchHidden,
                                 double maxSlopeRad,
                                 int intersectingGroup,
                                 int sentinelGroup) throws CancelledException {
        // The face is tagged before the early return, so a face with no nearby geoms is still
        // never searched again.
        intersectFace.addGroup(sentinelGroup);

        // search for geoms that might intersect this face
        locator.reset(intersectFace.getBounds());
        data.geomLocation.getLocator().find(locator.test, locator.result, searchHidden);

        if (locator.getResult().isEmpty()) return;

        // outer vertices of the face for the intersection test
        Point3d[] myVerts = getOuterVerts(intersectFace);

        // sort by xy area so the largest geoms are added first
        NavigableMap<Double, List<IPolygon>> map = new TreeMap<>(s_areaComp);
        for (ImportedGeom neighborGeom : locator.getResult()) {
            checkCancelled();

            // don't intersect elimination geoms
            if (elimGeoms.contains(neighborGeom)) continue;

            // skip geoms whose bounds lie entirely on one side of the face plane
            AABox box = neighborGeom.getBounds();
            Point3d[] verts = box.getVerts();

            PlaneCat cat = categorizePointsForIsect(intersectFace.plane, verts);
            if (cat.equals(PlaneCat.PLANE_ABOVE) ||
                cat.equals(PlaneCat.PLANE_BELOW)) continue;

            boolean intersects = false;
            Collection<IPolygon> faces = getFaces(neighborGeom);
            List<IPolygon> neighborFaces = new ArrayList<>(faces.size());
            for (IPolygon otherFace : faces) {
                checkCancelled();
                Plane3d otherPlane = PolyUtil.getPlane(otherFace);
                double slopeRad = getSlopeRad(otherPlane.getNormal());
                // Only faces walkable on one side or the other are added. Steeper faces are
                // handled as obstructions by subtractObstructions instead.
                if (slopeRad >= maxSlopeRad &&
                    Math.PI - slopeRad >= maxSlopeRad) continue;

                neighborFaces.add(otherFace);

                // A single candidate face that straddles this face's plane is enough to pull in
                // every walkable face of the geom.
                if (!intersects) {
                    if (maybeIntersects(myVerts,
                                        intersectFace.plane,
                                        getVerts(otherFace),
                                        otherPlane)) {
                        intersects = true;
                    }
                }
            }
            if (!intersects) continue;

            elimGeoms.add(neighborGeom);
            // Geoms are keyed by footprint area so that the larger ones are merged into the model
            // first.
            map.put(box.getWidth() * box.getDepth(), neighborFaces);
        }

        // traverse in reverse order so largest faces are touched first
        for (List<IPolygon> overlapFaces : map.descendingMap().values()) {
            // add the faces of the intersecting geom to the model
            for (IPolygon p : overlapFaces) {
                addFaceToModel(p, model, intersectingGroup);
            }
        }
    }

    private static boolean maybeIntersects( Point3d[] verts0,
                                            Plane3d plane0,
                                            Point3d[] verts1,
                                            Plane3d plane1) {
        // verts0 must not lie entirely on one side of plane1 for there to be an intersection
        PlaneCat cat = categorizePointsForIsect(plane1, verts0);
        if (cat.equals(PlaneCat.PLANE_ABOVE) ||
            cat.equals(PlaneCat.PLANE_BELOW)) return false;

        // verts1 must not lie entirely on one side of plane0 for there to be an intersection
        cat = categorizePointsForIsect(plane0, verts1);
        if (cat.equals(PlaneCat.PLANE_ABOVE) ||
            cat.equals(PlaneCat.PLANE_BELOW)) return false;

        return true;
    }


    private void subtractObstructions(  MerlinData data,
                                        Model model,
                                        Face face,
                                        Locator<ImportedGeom> locator,
                                        Vector3d headOffset,
                                        boolean searchHidden,
                                        int sentinelGrpId,
                                        int boundaryGrpId) throws CancelledException {
        // mark the face so it isn't processed again
        face.addGroup(sentinelGrpId);

        // a vertical face cannot take a projection along z, so it is left as it is
        if (theUtil.eq0(face.plane.z, 1e-6)) return;

        // search box spans from the face bounds up to head height
        AABox targetBox = face.getBounds();
        AABox box = new AABox(targetBox.getMin(), Util3D.add(targetBox.getMax(), headOffset));

        // search for geoms that might intersect this face
        locator.reset(box);
        data.geomLocation.getLocator().find(locator.test, locator.result, searchHidden);

        if (locator.getResult().isEmpty()) return;

        // sort by xy area so the largest geoms are handled first
        NavigableMap<Double, Pair<ImportedGeom, AABox>> map = new TreeMap<>(s_areaComp);
        for (ImportedGeom neighborGeom : locator.getResult()) {
            checkCancelled();

            AABox neighborBox = neighborGeom.getBounds();
            Pair<ImportedGeom,AABox> result = new Pair(neighborGeom, neighborBox);
            map.put(neighborBox.getWidth() * neighborBox.getDepth(), result);
        }

        NavigableMap<Double, Pair<ImportedGeom, AABox>> revmap = map.descendingMap();

        // orient the face plane upward
        Plane3d facePlane = face.plane;
        // Normalised to z >= 0 so that "above" means on the upward side, whichever way the model
        // face points.
        if (facePlane.z < 0) facePlane = facePlane.negate();

        // shift plane offset by translation vector
        Plane3d headPlane = facePlane.transformBy(Util.translateMat(headOffset.x, headOffset.y, headOffset.z));

        // model holding the face being cut
        Model cutFaceModel = new Model();
        // Cuts are made on a separate model holding only this face, so the main model is touched
        // only when a cut really happened.
        cutFaceModel.addFace(face, new int[] {});
        boolean cutMayHaveChanged = false;

        final double ZERO = 1e-6;
        Plane3d plane = face.plane;
        // Precondition: the face plane must have a nonzero z component. Vertical faces return
        // early above, since they would give an infinite or NaN scale here.
        double zscale = 1 / plane.z;     // precondition
        // projects points along z onto the face plane
        Matrix4d xform = new Matrix4d( 1, 0,  0, 0,
                                       0, 1,  0, 0,
                                       -plane.x * zscale,
                                       -plane.y * zscale,
                                        0,
                                       -plane.w * zscale,
                                        0, 0, 0, 1);

        AABox box2 = new AABox();
        for (Pair<ImportedGeom, AABox> result : revmap.values()) {
            checkCancelled();

            final Point3d[] bverts = result.v2.getVerts();

            // must be above the face being projected onto
            PlaneCat cat0 = categorizePointsForSubtract(facePlane, bverts);
            // Skipped if entirely below or lying in the face plane. Points touching the plane
            // count as below.
            if (cat0.equals(PlaneCat.PLANE_BELOW) ||
                cat0.equals(PlaneCat.PLANE_ALIGNED)) continue;

            // must be below the head plane
            PlaneCat cat1 = categorizePointsForSubtract(headPlane, bverts);
            // Skipped if entirely on or above the head plane.
            if (cat1.equals(PlaneCat.PLANE_ABOVE) ||
                cat1.equals(PlaneCat.PLANE_ALIGNED)) continue;

            // for simplicity, simply classify each face and see if its inbetween
            Collection<IPolygon> faces = getFaces(result.v1);
            // The geom's box lies strictly between the two planes, so no clipping is needed. Each
            // face only needs a box test against the search box.
            if (cat0.equals(PlaneCat.PLANE_ABOVE) &&
                cat1.equals(PlaneCat.PLANE_BELOW)) {
                for (IPolygon neighborFace : faces) {
                    checkCancelled();

                    neighborFace.getBoundingBox(box2);
                    if (!box.intersects(box2, ZERO)) continue;

                    Point3d[] pverts = getVerts(neighborFace);
                    Plane3d pplane = PolyUtil.getPlane(neighborFace);

                    cutMayHaveChanged |= projectAndSubtract(cutFaceModel,
                                                            pverts,
                                                            pplane,
                                                            face.plane,
                                                            xform,
                                                            boundaryGrpId);

                    // stop!
                    if (cutFaceModel.getFaces().isEmpty()) break;
                }
            }
            else {
                List<IPolygon> polys = new ArrayList<>(2);
                List<IPolygon> polysScratch = new ArrayList<>(2);

                for (IPolygon polyFace : faces) {
                    checkCancelled();

                    // box2 is reset here but not in the other branch. There, getBoundingBox reuses
                    // whatever box2 held before.
                    box2.reset();
                    polyFace.getBoundingBox(box2);
                    if (!box.intersects(box2, ZERO)) continue;

                    Point3d[] verts = getVerts(polyFace);
                    PlaneCat cat2 = categorizePointsForSubtract(facePlane, verts);
                    if (cat2.equals(PlaneCat.PLANE_BELOW) ||
                        cat2.equals(PlaneCat.PLANE_ALIGNED)) continue;          // on face side

                    PlaneCat cat3 = categorizePointsForSubtract(headPlane, verts);
                    if (cat3.equals(PlaneCat.PLANE_ABOVE) ||
                        cat3.equals(PlaneCat.PLANE_ALIGNED)) continue;

                    polys.clear();
                    polys.add(polyFace);

                    // if it intersects the face, only handle the portion that's above it
                    if (cat2.equals(PlaneCat.PLANE_INTERSECTING)) {
                        polysScratch.clear();
                        for (IPolygon poly : polys) {
                            clipFace(poly, facePlane, true, polysScratch);
                        }
                        // The lists are swapped so the clip results become the input for the
                        // head-plane clip, with no new allocations.
                        List<IPolygon> l = polysScratch;
                        polysScratch = polys;
                        polys = l;
                    }
                    if (cat3.equals(PlaneCat.PLANE_INTERSECTING)) {
                        polysScratch.clear();
                        for (IPolygon poly : polys) {
                            clipFace(poly, headPlane, false, polysScratch);
                        }
                        List<IPolygon> l = polysScratch;
                        polysScratch = polys;
                        polys = l;
                    }

                    // for each polygon (there may be more than one if there was an intersection)
                    Plane3d ppolyFace = PolyUtil.getPlane(polyFace);
                    for (IPolygon poly : polys) {
                        Point3d[] pverts = getVerts(poly);
                        Plane3d pplane = ppolyFace;

                        cutMayHaveChanged |= projectAndSubtract(cutFaceModel,
                                                                pverts,
                                                                pplane,
                                                                face.plane,
                                                                xform,
                                                                boundaryGrpId);
                    }

                    // stop!
                    if (cutFaceModel.getFaces().isEmpty()) break;
                }
            }

            // stop!
            if (cutFaceModel.getFaces().isEmpty()) break;
        }

        if (cutMayHaveChanged) {
            // replace the face with the cut faces
            model.deleteFace(face, true, true);

            for (Face cutFace : cutFaceModel.getFaces()) {
                model.addFace(cutFace, new int[] {});
            }
        }

        checkCancelled();
    }

    private static Point3d[] getOuterVerts(Face face) {
        FaceLoop fl = face.outerLoop();
        if (fl == null) return new Point3d[] {};

        List<Point3d> verts = new ArrayList<Point3d>(fl.edges.size());
        for (EdgeUse eu : fl.edges) {
            verts.add(eu.v1().loc);
        }
        return verts.toArray(new Point3d[verts.size()]);
    }

    private static Point3d[] getVerts(IPolygon poly) {
        return PolyUtil.getAllVerts(poly);
    }

    private static void clipFace(   IPolygon poly,
                                    Plane3d plane,
                                    boolean obtainPosSide,
                                    Collection<IPolygon> polys) {
        // The edge walk below needs one convex loop, so holes and concave polygons are
        // triangulated first.
        if (!isConvex(poly)) {
            List<Triangle> tris = GeomUtil.convertToTriangles(0.0, poly);
            for (Triangle tri : tris) {
                clipFace(tri, plane, obtainPosSide, polys);
            }
            return;
        }

        assert poly.getNumLoops() == 1;

        final int n = poly.getNumPoints(0);
        List<Point3d> verts = new ArrayList<Point3d>(n);
        for (int i = 0; i < n; ++i) {
            Point3d v0 = poly.getPoint(0, i);
            Point3d v1 = poly.getPoint(0, (i + 1) % n);

            // Points within 1e-6 of the plane count as on the positive side. A crossing is added
            // only when the two ends fall on different sides.
            boolean v0In = theUtil.ge0(plane.dot(v0), 1e-6);
            boolean v1In = theUtil.ge0(plane.dot(v1), 1e-6);

            // keep the point if it's on the requested side
            if (v0In == obtainPosSide) verts.add(v0);

            // if the segment crosses the plane, add the intersection
            if (v0In != v1In) {
                final Point3d inter = Inter3D.lineSegPlaneIntersection(v0, v1, plane, 0.0);
                if (inter != null) verts.add(inter);
            }
        }

        // Fewer than 3 remaining points means the polygon was clipped away entirely or down to a
        // degenerate sliver, so nothing is added.
        if (verts.size() > 2) {
            IPolygon clipped = PolyUtil.newPoly(verts.toArray(new Point3d[verts.size()]));
            polys.add(clipped);
        }
    }

    private static boolean isConvex(IPolygon face) {
        if (face.getNumLoops() > 1) return false;
        Point3d[] verts = PolyUtil.getAllVerts(face);
        if (verts.length == 3) return true;
        return Util3D.isConvex(1e-6, verts);
    }

    private enum PlaneCat {
        PLANE_ABOVE, PLANE_BELOW, PLANE_INTERSECTING, PLANE_ALIGNED;
    }

    // points on the plane count as below unless all of them are on it
    private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... verts) {
        int up = 0, down = 0, cap = 0;
        for (Point3d v : verts) {
            double d = plane.dot(v);
            if (theUtil.eq0(d, 1e-6))
                ++cap;
            else if (d > 0)
                ++up;
            else
                ++down;
        }

        // An empty point array matches ABOVE, since up == 0 == length.
        if (up == verts.length)
            return PlaneCat.PLANE_ABOVE;
        else if (cap == verts.length)
            return PlaneCat.PLANE_ALIGNED;
        else if (down + cap == verts.length)
            return PlaneCat.PLANE_BELOW;
        else
            return PlaneCat.PLANE_INTERSECTING;
    }

    /**
     * Unlike the subtract variant, points on the plane count as neither side. A mix of on-plane
     * and one-side points is INTERSECTING.
     */
    private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d... verts) {
        int up = 0, down = 0, cap = 0;
        for (Point3d v : verts) {
            double d = plane.dot(v);
            if (theUtil.eq0(d, 1e-6))
                ++cap;
            else if (d > 0)
                ++up;
            else
                ++down;
        }

        if (up == verts.length)
            return PlaneCat.PLANE_ABOVE;
        else if (down == verts.length)
            return PlaneCat.PLANE_BELOW;
        else if (cap == verts.length)
            return PlaneCat.PLANE_ALIGNED;
        else
            return PlaneCat.PLANE_INTERSECTING;
    }


    private static boolean contains(int[] groups, int val) {
        for (int i = 0; i < groups.length; ++i) {
            if (groups[i] == val) return true;
        }
        return false;
    }

    private static boolean projectAndSubtract(  Model cutFaceModel,
                                                Point3d[] pverts,
                                                Plane3d pplane,
                                                Plane3d cutFace,
                                                Matrix4d xform,
                                                int boundaryGroup) {
        // project the polygon's edges onto the cut face plane
        List<IParametric3D> boundaries = new ArrayList<>();
        for (int i = 0; i < pverts.length; ++i) {
            Point3d curr0 = pverts[i];
            Point3d curr1 = pverts[(i + 1) % pverts.length];

            boundaries.add(new LineSeg3D(Util3D.xform(xform, curr0), Util3D.xform(xform, curr1)));
        }

        // Temporary group ids near Integer.MAX_VALUE keep clear of the small ids from findFloor.
        // They also differ from Integer.MAX_VALUE, which marks boundary edges.
        final int FACE_ADD_GROUP = 2147483646;
        // A polygon whose plane has nearly zero z is vertical and projects to a line with no area,
        // so it is added as edges instead of as a face.
        if (!theUtil.eq0(pplane.z, 1e-6) &&
            addFaceToModel(cutFaceModel,
                           FACE_ADD_GROUP,
                           cutFace,
                           boundaries)) {
            // delete the added faces
            double area = 0;

            Model.Group group = cutFaceModel.getGroup(FACE_ADD_GROUP, true, false, false);
            for (Face face : group.faces) {
                // Only faces carrying another group besides FACE_ADD_GROUP overlap the existing
                // cut face. Their area is what was actually removed.
                if (face.groups.length > 1)
                    area += face.getArea();
                cutFaceModel.deleteFace(face, true, true);
            }

            // if the area was none then don't say there were changes.
            return theUtil.gt0(area, 1e-6);
        }
        else {
            // vertical polygon or face could not be added, so add them as edges
            Integer EDGE_ADD_GROUP = 2147483645;

            // add them as non-manifold edge
            addEdgesToModel(cutFaceModel, EDGE_ADD_GROUP, (Collection) boundaries);

            // keep the edges that touch faces
            boolean changed = false;
            int[] bjgroups = new int[] {boundaryGroup};
            Model.Group group = cutFaceModel.getGroup(EDGE_ADD_GROUP, false, true, false);

            for (Edge edge : group.edges) {
                // remove them
                if (edge.faces.isEmpty()) {
                    cutFaceModel.deleteEdge(edge, true);
                }
                else {
                    // edges that split the cut face become boundary edges
                    edge.groups = bjgroups;
                    changed = true;
                }
            }

            return changed;
        }
    }

    private static boolean addFaceToModel(IFace face, Model model, int groupId) {
        return merlin.geom.GeomUtil.addFaceToModel(face, model, groupId);
    }

    private static boolean addFaceToModel(Model model,
                                          int groupId,
                                          Plane3d plane,
                                          Collection<? extends IParametric3D> boundaries) {
        return merlin.geom.GeomUtil.addFaceToModel(model, groupId, plane, boundaries);
    }

    private static void addEdgesToModel(Model model,
                                        int groupId,
                                        Collection<? extends IParametric3D> boundaries) {
        model.addEdges(groupId, boundaries);
    }


    /**
     * Snaps curve endpoints to a model vertex within 1e-2 on each axis. The same input point
     * object maps to the same result through a cache.
     */
    private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> curves, Model model) {
        AABox searchBox = new AABox();
        double TOL = 1e-2;
        Map<Point3d, Point3d> locs = new HashMap<Point3d, Point3d>();
        List<LineSeg3D> adjusted = new ArrayList<LineSeg3D>(curves.size());

        for (IParametric3D curve : curves) {
            Point3d p0 = getModelPoint(model, curve.get(0), locs, searchBox, TOL);
            Point3d p1 = getModelPoint(model, curve.get(1), locs, searchBox, TOL);

            adjusted.add(new LineSeg3D(p0, p1));
        }
        return adjusted;
    }

    private static Point3d getModelPoint(   Model model,
                                            Point3d loc,
                                            Map<Point3d, Point3d> locs,
                                            AABox searchBox,
                                            double TOL) {
        Point3d p = locs.get(loc);
        if (p == null) {
            searchBox.set(  loc.x - TOL,
                            loc.y - TOL,
                            loc.z - TOL,
                            loc.x + TOL,
                            loc.y + TOL,
                            loc.z + TOL);

            List<Vertex> verts = model.findVerts(searchBox);
            if (verts.isEmpty()) {
                p = loc;
            }
            else {
                // The first vertex found is used, not necessarily the nearest one.
                p = verts.get(0).loc;
            }
            locs.put(loc, p);
        }

        return p;
    }


    private static class FaceUse {

        public final Face face;
        public final boolean positive;

        public FaceUse(Face face, boolean positive) {
            this.face = face;
            this.positive = positive;
        }

        public EdgeUse localEu(EdgeUse eu) {
            if (!positive) return new EdgeUse(eu.edge, !eu.orient);
            return eu;
        }
    }

    private static class Locator<T extends IGeomSource> {

        public AABoxTest test = new AABoxTest(new AABox(), 1e-6);
        public final CollResult<IGeomSource, T> result;

        public Locator(Class<T> clazz) {
            result = new CollResult(clazz);
        }

        /**
         * A new test box is made on each call, while the result collection is reused and cleared.
         */
        private void reset(AABox box) {
            test = new AABoxTest(box, 1e-6);
            result.coll.clear();
        }

        public Collection<T> getResult() {
            return result.coll;
        }

    }

    private static class GeomFace {

        public final ImportedGeom geom;
        public final int faceix;
        public final IPolygon face;

        public GeomFace(ImportedGeom geom, IPolygon face, int faceix) {
            this.geom = geom;
            this.face = face;
            this.faceix = faceix;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: identity of the geom plus the face index.
            return System.identityHashCode(geom) + faceix;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof GeomFace)) return false;
            GeomFace other = (GeomFace) obj;
            return geom == other.geom && faceix == other.faceix;
        }
    }


    static theTimer timer = new theTimer();
    static double time = 0;
    /**
     * The comparator never returns 0, so a TreeMap keyed by area keeps every entry even when two
     * geoms share the same xy area. Because equal keys never match, get() and remove() on such
     * maps never find an entry; only iteration is meaningful.
     */
    private final static Comparator<Double> s_areaComp = new Comparator<Double>() {

        public int compare(Double o1, Double o2) {
            int cmp = o1.compareTo(o2);  // ascending
            // Equal areas compare as "less", so the later insertion sorts before the earlier one
            // and comes out first in descendingMap.
            if (cmp == 0) cmp = -1;   // never report equal so entries with the same area are kept
            return cmp;
        }
    };

}
