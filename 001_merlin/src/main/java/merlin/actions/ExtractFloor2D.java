package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.IGeomSource;
import merlin.geom.ModelConstrictor;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

/**
 * Extracts the single room around a picked point. It grows a search box outward from the pick,
 * projects 2D imported curves onto the pick's z plane, and stops once the pick lies inside a
 * closed face.
 */
public class ExtractFloor2D extends AMerlinOp
{
    // data
    private Point3d d_pickLoc = null;       // location of initial pick
    private boolean d_searchHidden = true;
    private double d_closeGapSize = Util.inchesToMeters(1);
    
    public ExtractFloor2D(Point3d pickLoc, boolean searchHidden, double closeGapSize)
    {
        d_pickLoc = pickLoc;
        d_searchHidden = searchHidden;
        d_closeGapSize = closeGapSize;
    }

    @Override
    public String getMessage()
    {
        return Intl.__("Extracting Room");
    }
    
    @Override
    public void run(MerlinApp app, MerlinData d)
    {
        // With no pick location nothing is extracted, and no read or write lock is taken.
        if (d_pickLoc == null) return;
        
        EgressRoom room = null;
        // Extraction only reads the data. The write lock is taken later, after the read lock has
        // been released in the finally block.
        d.beginRead();
        beginIndeterminateProgress();
        try
        {
            room = extractRoom(d);
        }
        catch (CancelledException e) { /* canceled */ }
        finally
        {
            endIndeterminateProgress();
            d.endRead();
        }
        
        // Null means one of three things: nothing enclosed the pick, there was no valid scene, or
        // the user cancelled.
        if (room == null) return;
        
        d.beginWrite();
        try
        {
            Undo.begin(Intl.__("Extract Floor"));
            room.setColor(theUtil.newRandomColor());
            // The room already holds the current name, so the generator is advanced only once the
            // room is committed.
            d.roomNameGen.nextName();   // advance room name
            // Subtraction runs before the room is added to the floor, so the new room is not one
            // of the rooms it is subtracted against.
            SubtractAction.subtract(app, d, new EgressRoom[] {room});
            
            Composite floor = d.floors.getActive();
            
            // The undo entry is recorded before the add, so undo deletes the room from the active
            // floor.
            Undo.insertUndoEntry_delete(d, floor, room);
            floor.add(room);
            d.selection.set(room);
        }
        finally
        {
            try
            {
                Undo.end(d);
            }
            finally
            {
                d.endWrite();
            }
        }
    }
    
    /** extracts the room at the location specified. */
    private EgressRoom extractRoom(MerlinData d) throws CancelledException
    {
        // ensure we actually have something to extract
        Face face = extract(d);
        // A null face means there is no room. The caller then skips the write phase entirely.
        if (face == null) return null;
        
        Model model = new Model();
        // The face is put into its own fresh model, so boundary classification only sees this
        // room's edges.
        model.addFace(face, new int[] {0});
        
        // set edge and vertex grouping so we can boundary edges easily
        final int[] BOUNDARY_GROUP = new int[] {1};
        final int[] NON_BOUNDARY_GROUP = new int[] {0};
        // The edge grouping is derived from adjacent face count, using the rule in isBoundaryEdge.
        // That grouping replaces whatever groups the edges had before.
        for (Edge edge : (Collection<Edge>) (Collection<?>) model.getEdges())
            edge.groups = isBoundaryEdge(edge) ? BOUNDARY_GROUP : NON_BOUNDARY_GROUP;
        for (Vertex vert : (Collection<Vertex>) (Collection<?>) model.getVerts())
            vert.groups = NON_BOUNDARY_GROUP;
        
        String roomName = d.roomNameGen.getCurrentName();
        return new EgressRoom(roomName, model);
    }
    
    private static boolean isBoundaryEdge(Edge edge)
    {
        // A group 0 edge is boundary if any face uses it. An edge in any other group is boundary
        // only if exactly one face uses it.
        return edge.partOfGroup(0) && !edge.faces.isEmpty() || 
            !edge.partOfGroup(0) && edge.faces.size() == 1;
    }
    
    /** 
     * Closes any gaps and returns the face which the d_pickLoc lies within.
     */
    private Face closeGaps(Model model)
    {
        // Only group 1 edges count as boundary when closing gaps, and no edge is ever treated as
        // internal.
        model = CloseGapsAction.closeGaps(model, d_closeGapSize, new ModelConstrictor.IEdgeClassifier()
        {
            @Override
            public boolean isBoundary(Edge edge)
            {
                return edge.partOfGroup(1);
            }
            @Override
            public boolean isInternal(Edge edge)
            {
                return false;
            }
        });
        
        // May return null if the pick is still not inside any face after gaps are closed.
        return model.findFace(d_pickLoc);
    }
    
