/*
 * Places new egress occupants on the faces of the given floor models and assigns their names,
 * behaviors and profiles. generate() triangulates every face and derives the occupant count from
 * the spec, either a fixed count or an area per occupant. It then fills either a hexagonal grid
 * laid along each face's longest edge or random area-weighted points inside triangles. Each
 * candidate point goes through addOccupant, which checks it against rooms, walls and other agents
 * and stores accepted agents by location in a shared insertion-ordered map. The static
 * distributeAgents/distributeProperty pair spreads behaviors and profiles over the result by
 * weight and adds the agents to the model as one selected group with undo.
 */
package merlin.actions;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.ICurve;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.units.UnitDouble;

public class OccGenerator {
    /**
     * Default search timeout; the full constructor converts it to milliseconds in
     * d_searchTimeoutMS.
     */
    public static final UnitDouble DEF_SEARCH_TIMEOUT = new UnitDouble(0.125, SI.SECOND);
    /**
     * Default limit on consecutive failed random placements before populateRandomly stops.
     */
    public static final int DEF_MAX_NUM_TRIES = 200;

    private final MerlinData             d_data;
    private final Random                 d_rgen;
    private final Collection<Model>      d_pgeoms;
    private final OccupancySpec          d_spec;
    private final double                 d_maxDiam;
    private final long                   d_searchTimeoutMS;
    private final int                    d_maxNumTries;
    private final OccProfile             d_profile;
    private final Behavior               d_behavior;
    /**
     * Mutable flags: overlap lets occupants overlap each other and removes the no-overlap density
     * floor; ignoreExisting skips the checks against agents already in the model.
     */
    private       boolean                d_overlap;
    private       boolean                d_ignoreExisting;

    public OccGenerator(MerlinData data, Random rgen, Collection<Model> pgeoms, OccupancySpec spec,
                        UnitDouble maxDiam, boolean overlap, boolean ignoreExisting) {
        this(data, rgen, pgeoms, spec, maxDiam,
             DEF_SEARCH_TIMEOUT, DEF_MAX_NUM_TRIES, overlap, ignoreExisting);
    }

    public OccGenerator(MerlinData data, Random rgen, Collection<Model> pgeoms, OccupancySpec spec,
                        UnitDouble maxDiam, UnitDouble searchTimeout, int maxNumTries,
                        boolean overlap, boolean ignoreExisting) {
        d_data = data;
        d_rgen = rgen;
        d_pgeoms = pgeoms;
        d_spec = spec;
        // Lengths are kept as plain doubles in Geometry.LENGTH_UNIT so all the geometric math
        // below shares one unit.
        d_maxDiam = maxDiam.getValue(Geometry.LENGTH_UNIT);
        d_searchTimeoutMS = (long) searchTimeout.getValue(SI.MILLI(SI.SECOND));
        d_maxNumTries = maxNumTries;
        d_overlap = overlap;
        d_ignoreExisting = ignoreExisting;
        // Every generated agent starts with the first Behavior and the first OccProfile found in
        // the model; iterator().next() requires at least one of each to exist.
        d_behavior = (Behavior) data.behaviors.getDeepMembers(Behavior.class).iterator().next();
        d_profile = (OccProfile) data.profiles.getDeepMembers(OccProfile.class).iterator().next();
    }

    public void setOverlap(boolean overlap) {
        d_overlap = overlap;
    }

    public void setIgnoreExisting(boolean ignoreExisting) {
        d_ignoreExisting = ignoreExisting;
    }

    /**
     * Collects the geometry model of each occupiable item, in iteration order, for use as the
     * pgeoms argument.
     */
    public static Collection<Model> getModels(Collection<? extends IEgressOccupiable> geoms) {
        Collection<Model> models = new ArrayList(geoms.size());
        for (IEgressOccupiable geom : geoms) {
            models.add(geom.getModel());
        }
        return models;
    }

    /**
     * Triangulates a face and turns each index triple into a Tri in the face plane's 2D frame,
     * summing their areas; tris holds three vertex indices per triangle, hence the step of 3.
     */
    private static TriSet getTris(Face face) {
        TriSet set = new TriSet();
        Plane3d plane = face.plane;
        Triangulation facetri = face.triangulate(0.0);
        for (int k = 0; k < facetri.tris.length; k += 3) {
            Tri tri = new Tri(plane, facetri, k);
            set.tris.add(tri);
            set.area += tri.area;
        }
        return set;
    }