    /**
     * Does the actual extraction.
     */
    private Face extract(MerlinData data) throws CancelledException
    {
        // Curves from geometry go in group 1. The start rectangle's edges are group 0, which is
        // how isOuterFace detects that the pick is still unbounded.
        final int INNER_GROUP = 1;
        final int OUTER_GROUP = 0;
        
        // create starting plane from the bounds of the scene geometry
        AABox scene = new AABox();
        for (ImportedGeom ig : data.sceneGeom.getDeepMembers(ImportedGeom.class))
        {
            checkCancelled();
            // Geometry counts toward the scene only if it has at least one 2D primitive, and it is
            // visible or hidden search is on.
            if (ig.getGeom().getNumPrims(2) > 0 && (d_searchHidden || data.isVisible(ig)))
                scene.add(ig.getBounds());
        }
        
        // Returns null if no geometry qualified or if the scene has zero XY diagonal.
        Model startModel = ExtractFloor2DSel.getStartModel(scene, d_pickLoc.z, OUTER_GROUP);
        if (startModel == null) return null;
        
        // find starting face
        Face pickFace = startModel.findFace(d_pickLoc);
        if (pickFace == null) return null;
        
        // for determining which geometry we curser over
        AABox faceBox = pickFace.getBounds();
        // The box is limited in XY to the pick face but spans the whole scene height, so geometry
        // at any z can project onto the pick plane.
        AABox projBox = new AABox(faceBox.getMinX(), faceBox.getMinY(), scene.getMinZ(),
                                    faceBox.getMaxX(), faceBox.getMaxY(), scene.getMaxZ());
        
        // utility objects
        Matrix4d proj = new Matrix4d(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 0, d_pickLoc.z,
            0, 0, 0, 1
        );
        
        // used to determine what's been added and what hasn't
        Set<ImportedGeom> curvesUsed = new IdentityHashSet<ImportedGeom>();
        
        // Iteratively grab geometry from data. We expand the geometry prospecting area by "step" amount
        // and grab all geometry that has not yet been added to the model.
        int step = 1;
        // The search area grows in 100 increments. At step s the half size of the box is s percent
        // of the larger of the projBox width and depth.
        final int MAX_STEP = 100;
        while (step <= MAX_STEP)
        {
            Collection<ImportedGeom> geoms  = getSearchSet(data, projBox, step, MAX_STEP, curvesUsed);
            // Candidates are ordered nearest first by the distance from the vertical line through
            // the pick. This lets the face enclose with fewer curves added.
            geoms = sortGeoms(geoms);

            for (ImportedGeom ig : geoms)
            {
                checkCancelled();
                // A geometry may be returned again at a later step. The set add both marks it as
                // used and rejects repeats.
                if (!curvesUsed.add(ig)) continue;        // already added, skip
                
                // iterate over curves
                for (LineSeg curve : getProjCurves(ig, proj))
                    GeomUtil.addCurveToModel(curve, startModel, INNER_GROUP);

                // find the new face we're in -- if it is no longer the outer face, complete it
                Face newFace = startModel.findFace(d_pickLoc);
                if (newFace == null) continue;
                // Once the pick face is no longer bounded by start rectangle edges, it is
                // enclosed. Remaining geometry inside it is added by completeFace.
                if (!isOuterFace(newFace, OUTER_GROUP))
                    return completeFace(data, startModel, newFace, INNER_GROUP, OUTER_GROUP, proj, projBox, curvesUsed);
                
                // get rid of faces that we don't need
                if (startModel.getFaces().size() > 1)
                {
                    // copy, since deleting faces modifies the model's face list
                    List<Face> tmpRef = new ArrayList<Face>(startModel.getFaces());
                    // Only the face holding the pick is kept. This bounds the model's size as more
                    // curves are added.
                    for (Face f : tmpRef)
                        if (f != newFace) startModel.deleteFace(f, true, true);
                }
            }
            
            // expand search area
            step += 1;
        }
        
        // closes gaps and looks for face
        return closeGaps(startModel);
    }
    
    /**
     * Decides "outer" if any edge of the outer loop is a start rectangle edge. An empty loop
     * counts as not outer.
     */
    private static boolean isOuterFace(Face face, int OUTER_GROUP)
    {
        FaceLoop loop = (FaceLoop)face.outerLoop();
        if (loop.edges.isEmpty()) return false;
        
        for (EdgeUse eu : loop.edges)
            if (eu.edge.partOfGroup(OUTER_GROUP)) return true;
        return false;
    }
    
    private static void setZExtents(AABox box, double minZ, double maxZ)
    {
        Point3d min = box.getMin();
        Point3d max = box.getMax();
        
        min.z = minZ;
        max.z = maxZ;
        
        // The box is re-set with the changed points, so the change takes effect even if getMin and
        // getMax return copies.
        box.set(min, max);
    }
    