    /**
     * Replaces the placeholder name each agent got in addOccupant with the next name from the
     * model's generator, in map insertion order.
     */
    private static void distributeNames(Collection<EgressAgent> newAgents, IOccNameGen nameGen) {
        if (newAgents.isEmpty()) {
            return;
        }
        for (EgressAgent agent : newAgents) {
            agent.setName(nameGen.nextName(false));
        }
    }

    /**
     * Returns the placed agents (the values of the location map), or an empty list when there is
     * no geometry, a constant count of zero, or an infinite area per occupant. The total face area
     * is the sum of all triangle areas and feeds both the occupant count and the placement mode.
     */
    public Collection<EgressAgent> generate() {
        IOccCount count = d_spec.getOccCount();
        if (d_pgeoms.isEmpty() ||
            (count instanceof ConstOccCount && ((ConstOccCount) count).count == 0) ||
            (count instanceof OccArea && ((OccArea) count).getArea().isInfinite())) {
            return Collections.EMPTY_LIST;
        }

        List<Tri> tris = new ArrayList();
        double area = 0.0;
        for (Model pgeom : d_pgeoms) {
            for (Face face : (Collection<Face>) (Collection) pgeom.getFaces()) {
                TriSet set = getTris(face);
                area += set.area;
                tris.addAll(set.tris);
            }
        }

        long numOccupants;
        if (count instanceof ConstOccCount) {
            numOccupants = ((ConstOccCount) count).count;
        } else {
            double perOccArea = ((OccArea) count).getArea().getValue(SIUS.unit(2));
            // Area-based count: for example, 100 square units of floor at 2.5 per occupant rounds
            // to 40.
            numOccupants = Math.round(area / perOccArea);
        }
        // Clamped to Integer.MAX_VALUE because both placement modes narrow the count to int.
        numOccupants = Math.min(numOccupants, 0x7FFFFFFF);

        // LinkedHashMap keeps placement order, which fixes the naming order, and it refuses a
        // second agent at an equal location.
        Map<OccLocation, EgressAgent> agents = new LinkedHashMap();
        // a spacing of 0 selects the uniform grid placement
        if (d_spec.getSpacing() == 0) {
            populateUniformly(agents, area, numOccupants);

        } else {
            populateRandomly(agents, tris, area, (int) numOccupants);
        }

        Collection<EgressAgent> newAgents = agents.values();
        distributeNames(newAgents, d_data.occNameGen);
        return newAgents;
    }

    /**
     * Draws area-weighted triangles and tries one placement in each until numOccupants agents
     * exist or d_maxNumTries draws in a row fail. The failure counter resets after every success,
     * so the total number of draws has no bound while placements keep succeeding.
     */
    private void populateRandomly(Map<OccLocation, EgressAgent> agents, List<Tri> tris, double area,
                                  int numOccupants) {
        if (tris.size() == 0) {
            return;
        }

        // each tri's "list position" is the area fraction of all tris before it, so a uniform
        // random value picks a tri weighted by its area
        int numTris = tris.size();
        TriChoice[] triChoices = new TriChoice[numTris];
        double triListPos = 0.0;
        for (int k = 0; k < numTris; k++) {
            Tri tri = tris.get(k);
            triChoices[k] = new TriChoice(tri, triListPos);
            // Areas are non-negative, so the positions rise from 0 and the array stays sorted for
            // the binary search.
            triListPos += tri.area / area;
        }

        AgentOverlapDetector overlapDetector = new AgentOverlapDetector(d_data);

        TriChoice tmpChoice = new TriChoice(null, 0.0);
        int numGenerated = 0;
        long numTries = 0;
        while (numGenerated < numOccupants) {
            // locate a random tri -relies on "list position"
            tmpChoice.listPos = d_rgen.nextDouble();
            int pos = Arrays.binarySearch(triChoices, tmpChoice);
            // A miss returns -(insertionPoint)-1, so -2-pos is the tri whose range holds the
            // value: positions [0, 0.3, 0.7] and a draw of 0.5 give -3, hence index 1. Because the
            // first position is 0 and nextDouble() is never negative, the index never drops below
            // 0.
            pos = (pos >= 0 ? pos : -2 - pos);

            boolean triGenerated = populateRandomly(agents, triChoices[pos].tri, overlapDetector);
            if (triGenerated) {
                ++numGenerated;
                numTries = 0;
            } else {
                // give up after too many consecutive failures
                ++numTries;
                if (numTries >= d_maxNumTries) {
                    break;
                }
            }
        }
    }

    /**
     * Rejection-samples up to MAX_RETRIES points in the triangle's 2D bounding box. The first
     * sample that lands inside the triangle is mapped to world space and handed to addOccupant,
     * and that result is returned with no further sampling. Degenerate triangles with zero width
     * or height are skipped.
     */
    private boolean populateRandomly(Map<OccLocation, EgressAgent> agents, Tri tri, AgentOverlapDetector overlapDetector) {
        if (tri.isEmpty()) {
            return false;
        }

        final int MAX_RETRIES = 10;

        Rectangle2D box = tri.bounds;
        double tx = box.getMinX();
        double ty = box.getMinY();
        double tw = box.getWidth();
        double th = box.getHeight();
        // Tri coordinates live in the plane's local frame, so samples are mapped back with the
        // local-to-world transform of the same plane.
        Matrix4d localToWorld = Geometry.getLocalToWorldXform(tri.plane);

        Point3d worldLoc = new Point3d();
        for (int k = 0; k < MAX_RETRIES; ++k) {
            double localX = tx + d_rgen.nextDouble() * tw;
            double localY = ty + d_rgen.nextDouble() * th;

            if (tri.contains(localX, localY)) {
                worldLoc.set(localX, localY, 0.0);
                localToWorld.transform(worldLoc);
                boolean gen = addOccupant(agents, overlapDetector, worldLoc);
                return gen;
            }
        }

        return false;
    }

    /** Finds the minimum area per occupant for a hexagonal packing without overlap, given the
        max diameter. */
    private static double calcMinOccDensityNoOverlap(double maxDiam) {
        // 2·√3·r² is the area of the regular hexagon drawn around a circle of radius r, which is
        // one cell of a hexagonal packing; for example, a diameter of 0.5 gives 0.25²·3.464 ≈
        // 0.217.
        double maxRadius = 0.5 * maxDiam;
        return maxRadius * maxRadius * Math.sqrt(12.0);
    }

    /**
     * Grid placement: builds one oriented grid description per face, then fills the grids at a
     * chosen area per occupant. Without overlap, the area per occupant never drops below the
     * hexagonal packing minimum.
     */
    private void populateUniformly(Map<OccLocation, EgressAgent> agents, double area, long numOccupants) {
        double maxRadius = d_maxDiam / 2.0;

        // create structures for populating each face
        List<FacePopulateInfo> populateInfoList = new ArrayList(d_pgeoms.size());
        for (Model pgeom : d_pgeoms) {
            for (Face face : (Collection<Face>) (Collection) pgeom.getFaces()) {
                FacePopulateInfo info = calcFacePopInfo(pgeom, face, maxRadius);
                populateInfoList.add(info);
            }
        }

        // find area per occupant
        double density = area / numOccupants;
        double minDensity = calcMinOccDensityNoOverlap(d_maxDiam);

        // if we're populating with a constant number of persons in the building, try different
        // area densities until we reach the desired number of occupants without going over
        double areaDensity = density;
        // A fixed count can be missed because grid points fall outside faces or fail checks, so
        // each retry clears the map and shrinks the area per occupant by 2%. After 35 attempts it
        // has fallen to about 0.98^34 ≈ 0.50 of the start. The loop also stops once the no-overlap
        // minimum is in force, since shrinking further would only be clamped back.
        if (d_spec.getOccCount() instanceof ConstOccCount) {
            int MAX_NUM_ATTEMPTS = 35;
            for (int attempt = 0; attempt < MAX_NUM_ATTEMPTS; ++attempt) {
                if (!d_overlap && areaDensity < minDensity) {
                    areaDensity = minDensity;
                }

                agents.clear();
                populateUniformly(agents, populateInfoList, areaDensity, (int) numOccupants);
                // The fill stops at the cap, so agents.size() never exceeds numOccupants and
                // equality means the target was met.
                if (agents.size() == (int) numOccupants || (!d_overlap && areaDensity == minDensity)) {
                    break;
                }
                areaDensity *= 0.98;
            }

        } else {
            if (!d_overlap && areaDensity < minDensity) {
                areaDensity = minDensity;
            }
            // Area-based counts use the density as is and fill every valid grid point;
            // Integer.MAX_VALUE acts as no cap.
            populateUniformly(agents, populateInfoList, areaDensity, Integer.MAX_VALUE);
        }
    }