    /**
     * Adds every unused geometry overlapping the enclosed face. These curves may split the room
     * further, and the model is cut back to the pick's face after each one.
     */
    private Face completeFace(MerlinData d, Model model, Face pickFace, int INNER_GROUP, 
            int OUTER_GROUP, Matrix4d proj, AABox searchNodes, Set<ImportedGeom> curvesUsed)
        throws CancelledException
    {
        // Since we already have a pick face, we can grab all geometry within the face beyond what
        // we've already grabbed.
        AABox faceBox = new AABox(pickFace.getBounds());
        // The box is widened to the full scene z range, as in extract, so that geometry at other
        // heights still projects onto the face.
        setZExtents(faceBox, searchNodes.getMinZ(), searchNodes.getMaxZ());
        AABoxTest test = new AABoxTest(faceBox, 1E-6);
        CollResult result = new CollResult(ImportedGeom.class);
        d.geomLocation.getLocator().find((ITest) test, result, d_searchHidden);
        for (ImportedGeom ig : (Collection<ImportedGeom>) (Collection<?>) result.coll)
        {
            if (curvesUsed.contains(ig)) continue;
            
            // iterate over curves
            for (LineSeg curve : getProjCurves(ig, proj))
                GeomUtil.addCurveToModel(curve, model, INNER_GROUP);

            // get rid of faces that we don't need
            if (model.getFaces().size() > 1)
            {
                // The pick face is looked up again after each addition, because new curves can
                // split it.
                Face newFace = model.findFace(d_pickLoc);
                // copy, since deleting faces modifies the model's face list
                List<Face> tmpRef = new ArrayList<Face>(model.getFaces());
                for (Face f : tmpRef)
                    if (f != newFace) model.deleteFace(f, true, true);
            }
        }
        
        // closes gaps and looks for face
        return closeGaps(model);
    }
    
    private static List<LineSeg> getProjCurves(ImportedGeom ig, Matrix4d proj)
    {
        Collection<LineSeg> orig = getCurves(ig);
        List<LineSeg> projected = new ArrayList<LineSeg>(orig.size());
        for (LineSeg line : orig)
            projected.add(line.transform(proj, false));
        return projected;
    }
    
    /** Determines another set of geometry to search. */
    private Collection<ImportedGeom> getSearchSet(MerlinData d, AABox scene, int step, int MAX_STEP,
                                    final Set<ImportedGeom> curvesUsed)
        throws CancelledException
    {
        // search area grows with the step as a fraction of the given box's width and depth
        double sceneWidth = scene.getWidth();
        double sceneDepth = scene.getDepth();
        
        // Example: step 25 of 100 on a 40 by 10 box gives a half size of max(10, 2.5) = 10.
        double stepPercent = (double)step / (double)MAX_STEP;
        
        double expandWidth = sceneWidth * stepPercent;
        double expandDepth = sceneDepth * stepPercent;
        double delta = Math.max(expandWidth, expandDepth);
        
        AABox test = new AABox(
            d_pickLoc.x - delta, d_pickLoc.y - delta, scene.getMinZ(),
            d_pickLoc.x + delta, d_pickLoc.y + delta, scene.getMaxZ()
        );
        AABoxTest abTest = new AABoxTest(test, 1E-6);
        
        final List<ImportedGeom> resGeoms = new ArrayList<ImportedGeom>();
        IResult<IGeomSource> result = new IResult<IGeomSource>()
        {
            @Override
            public void mark(IGeomSource res, Containment kind)
            {
                // Excludes geometry that is not imported and geometry already added. Later steps
                // therefore return only new candidates.
                if (!(res instanceof ImportedGeom) || curvesUsed.contains(res)) return;
                resGeoms.add((ImportedGeom)res);
            }
        };
        
        d.geomLocation.getLocator().find((ITest) abTest, result, d_searchHidden);
        // Returns the shared immutable empty list when nothing was found. Callers must not modify
        // the result.
        return resGeoms.isEmpty() ? Collections.<ImportedGeom>emptyList() : resGeoms;
    }
    
    private static Collection<LineSeg> getCurves(ImportedGeom ig)
    {
        // This is the line segment conversion tolerance passed to convertToLineSegs.
        // ExtractFloor2DSel uses the same value of 0.1.
        final double TOL = 1E-1;
        return melvotra.geometry.objs.GeomUtil.convertToLineSegs(TOL, ig.getGeom());
    }
    
    private Collection<ImportedGeom> sortGeoms(Collection<ImportedGeom> geoms)
        throws CancelledException
    {
        // iterate through geoms, getting how close to the nearest line it is
        
        TreeMap<Double, ImportedGeom> treeMap = new TreeMap<Double, ImportedGeom>();
        Point3d pickLoc = d_pickLoc;
        Vector3d upVec = new Vector3d(0, 0, 1);
        Point3d outputLoc0 = new Point3d();
        Point3d outputLoc1 = new Point3d();
        for (ImportedGeom ig : geoms)
        {
            double distSqr = Double.MAX_VALUE;
            
            for (LineSeg curve : getCurves(ig))
            {
                checkCancelled();
                
                // Only segments that lineLineSegProximity accepts contribute a distance. Distances
                // are squared, so they keep the same order.
                if (Inter3D.lineLineSegProximity(outputLoc0, outputLoc1, pickLoc, upVec, 
                        curve.evaluate(0), curve.evaluate(1)))
                {
                    double dist = outputLoc0.distanceSquared(outputLoc1);
                    if (dist < distSqr) distSqr = dist;
                }
            }
            
            // Geometry with no qualifying segment is dropped. Two geometries at the same distance
            // share one key, so the later one replaces the earlier.
            if (distSqr != Double.MAX_VALUE)
                treeMap.put(distSqr, ig);
        }
        
        return treeMap.values();
    }
}