    /**
     * Builds a face's grid frame: x runs along the tangent of the longest outer-loop edge, z along
     * the plane normal, and y = z × x. The origin is the edge midpoint moved back one radius along
     * x and one radius plus 1e-6 along y, so the first row lies one occupant radius off that edge.
     * The face bounds come from the outer-loop vertices mapped into grid coordinates.
     */
    private static FacePopulateInfo calcFacePopInfo(Model pgeom, Face face, double maxRadius) {
        // find the longest edge on the face and orient the grid along it
        double maxLen = 0.0;
        EdgeUse orientedLongestEdge = null;

        FaceLoop outerLoop = face.outerLoop();
        if (outerLoop != null) {
            for (EdgeUse eu : (ArrayList<EdgeUse>) (ArrayList) outerLoop.edges) {
                double len = eu.edge.curve.length();
                if (len > maxLen) {
                    maxLen = len;
                    orientedLongestEdge = eu;
                }
            }
        }

        Matrix4d gridToFaceXform;
        if (orientedLongestEdge != null) {
            Vector3d xUnitVec = orientedLongestEdge.getTangent(0.0);
            xUnitVec.normalize();

            Vector3d zUnitVec = Util3D.normalize(face.plane.getNormal());
            Vector3d yUnitVec = Util3D.cross(zUnitVec, xUnitVec);

            Point3d origin = orientedLongestEdge.curve().get(0.5);
            origin.sub(Util3D.scale(xUnitVec, maxRadius));
            origin.add(Util3D.scale(yUnitVec, maxRadius + 1.0e-6));

            // Translation times rotation: a grid point p maps to origin + R·p, where the columns
            // of R are the three unit axes.
            gridToFaceXform = new Matrix4d(1.0, 0.0, 0.0, origin.x,
                                           0.0, 1.0, 0.0, origin.y,
                                           0.0, 0.0, 1.0, origin.z,
                                           0.0, 0.0, 0.0, 1.0);
            Matrix4d rotMat = new Matrix4d(xUnitVec.x, yUnitVec.x, zUnitVec.x, 0.0,
                                           xUnitVec.y, yUnitVec.y, zUnitVec.y, 0.0,
                                           xUnitVec.z, yUnitVec.z, zUnitVec.z, 0.0,
                0.0, 0.0, 0.0, 1.0);
            gridToFaceXform.mul(rotMat);

        } else {
            // Falls back to the plane's local frame when there is no outer loop or no edge of
            // positive length.
            gridToFaceXform = Geometry.getLocalToWorldXform(face.plane);
        }

        Matrix4d facetoGridXform = new Matrix4d();
        // Inverse transform, used to express the face vertices in grid coordinates.
        facetoGridXform.invert(gridToFaceXform);

        AABox box = new AABox();
        if (outerLoop != null) {
            for (EdgeUse eu : (ArrayList<EdgeUse>) (ArrayList) outerLoop.edges) {
                Point3d loc = Util3D.xform(facetoGridXform, eu.v1().loc);
                box.add(loc);
            }
        }
        Rectangle2D.Double localFaceBounds = new Rectangle2D.Double(box.getMinX(), box.getMinY(),
                                                                    box.getWidth(), box.getDepth());
        return new FacePopulateInfo(pgeom, face, gridToFaceXform, localFaceBounds);
    }

    /**
     * Per-face data reused across every density attempt: the owning model for point-in-face tests,
     * the grid-to-world transform, and the face bounds in grid coordinates.
     */
    private static class FacePopulateInfo {
        public final Model     model;
        public final Face      face;
        public final Matrix4d  gridToFaceXform;
        public final Rectangle2D   localFaceBounds;

        public FacePopulateInfo(Model model, Face face, Matrix4d gridToFaceXform,
                                Rectangle2D localFaceBounds) {
            this.model = model;
            this.face = face;
            this.gridToFaceXform = gridToFaceXform;
            this.localFaceBounds = localFaceBounds;
        }
    }

    /**
     * The spacings make each grid point cover exactly areaDensity: x = √A·2/12^¼ gives x² = 2A/√3,
     * and the row pitch y = x·√3/2 makes x·y = A. For example, A = 1 gives x ≈ 1.075 and y ≈
     * 0.931.
     */
    private static final double hexSpacing = 2.0 / Math.pow(12.0, 0.25);
    private static final double hexRowFactor = Math.sqrt(3.0) / 2.0;
    /**
     * Fills faces in list order with one overlap detector shared across all faces, stopping once
     * maxNumOccupants agents exist.
     */
    private void populateUniformly(Map<OccLocation, EgressAgent> agents, Collection<FacePopulateInfo> populateInfoList,
                                   double areaDensity, int maxNumOccupants) {
        double gridSpacingX = Math.sqrt(areaDensity) * hexSpacing;
        double gridSpacingY = gridSpacingX * hexRowFactor;

        AgentOverlapDetector overlapDetector = new AgentOverlapDetector(d_data);
        for (FacePopulateInfo info : populateInfoList) {
            populateUniformly(agents, info, gridSpacingX, gridSpacingY, overlapDetector, maxNumOccupants);
            if (agents.size() == maxNumOccupants) {
                return;
            }
        }
    }

    /**
     * Walks a hex lattice over the face's grid bounds: rows step by gridSpacingY and odd rows
     * shift by half a column. Each lattice point is mapped to world space and kept only if the
     * model reports it inside the face. Kept points are offered to addOccupant, and the walk stops
     * as soon as the map holds maxNumOccupants.
     */
    private boolean populateUniformly(Map<OccLocation, EgressAgent> agents, FacePopulateInfo info, double gridSpacingX,
                                      double gridSpacingY, AgentOverlapDetector overlapDetector, int maxNumOccupants) {
        double rowOffset = 0.5 * gridSpacingX;

        final Rectangle2D localFaceBounds = info.localFaceBounds;
        final Matrix4d gridToFaceXform = info.gridToFaceXform;

        Point3d worldLoc = new Point3d();

        // floor and ceil widen the index range to whole cells covering the bounds; pointInFace
        // culls the points beyond the face.
        long minGridX = (long) Math.floor(localFaceBounds.getMinX() / gridSpacingX);
        long minGridY = (long) Math.floor(localFaceBounds.getMinY() / gridSpacingY);
        long maxGridX = (long) Math.ceil(localFaceBounds.getMaxX() / gridSpacingX);
        long maxGridY = (long) Math.ceil(localFaceBounds.getMaxY() / gridSpacingY);

        // nothing to populate for an empty grid range
        if (minGridX > maxGridX || minGridY > maxGridY) {
            return true;
        }

        for (long y = minGridY; y <= maxGridY; ++y) {
            double offsetX = 0.0;
            // Negative odd rows give -1 here, which still differs from 0, so the alternate-row
            // shift holds on both sides of the origin.
            if (y % 2 != 0) {
                offsetX += rowOffset;
            }

            double localY = y * gridSpacingY;
            for (long x = minGridX; x <= maxGridX; ++x) {
                double localX = offsetX + x * gridSpacingX;
                worldLoc.set(localX, localY, 0.0);
                gridToFaceXform.transform(worldLoc);

                if (info.model.pointInFace(info.face, worldLoc) != null) {
                    boolean gen = addOccupant(agents, overlapDetector, worldLoc);

                    if (gen) {
                        if (agents.size() == maxNumOccupants) {
                            return true;
                        }

                    } else {
                        if (agents.size() == maxNumOccupants) {
                            return true;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks a candidate point and, if it passes, creates and records an agent there. It is
     * rejected when no room is found or the footprint hits walls. It is also rejected when it
     * overlaps model agents (checked only when overlap is off and existing agents count) or agents
     * tracked by the detector (whenever overlap is off). A location already in the map is rejected
     * as well.
     */
    private boolean addOccupant(Map<OccLocation, EgressAgent> agents, AgentOverlapDetector overlapDetector,
                                Point3d worldLoc) {
        double radius = d_maxDiam / 2.0;

        boolean checkAgentOverlap = !d_overlap && !d_ignoreExisting;

        // The returned location, not the raw point, becomes the map key and the agent's location.
        OccLocation loc = d_data.findValidOccLocation(worldLoc, new UnitDouble(d_maxDiam, Geometry.LENGTH_UNIT),
                                                      checkAgentOverlap, true, true);

        if (loc.room == null || loc.overlapsWalls || checkAgentOverlap && loc.isOverlappingAgents()) {
            return false;
        }

        boolean checkImportedAgentOverlap = !d_overlap;
        if (checkImportedAgentOverlap) {
            if (!overlapDetector.detectOverlap(loc.point, radius).isEmpty()) {
                return false;
            }
        }

        if (agents.containsKey(loc)) {
            return false;
        }

        EgressAgent agent = new EgressAgent(d_profile, d_behavior);
        // Placeholder name; generate() overwrites it through distributeNames.
        agent.setName(merlin.Intl.__("Occupant"));
        agent.setLocation(loc);
        agents.put(loc, agent);
        // Registering the agent lets later candidates in the same pass be tested against it.
        overlapDetector.add(agent);

        return true;
    }
    
    /**
     * Assigns behaviors and profiles by weight, then wraps the agents in one new group. It records
     * an undo entry that deletes that group, adds the group to the model and selects it. The
     * property assignments record no undo entries of their own, and an empty collection does
     * nothing.
     */
    public static void distributeAgents(MerlinData data, Collection<EgressAgent> agentAdds,
                                        Map<Behavior, Double> behaviorWeights, Map<OccProfile, Double> profileWeights) {
        if (agentAdds.isEmpty()) {
            return;
        }

        distributeProperty(data, agentAdds, behaviorWeights, EgressAgent.BEHAVIOR, false);
        distributeProperty(data, agentAdds, profileWeights, EgressAgent.PROFILE, false);

        EgressAgentComp newAgentComp = new EgressAgentComp(Intl.__("Occupant Group"));
        newAgentComp.addAll(agentAdds);
        Undo.insertUndoEntry_delete(data, data.agents, newAgentComp);
        data.agents.add(newAgentComp);
        data.selection.set(newAgentComp);
    }

    public static <T> void distributeProperty(MerlinData data, Collection<EgressAgent> agents,
                                              Map<T, Double> percentages, Object propKey, boolean recordUndo) {
        if (recordUndo) {
            Undo.insertUndoEntry_propRestore(data, agents, propKey);
        }

        // A fixed seed per property makes the shuffle repeatable: the same agents and weights
        // always yield the same assignment.
        long seed = propKey == EgressAgent.BEHAVIOR ? -37831743867739398L : -6149906044434231366L;
        // The list holds exactly one value per agent, matched to the agents in iteration order.
        List<T> list = distribute(agents.size(), percentages, seed);
        int pos = 0;
        for (EgressAgent agent : agents) {
            Object val = list.get(pos++);
            agent.setProperty(propKey, val);
        }
    }

    /**
     * Largest maximum over every profile's diameter distribution; null when profiles is empty.
     */
    public static UnitDouble getMaxDiam(Collection<OccProfile> profiles) {
        UnitDouble maxDiam = null;
        for (OccProfile profile : profiles) {
            ICurve diamDist = (ICurve) profile.getProperty(OccProfile.PROP_DIAMETER);
            UnitDouble profileMaxDiam = diamDist.getMax();
            if (maxDiam == null || profileMaxDiam.compareTo(maxDiam) > 0) {
                maxDiam = profileMaxDiam;
            }
        }
        return maxDiam;
    }

    /**
     * Builds a list of numItems keys in proportion to their weights, largest weight first. Each
     * key gets round(weight·numItems), at least 1 and at most what is left; once nothing is left,
     * later keys get none, and any shortfall goes to the heaviest key. For example, 10 items at
     * 0.55/0.4/0.05 give 6 and then 4, and the third key is skipped; 3 items at 0.5/0.5 give 2 and
     * then 1. The result is shuffled with the given seed.
     */
    private static <T> List<T> distribute(int numItems, Map<T, Double> percentages, long seed) {
        List<Map.Entry<T, Double>> items = new ArrayList(percentages.entrySet());
        Collections.sort(items, new Comparator<Map.Entry<T, Double>>() {
                public int compare(Map.Entry<T, Double> e1, Map.Entry<T, Double> e2) {
                    // sort backwards
                    return Double.compare(e2.getValue(), e1.getValue());
                }
            });


        List<T> selections = new ArrayList(numItems);
        int numRemaining = numItems;
        for (Map.Entry<T, Double> item : items) {
            int numToSelect = (int) Math.round(item.getValue() * numItems);
            if (numToSelect > numRemaining) {
                numToSelect = numRemaining;
            } else if (numToSelect == 0) {
                numToSelect = 1;
            }

            for (int k = 0; k < numToSelect; ++k) {
                selections.add(item.getKey());
            }
            // Logs each key's share to standard output; the key must be an IMerlinObj for the cast
            // to succeed.
            System.out.printf("distributing %s: %d%n", MerlinUtil.getName((IMerlinObj) item.getKey()), numToSelect);
            numRemaining -= numToSelect;
            if (numRemaining <= 0) {
                break;
            }
        }
        for (; numRemaining > 0; --numRemaining) {
            selections.add(items.get(0).getKey());
        }
        assert selections.size() == numItems;
        Collections.shuffle(selections, new Random(seed));
        return selections;
    }

    /**
     * Triangles of one face plus their summed area.
     */
    private static class TriSet {
        public List<Tri> tris = new ArrayList();
        public double area = 0.0;
    }

    /**
     * A triangle in its plane's 2D local frame, with cached area and axis-aligned bounds used for
     * sampling.
     */
    private static class Tri {
        private final Plane3d plane;
        private final Point2d p1, p2, p3;
        private final double area;
        private final Rectangle2D bounds;

        public Tri(Plane3d plane, Triangulation tris, int pos) {
            this.plane = new Plane3d(plane);
            Matrix4d worldToLocal = Util.getWorldToLocalXform(plane);

            p1 = Util3D.xform2d(worldToLocal, tris.verts[tris.tris[pos + 0]]);
            p2 = Util3D.xform2d(worldToLocal, tris.verts[tris.tris[pos + 1]]);
            p3 = Util3D.xform2d(worldToLocal, tris.verts[tris.tris[pos + 2]]);
            area = Geometry.triArea(p1, p2, p3);

            // Starting min and max at p1 makes the else-if safe: a vertex below the minimum cannot
            // also exceed the maximum.
            double minX = p1.x;
            double minY = p1.y;
            double maxX = p1.x;
            double maxY = p1.y;
            if (p2.x < minX) {
                minX = p2.x;
            } else if (p2.x > maxX) {
                maxX = p2.x;
            }
            if (p2.y < minY) {
                minY = p2.y;
            } else if (p2.y > maxY) {
                maxY = p2.y;
            }

            if (p3.x < minX) {
                minX = p3.x;
            } else if (p3.x > maxX) {
                maxX = p3.x;
            }
            if (p3.y < minY) {
                minY = p3.y;
            } else if (p3.y > maxY) {
                maxY = p3.y;
            }
            bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        }

        public boolean isEmpty() {
            return bounds.getWidth() == 0.0 || bounds.getHeight() == 0.0;
        }

        /**
         * Point-in-triangle test by edge orientation: the point is outside only if two of the
         * three cross products have strictly opposite signs. Either winding works, and points on
         * an edge (a zero product) count as inside.
         */
        public boolean contains(double x, double y) {
            Point2d pt = new Point2d(x, y);

            double cross1 = Geometry.cross(p1, p2, pt);
            double cross2 = Geometry.cross(p2, p3, pt);
            if (cross1 > 0.0 && cross2 < 0.0 || cross1 < 0.0 && cross2 > 0.0) {
                return false;
            }

            double cross3 = Geometry.cross(p3, p1, pt);
            if (cross2 > 0.0 && cross3 < 0.0 || cross2 < 0.0 && cross3 > 0.0) {
                return false;
            }

            if (cross3 > 0.0 && cross1 < 0.0 || cross3 < 0.0 && cross1 > 0.0) {
                return false;
            }

            return true;
        }
    }

    /**
     * Entry in the cumulative area table. compareTo orders by listPos so Arrays.binarySearch can
     * locate a random value, and listPos is mutable so one probe instance is reused for every
     * search.
     */
    private static class TriChoice implements Comparable<TriChoice> {
        public final Tri tri;
        public double     listPos;

        public TriChoice(Tri tri, double listPos) {
            this.tri = tri;
            this.listPos = listPos;
        }

        public int compareTo(TriChoice c) {
            return Double.compare(listPos, c.listPos);
        }
    }

}
