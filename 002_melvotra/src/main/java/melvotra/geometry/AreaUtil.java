/*
 * Computes and restructures java.awt.geom.Area regions: it measures area by triangulating the
 * outline, builds a containment tree of boundary loops, splits areas into separate components, and
 * forms a union by walking a graph of boundary pieces. getBoundaryLoops reads the Area's path
 * iterator into Loop objects and nests each loop under the tightest loop that contains it.
 * toParametrics, toSimpleAreas, separateUnconnectedAreas and union all start from that tree. union
 * turns both areas' loops into segments, splits them where they meet into LoopEdges that share
 * LoopVerts keyed by rounded coordinates, and traces closed paths starting from edges classified
 * as exiting. It then adds the loops that meet nothing, according to how deep they sit in the
 * other area's tree. Containment tests use one interior sample point from findPointInPoly.
 */
package melvotra.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class AreaUtil {
    /**
     * Decimal places to which points are rounded before they serve as HashMap keys, so endpoints
     * computed from different segments that differ only by floating-point noise resolve to the
     * same LoopVert.
     */
    private static final int ROUND_DECIMALS = 6;

    /**
     * Orders doubles through theUtil.compare, using the tolerance fixed at construction.
     */
    private static class TolComp implements Comparator<Double> {
        private final double tol;
        
        public TolComp(double tol) {
            this.tol = tol;
        }
        
        @Override
        public int compare(Double o1, Double o2) {
            return theUtil.compare(o1, o2, this.tol);
        }
    }
    
    /**
     * Sums the triangle areas of a mesh built from the transformed outline, with curves
     * approximated within curveError and points merged within eqtol; an empty area returns 0
     * without building a mesh.
     */
    public static double area(Area a, AffineTransform xform, double curveError, double eqtol) {
        if(a.isEmpty()) {
            return 0;
        }
        
        double totalArea = 0;
        TriangulatorInfo ti = AreaUtil.triangulate(a, xform, curveError, eqtol);
        // ti.triangles is a flat index array, so each run of three consecutive entries indexes the
        // corners of one triangle in ti.points.
        for(int i=0; i<ti.triangles.length; i+=3) {
            Point2d p1 = ti.points[ti.triangles[i+0]];
            Point2d p2 = ti.points[ti.triangles[i+1]];
            Point2d p3 = ti.points[ti.triangles[i+2]];
            totalArea += Util2D.triArea(p1, p2, p3);
        }
        return totalArea;
    }
    
    /**
     * Finds a point inside the closed loop of segments, or null for an empty loop. It casts lines
     * through the middle of the first segment in up to ten random directions and returns the
     * midpoint of the first inside span longer than tol. If every attempt fails, it returns the
     * boundary point itself.
     */
    private static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol) {
        if(poly.isEmpty()) {
            return null;
        }

        // The ray origin lies on the boundary, so every line through it yields at least one span
        // that starts or ends at this point.
        Point2d startPoint = poly.get(0).get(0.5);
        
        // The fixed seed makes the chosen directions, and so the sample point, repeatable for the
        // same input loop.
        Random rand = new Random(0);
        for(int i=0; i<10; i++) {
            Vector2d rvec = randomVec(rand);
            List<double[]> trimmed = trimLineToPoly(poly, startPoint, rvec, tol);
            for(double[] seg : trimmed) {
                if(!theUtil.eq(seg[0], seg[1], tol)) {
                    double midt = (seg[0] + seg[1]) * 0.5;
                    return Util2D.linePoint(startPoint, rvec, midt);
                }
            }
        }
        
        //couldn't find point, use start point
        return startPoint;
    }
    
    /**
     * Each component is uniform in [-0.5, 0.5); the loop rejects the zero vector, which defines no
     * line direction.
     */
    private static Vector2d randomVec(Random rand) {
        double x=0, y=0;
        while(x == 0 && y == 0) {
            x = rand.nextDouble() - 0.5;
            y = rand.nextDouble() - 0.5;
        }
        return new Vector2d(x, y);
    }
    
    /**
     * Returns the parameter intervals [t0, t1] along the line l1 + t*ldir that lie inside the
     * loop, by sorting the line parameters of all boundary crossings and pairing them in order.
     * Each entry from getLineIsects is read as {segment parameter, line parameter}.
     */
    public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d l1, Vector2d ldir, double tol) {
        // Keeps crossings sorted by line parameter, with values within tol treated as ordered
        // rather than merged.
        TreeSet<Double> sortedIsects = new TreeSet(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                int compare = theUtil.compare(o1, o2, tol);
                if(compare == 0) {
                    return -1; //never equal, so duplicate values are kept
                } else {
                    return compare;
                }
            }
        });
        
        // A crossing exactly at a segment end is reported by both segments that share that vertex,
        // so the end cases below decide which of the two reports counts.
        for(IParametric2D seg : poly) {
            List<double[]> isects = seg.getLineIsects(l1, ldir, tol);
            for(double[] isect : isects) {
                boolean comp0 = theUtil.eq0(isect[0], tol);
                boolean comp1 = theUtil.eq(isect[0], 1.0, tol);
                // At t=0 the tangent points from the vertex into the segment; at t=1 it is negated
                // so it also points from the vertex into the segment. Only a segment leaving the
                // vertex on the positive-cross side of ldir counts the hit. When the line passes
                // through the boundary, the two neighbours lie on opposite sides and exactly one
                // counts. When it only grazes the vertex, both lie on the same side, so zero or
                // two count and the parity stays even.
                if(comp0 || comp1) {
                    Vector2d tan = seg.getTangent(isect[0]);
                    if(comp1) {
                        tan.negate();
                    }

                    double cross = Util2D.cross(ldir, tan);
                    if(theUtil.gt0(cross, tol)) {
                        sortedIsects.add(isect[1]);
                    }
                } else {
                    sortedIsects.add(isect[1]);
                }
            }
        }
        
        // Zero or one crossing gives no interval. An odd count falls back to one interval from the
        // first crossing to the last. An even count pairs neighbours: sorted {-2, -1, 3, 5} gives
        // [-2, -1] and [3, 5].
        if(sortedIsects.isEmpty()) {
            return Collections.EMPTY_LIST;
        } else if(sortedIsects.size() == 1) {
            System.err.println("Encountered 1 intersection during line to poly trim.");
            return Collections.EMPTY_LIST;
        } else if((sortedIsects.size() % 2) != 0) {
            System.err.println("Encounterd odd number of intersections during line to poly trim");
            return Arrays.asList(new double[][] {
                new double[] { sortedIsects.first(), sortedIsects.last() }
            });
        } else {
            ArrayList<double[]> validIsects = new ArrayList();
            double[] isects = theUtil.toDoubleArray(sortedIsects);
            // The bound length-1 with a step of 2 visits each pair exactly once when the count is
            // even.
            for(int i=0; i<isects.length-1; i+=2) {
                validIsects.add(new double[] { isects[i], isects[i+1] });
            }
            validIsects.trimToSize();
            return validIsects;
        }
    }

    /**
     * Builds a constrained mesh from the outline after transform and curve approximation within
     * error. Each path step becomes a straight edge, and points are merged within eqtol. The mesh
     * is then filled with the even-odd rule, so regions inside an odd number of loops are kept and
     * holes are left empty.
     */
    public static TriangulatorInfo triangulate(Area area, AffineTransform xform, double error, double eqtol) {
        MeshBuilder meshBuilder = new MeshBuilder(eqtol);

        // The coords array holds only one point, so this loop depends on the iterator yielding no
        // curve segments.
        PathIterator path = ShapeUtil.getPathIterator(area, xform, error);
        double[] coords = new double[2];
        Point2d firstPoint = null;
        Point2d lastPoint = null;
        // Every step other than MOVETO and CLOSE is taken as a straight edge from the previous
        // point to the new one.
        while(!path.isDone()) {
            int type = path.currentSegment(coords);

            switch(type) {
            case PathIterator.SEG_MOVETO:
                // The first point of each subpath is remembered so that CLOSE can add the edge
                // back to it.
                firstPoint = new Point2d(coords[0], coords[1]);
                lastPoint = firstPoint;
                break;
            case PathIterator.SEG_CLOSE:
                // CLOSE adds the closing edge only; the next subpath resets both points at its
                // MOVETO.
                meshBuilder.addEdge(lastPoint, firstPoint);
                break;
            default:
                Point2d currPoint = new Point2d(coords[0], coords[1]);
                meshBuilder.addEdge(lastPoint, currPoint);
                lastPoint = currPoint;
                break;
            }
            path.next();
        }        
        Mesh dmesh = meshBuilder.build();
        dmesh.triangulateEvenOdd(0);
        return dmesh.getOutput();
    }
    
    //rebuilds the area from a general path of its outline
    public static void cleanupArea(Area a) {
        // The outline must be copied before reset, because reset empties the same Area that the
        // copy is taken from.
        Path2D.Double gp = new Path2D.Double(a);
        a.reset();
        a.add(new Area(gp));
    }
    
    public static List<List<IParametric2D>> toParametrics(Area area, AffineTransform xform, double curveTol) {
        return toParametrics(getBoundaryLoops(area), xform, curveTol);
    }

    /**
     * Pops loops from a stack and pushes their children, so every loop at every depth, filled
     * outline or hole, becomes one segment list. The result is flat, and the nesting is no longer
     * recorded.
     */
    public static List<List<IParametric2D>> toParametrics(List<Loop> loops, AffineTransform xform, double curveTol) {
        List<List<IParametric2D>> parms = new ArrayList<List<IParametric2D>>();
        // Stack extends Vector, so addAll pushes the roots and pop takes the last one first.
        Stack<Loop> loopStack = new Stack<Loop>();
        loopStack.addAll(loops);
        while(!loopStack.isEmpty()) {
            Loop loop = loopStack.pop();
            Path2D.Double path = new Path2D.Double();
            loop.addToPath(path);
            parms.add(ShapeUtil.getBoundary2D(path, xform, curveTol));
            loopStack.addAll(loop.children);
        }
        return parms;
    }

    /**
     * One filled outline together with the outlines of the holes directly inside it.
     */
    public static class ComponentArea {
        public final Path2D.Double posComp;
        public final Collection<Path2D.Double> negComps;
        
        public ComponentArea(Path2D.Double posComp, Collection<Path2D.Double> negComps) {
            this.posComp = posComp;
            this.negComps = negComps;
        }
    }
    
    /**
     * Splits an area into filled outlines, each paired with its own holes; islands inside holes
     * become components of their own.
     */
    public static List<ComponentArea> toSimpleAreas(Area area) {
        List<ComponentArea> simpleAreas = new ArrayList<ComponentArea>();
        toSimpleAreas(simpleAreas, getBoundaryLoops(area));
        return simpleAreas;
    }

    /**
     * Loops in posLoops are filled outlines and their children are holes. The holes' children are
     * filled again, so the method recurses on them. A square with a hole that contains an island
     * yields two ComponentAreas.
     */
    private static void toSimpleAreas(List<ComponentArea> sis, Collection<Loop> posLoops) {
        for(Loop posLoop : posLoops) {
            Path2D.Double posArea = posLoop.toPath();
            
            List<Path2D.Double> negAreas = new ArrayList();
            for(Loop negLoop : posLoop.children) {
                negAreas.add(negLoop.toPath());
            }
            sis.add(new ComponentArea(posArea, negAreas));
            
            for(Loop negLoop : posLoop.children) {
                toSimpleAreas(sis, negLoop.children);
            }
        }
    }
    
    /**
     * One path step copied from a PathIterator; six coordinates give room for a cubic step's two
     * control points and end point.
     */
    private static class PathCommand {
        public int type;
        public double[] coords = new double[6];
    }
    
    /**
     * One closed subpath of an area's outline. path serves containment tests, commands replay the
     * subpath, children are the loops nested directly inside it, and points holds the end points
     * gathered when the loop closes.
     */
    private static class Loop {
        public final Path2D.Double path;
        public final List<PathCommand> commands = new ArrayList();
        public final List<Loop> children = new ArrayList();
        public Set<Point2d> points;
        
        /**
         * Uses the winding rule of the iterator the loop was read from.
         */
        public Loop(int windingRule) {
            path = new Path2D.Double(windingRule);
        }
        
        /**
         * Tests a single point strictly inside the other loop rather than its boundary, so loops
         * that share boundary stretches are judged by their interiors. The other loop's segments
         * are taken with no transform and zero curve tolerance.
         */
        public boolean contains(Loop loop) {
            List<IParametric2D> parms = ShapeUtil.getBoundary2D(loop.path, null, 0.0);
            Point2d testPoint = findPointInPoly(parms, 1E-6);
            return path.contains(testPoint.x, testPoint.y);
        }
        
        /**
         * Returns a new path holding only this loop.
         */
        public Path2D.Double toPath() {
            Path2D.Double path = new Path2D.Double();
            addToPath(path);
            return path;
        }

        /**
         * Replays the stored steps onto an existing path, so several loops can be collected as
         * subpaths of one path.
         */
        public void addToPath(Path2D.Double path) {
            for(PathCommand command : commands) {
                switch(command.type) {
                    case PathIterator.SEG_MOVETO:
                        path.moveTo(command.coords[0], command.coords[1]);
                        break;
                    case PathIterator.SEG_LINETO:
                        path.lineTo(command.coords[0], command.coords[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        path.quadTo(command.coords[0], command.coords[1], 
                                    command.coords[2], command.coords[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        path.curveTo(command.coords[0], command.coords[1], 
                                     command.coords[2], command.coords[3],
                                     command.coords[4], command.coords[5]);
                        break;
                    case PathIterator.SEG_CLOSE:
                        path.closePath();
                        break;
                }
            }
        }
        
        /**
         * Even levels (0, 2, …) are filled outlines and odd levels are holes. Each even loop
         * starts its own path, and its odd children append into that path before it becomes an
         * Area. Grandchildren start fresh paths of their own. For outer O, hole H and island I,
         * the result is Area(I) first and then Area(O+H).
         */
        public void createAreas(Collection<Area> areas, Path2D.Double path, int level) {
            boolean isEvenPath = (level % 2) == 0;

            // A fresh path here keeps an island separate from the outline whose hole it sits in.
            if(isEvenPath) {
                path = new Path2D.Double();
            }

            addToPath(path);
            
            int nextLevel = level + 1;
            // Children recurse before the Area is built, so the holes are already in the path when
            // it is built.
            for(Loop child : children) {
                child.createAreas(areas, path, nextLevel);
            }
            
            // Odd levels only add to their parent's path; the Area is made by the even-level loop
            // that owns the path.
            if(isEvenPath) {
                areas.add(new Area(path));
            }
        }
    }
    
    /**
     * Reads the x, y pair that starts at index begin.
     */
    private static Point2d getCoords(double[] arr, int begin) {
        return new Point2d(arr[begin + 0], arr[begin + 1]);
    }
    
    /**
     * Collects the end point of each step, the last coordinate pair for curves, so control points
     * are left out. CLOSE adds nothing, and equal points collapse in the HashSet.
     */
    private static Set<Point2d> getPathPoints(Collection<PathCommand> commands) {
        Set<Point2d> points = new HashSet();
        for(PathCommand command : commands) {
            switch(command.type) {
                case PathIterator.SEG_MOVETO:
                    points.add(getCoords(command.coords, 0));
                    break;
                case PathIterator.SEG_LINETO:
                    points.add(getCoords(command.coords, 0));
                    break;
                case PathIterator.SEG_QUADTO:
                    points.add(getCoords(command.coords, 2));
                    break;
                case PathIterator.SEG_CUBICTO:
                    points.add(getCoords(command.coords, 4));
                    break;
                case PathIterator.SEG_CLOSE:
                    break;
            }
        }
        return points;
    }
    
    /**
     * Reads each subpath of the area into a Loop, then nests every loop under the tightest other
     * loop that contains it. It returns the roots, which are loops contained in no other loop.
     */
    public static List<Loop> getBoundaryLoops(Area area) {
        PathIterator it = area.getPathIterator(null);
        
        int rule = it.getWindingRule();
        if(rule == PathIterator.WIND_EVEN_ODD) {
            //todo - generate an error!!!
            return null;
        }

        // A LinkedList keeps the iterator removals below cheap.
        List<Loop> loops = new LinkedList<Loop>();
        
        Loop currentLoop = null;
        // Each MOVETO starts a new Loop. Every later step is added to both the loop's Path2D, for
        // containment tests, and its command list, for replay.
        while(!it.isDone()) {
            PathCommand command = new PathCommand();
            command.type = it.currentSegment(command.coords);
            switch(command.type) {
                case PathIterator.SEG_MOVETO:
                    currentLoop = new Loop(it.getWindingRule());
                    loops.add(currentLoop);
                    currentLoop.path.moveTo(command.coords[0], command.coords[1]);
                    currentLoop.commands.add(command);
                    break;
                case PathIterator.SEG_LINETO:
                    currentLoop.path.lineTo(command.coords[0], command.coords[1]);
                    currentLoop.commands.add(command);
                    break;
                case PathIterator.SEG_QUADTO:
                    currentLoop.path.quadTo(command.coords[0], command.coords[1],
                                            command.coords[2], command.coords[3]);
                    currentLoop.commands.add(command);
                    break;
                case PathIterator.SEG_CUBICTO:
                    currentLoop.path.curveTo(command.coords[0], command.coords[1],
                                             command.coords[2], command.coords[3],
                                             command.coords[4], command.coords[5]);
                    currentLoop.commands.add(command);
                    break;
                case PathIterator.SEG_CLOSE:
                    currentLoop.path.closePath();
                    currentLoop.commands.add(command);
                    // The loop's end points are gathered once its closing step arrives.
                    currentLoop.points = getPathPoints(currentLoop.commands);
                    break;
            }
            it.next();
        }
        
        // The removal goes through the outer iterator, which keeps the outer iteration valid. A
        // loop is attached to its tightest container among all loops.
        List<Loop> allLoops = new ArrayList<Loop>(loops);
        for(Iterator<Loop> loopIt1=loops.iterator(); loopIt1.hasNext();) {
            Loop l1 = loopIt1.next();
            Loop parent = null;
            
            // Candidates come from the allLoops copy, so loops already moved under a parent are
            // still considered as parents.
            for(Iterator<Loop> loopIt2=allLoops.iterator(); loopIt2.hasNext();) {
                Loop l2 = loopIt2.next();
                if(l1 != l2 ) {
                    // A candidate replaces the current parent only if it contains l1 and itself
                    // lies inside that parent. For nested A ⊃ B ⊃ C, C gets parent A first and
                    // then B. If B comes first, A is rejected because B does not contain A.
                    if(l2.contains(l1) && (parent == null || parent.contains(l2))) {
                        parent = l2;
                    }
                }
            } 
            // Each loop gets at most one parent, and loops with a parent leave the list, so it
            // ends up holding only roots.
            if(parent != null) {
                parent.children.add(l1);
                loopIt1.remove();
            }
        }

        return loops;
    }
    
    /**
     * Produces one Area per filled outline together with its holes, so pieces that do not touch,
     * including islands inside holes, become separate Areas.
     */
    public static Collection<Area> separateUnconnectedAreas(Area area) {
        List<Loop> loops = getBoundaryLoops(area);

        Collection<Area> areas = new ArrayList(loops.size());
        for(Loop parentLoop : loops) {
            parentLoop.createAreas(areas, null, 0);
        }
        
        return areas;
    }
    
    /**
     * Works on a clone because intersect changes the Area it is called on; areas that only share
     * an edge enclose nothing in common and report no overlap.
     */
    public static boolean overlap(Area a1, Area a2) {
        a1 = (Area)a1.clone();
        a1.intersect(a2);
        return !a1.isEmpty();
    }
    
    /**
     * With a nonzero tol, counts as overlap only when the common region's area exceeds tol.
     * Example: an intersection of area 1e-9 with tol 1e-6 gives false. A tol of 0 falls back to
     * the exact test.
     */
    public static boolean overlap(Area a1, Area a2, double curveError, double tol) {
        if(tol == 0.0) {
            return overlap(a1, a2);
        }
        
        a1 = (Area)a1.clone();
        a1.intersect(a2);
        // tol serves both as the point-merge tolerance of the mesh and as the area threshold.
        double area = area(a1, null, curveError, tol);
        if(area > tol) {
            return true;
        }
        return false;
    }

    //union two Areas using a loop topology
    public static Area union(Area a1, Area a2) {
        // Identical areas return a copy of the first without building the edge graph.
        if(a1.equals(a2)) {
            return (Area)a1.clone();
        }
        
        // Both areas become loop trees, then flat segment lists with no transform and zero curve
        // tolerance; the trees are kept for the depth tests below.
        List<Loop> loops1 = getBoundaryLoops(a1);
        List<Loop> loops2 = getBoundaryLoops(a2);
        
        List<List<IParametric2D>> a1Loops = toParametrics(loops1, null, 0);
        List<List<IParametric2D>> a2Loops = toParametrics(loops2, null, 0);
        
        List<List<IParametric2D>> nonIntersect1 = new ArrayList();
        List<List<IParametric2D>> nonIntersect2 = new ArrayList();
        
        // Builds the shared vertex and edge graph. It returns the vertices in graph components
        // that contain a crossing, and fills the two lists with loops that touch none.
        Collection<LoopVert> verts = getIsects(a1Loops, a2Loops, nonIntersect1, nonIntersect2);
        
        // Tracing starts only from edges judged exiting at their start vertex.
        Collection<LoopEdge> exitingEdges = getExitingEdges(verts);
        
        Path2D.Double path = new Path2D.Double();
        // Each pass traces one closed outline. It starts at an exiting edge's first vertex and
        // follows nextEdge from each end vertex until it returns to the start.
        while(!exitingEdges.isEmpty()) {
            LoopEdge exitEdge = exitingEdges.iterator().next(); 
            LoopVert firstVert = exitEdge.v1;
            path.moveTo(firstVert.p.x, firstVert.p.y);
            
            LoopEdge edge = exitEdge;
            while(true) {
                // Each traversed edge is dropped from the exiting set, so the same outline is
                // never started twice.
                edge.parm.append(path);
                exitingEdges.remove(edge);
                // Disconnecting happens only after nextEdge has run, because nextEdge looks up the
                // incoming edge's own angle bucket at v2 and expects it to be present.
                if(edge.v2 == firstVert) {
                    edge.disconnect();
                    path.closePath();
                    break;
                } else {
                    LoopEdge nedge = edge.v2.nextEdge(edge);
                    edge.disconnect();
                    assert(nedge != null);
                    assert(nedge != edge);
                    edge = nedge;
                }
            }
        }

        // An a1 loop that meets nothing lies either outside every a2 loop (level -1) or within one
        // a2 loop at some depth. Odd depth means inside an a2 hole, so the loop is not covered and
        // is kept; even depth means inside a filled part of a2, so it is dropped.
        for(List<IParametric2D> loop1 : nonIntersect1) {
            int parentLevel = findImmediateParentLevel(loops2, loop1);
            if(parentLevel == -1 || (parentLevel % 2) == 1) {
                //outside of a2 if parentLevel == -1
                //-or-inside of an odd level poly in a2
                
                ShapeUtil.appendAsSubPath(path, loop1);
            }
        }
        
        // The same depth rule applies to loops of a2 against a1's tree.
        for(List<IParametric2D> loop2 : nonIntersect2) {
            int parentLevel = findImmediateParentLevel(loops1, loop2);
            if(parentLevel == -1 || (parentLevel % 2) == 1) {
                ShapeUtil.appendAsSubPath(path, loop2);
            }
        }
        
        return new Area(path);
    }
    
    /**
     * Walks down the loop tree from the roots, at each level stepping into the first loop that
     * contains a sample point inside parmLoop, and counts the depth. The result is -1 when no root
     * contains the point, 0 inside a root, and 1 inside one of its holes. An empty loop has no
     * sample point and gives -1.
     */
    private static int findImmediateParentLevel(List<Loop> topLoops, List<IParametric2D> parmLoop) {
        Point2d testPoint = findPointInPoly(parmLoop, 1E-6);
        if(testPoint == null) {
            return -1;
        }
        
        int level = -1;
        
        List<Loop> nextLoops = topLoops;
        // The labelled continue restarts the scan at the contained loop's children; a level where
        // no loop contains the point leaves nextLoops null and ends the walk.
        outer: while(nextLoops != null) {
            List<Loop> currLoops = nextLoops;
            nextLoops = null;
            for(Loop l : currLoops) {
                if(l.path.contains(testPoint.x, testPoint.y)) {
                    nextLoops = l.children;
                    level++;
                    continue outer;
                }
            }
        }
        
        return level;
    }
    
    /**
     * A graph vertex whose incident edges are bucketed by the angle, from the +x axis, of their
     * direction away from the vertex. One bucket can hold several edges at exactly the same angle,
     * such as overlapping pieces of both areas.
     */
    private static class LoopVert {
        private static final Vector2d s_baseDir = new Vector2d(1,0);
        
        /**
         * Keys are exact doubles, so only identically computed angles share a bucket.
         */
        private final TreeMap<Double, List<LoopEdge>> edges = new TreeMap();
        public final Point2d p;
        
        public LoopVert(Point2d p) {
            this.p = p;
        }
        
        /**
         * The key is the angle of the direction pointing away from this vertex, whether the edge
         * leaves or arrives here.
         */
        public void add(LoopEdge edge) {
            Vector2d dir = getRelativeDir(edge);
            double angle = Util2D.angle(s_baseDir, dir);
            List<LoopEdge> angleEdges = edges.get(angle);
            if(angleEdges == null) {
                angleEdges = new ArrayList(2);
                edges.put(angle, angleEdges);
            }
            angleEdges.add(edge);
        }

        /**
         * The angle is recomputed from the edge's geometry, so it matches the key used by add.
         * Empty buckets are removed so that lowerEntry and higherEntry only find live edges.
         */
        public void remove(LoopEdge edge) {
            Vector2d dir = getRelativeDir(edge);
            double angle = Util2D.angle(s_baseDir, dir);
            List<LoopEdge> angleEdges = edges.get(angle);

            assert(angleEdges != null);
            angleEdges.remove(edge);
            if(angleEdges.isEmpty()) {
                edges.remove(angle);
            }
        }
        
        /**
         * True when edges from both areas meet here. The -1 sentinel works because whichArea is 0
         * for the first area and 1 for the second.
         */
        public boolean isIntersectVert() {
            int baseArea = -1;
            
            for(List<LoopEdge> angleEdges : edges.values()) {
                for(LoopEdge edge : angleEdges) {
                    if(baseArea == -1) {
                        baseArea = edge.whichArea;
                    } else if(edge.whichArea != baseArea) {
                        return true;
                    }
                }
            }

            return false;
        }
        
        /**
         * An outgoing edge uses its start tangent, and an incoming edge uses its negated end
         * tangent, so both directions point away from this vertex.
         */
        private Vector2d getRelativeDir(LoopEdge edge) {
            if(edge.v1 == this) {
                return edge.parm.getTangent(0);
            } else {
                Vector2d dir = edge.parm.getTangent(1);
                dir.negate();
                return dir;
            }
        }
        
        /**
         * The neighbouring bucket in decreasing angle order, wrapping to the largest angle. With
         * keys {0.5, 2.0, 4.0} and currAngle 0.5 it returns the 4.0 bucket. The map must not be
         * empty.
         */
        private List<LoopEdge> nextEdges(double currAngle) {
            Map.Entry<Double, List<LoopEdge>> next = edges.lowerEntry(currAngle);
            return next == null ? edges.lastEntry().getValue() : next.getValue();
        }

        /**
         * The neighbouring bucket in increasing angle order, wrapping to the smallest angle.
         */
        private List<LoopEdge> prevEdges(double currAngle) {
            Map.Entry<Double, List<LoopEdge>> prev = edges.higherEntry(currAngle);
            return prev == null ? edges.firstEntry().getValue() : prev.getValue();
        }
        
        /**
         * Chooses how a trace continues after arriving here along prev, and returns null when prev
         * does not end here. It also gives up when an outgoing edge shares prev's angle, or when
         * the neighbouring bucket in decreasing angle holds an edge ending here. Otherwise it
         * returns that bucket's first edge.
         */
        public LoopEdge nextEdge(LoopEdge prev) {
            if(prev.v1 == this) {
                return null;
            } else {
                Vector2d dir = getRelativeDir(prev);
                double angle = Util2D.angle(s_baseDir, dir);
                List<LoopEdge> currEdges = edges.get(angle);

                assert(currEdges != null);
                // prev itself is in this bucket, so any edge here that starts at this vertex runs
                // back along prev.
                for(LoopEdge edge : currEdges) {
                    if(edge.v1 == this) {
                        return null;
                    }
                }

                // The nearest direction on the decreasing-angle side of the arriving edge is taken
                // as the continuation.
                List<LoopEdge> nextEdges = nextEdges(angle);

                for(LoopEdge next : nextEdges) {
                    if(next.v2 == this) {
                        return null;
                    }
                }
                return nextEdges.get(0); 
            }
        }

        /**
         * Mirror of nextEdge for an edge leaving here: it returns the edge that would feed into
         * next from the increasing-angle side. It returns null when next arrives here, when next's
         * bucket holds an incoming edge, or when the neighbouring bucket holds an outgoing one.
         */
        public LoopEdge prevEdge(LoopEdge next) {
            if(next.v2 == this) {
                return null;
            } else {
                Vector2d dir = getRelativeDir(next);
                double angle = Util2D.angle(s_baseDir, dir);
                List<LoopEdge> currEdges = edges.get(angle);

                assert(currEdges != null);
                for(LoopEdge edge : currEdges) {
                    if(edge.v1 != this) {
                        return null;
                    }
                }

                List<LoopEdge> prevEdges = prevEdges(angle);

                for(LoopEdge prev : prevEdges) {
                    if(prev.v1 == this) {
                        return null;
                    }
                }
                // Any edge here ends at this vertex, so a non-null result means next has an
                // incoming neighbour without conflicts.
                return prevEdges.get(0); 
            }
        }
        
        @Override
        public String toString() {
            return p.toString();
        }
    }
    
    /**
     * A directed piece of one area's boundary from v1 to v2; whichArea is 0 for the first area and
     * 1 for the second.
     */
    private static class LoopEdge {
        public final int whichArea;
        public final LoopVert v1, v2;
        public final IParametric2D parm;
        
        public LoopEdge(int whichArea, LoopVert v1, LoopVert v2, IParametric2D parm) {
            this.whichArea = whichArea;
            this.v1 = v1;
            this.v2 = v2;
            this.parm = parm;
        }
        
        /**
         * connect registers the edge in the angle buckets at both ends, and disconnect removes it
         * from both; for a remove to find its bucket, the geometry must not change in between.
         */
        public void connect() {
            v1.add(this);
            v2.add(this);
        }
        
        public void disconnect() {
            v1.remove(this);
            v2.remove(this);
        }
     
        @Override
        public String toString() {
            return "[LoopEdge: " + v1.p + " -> " + v2.p + "]";
        }
    }
    
    /**
     * An edge paired with a traversal direction; when positive is false the ends are swapped.
     */
    private static class LoopEdgeUse {
        public final LoopEdge edge;
        public final boolean positive;
        
        public LoopEdgeUse(LoopEdge edge, boolean positive) {
            this.edge = edge;
            this.positive = positive;
        }
        
        public LoopVert v1() {
            return positive ? edge.v1 : edge.v2;
        }

        public LoopVert v2() {
            return positive ? edge.v2 : edge.v1;
        }
    }
    
    /**
     * The steps run in order. Degenerate segments are dropped, segment starts become shared
     * vertices, and crossings between every first-area segment and every second-area segment are
     * inserted as split points. Edges are then built per area, the vertices connected to any
     * crossing are collected, and loops that touch none are set aside.
     */
    private static Collection<LoopVert> getIsects(List<List<IParametric2D>> a1Loops, 
                                                 List<List<IParametric2D>> a2Loops, 
                                                 List<List<IParametric2D>> nonIntersecting1, 
                                                 List<List<IParametric2D>> nonIntersecting2) {
        // Segments that fail isValid(1E-6) are dropped before any vertex is made.
        a1Loops = removeInvalidSegs(a1Loops);
        a2Loops = removeInvalidSegs(a2Loops);
        
        Map<Point2d, LoopVert> vertMap = new HashMap();
        List<List<ParmDiv>> area1Isects = initVerts(vertMap, a1Loops);
        List<List<ParmDiv>> area2Isects = initVerts(vertMap, a2Loops);
        
        getIsects(area1Isects, area2Isects, vertMap);
        constructEdges(0, area1Isects);
        constructEdges(1, area2Isects);
        
        Collection<LoopVert> isectVerts = getIsectVerts(vertMap.values());
        
        getNonIsectLoops(area1Isects, isectVerts, nonIntersecting1);
        getNonIsectLoops(area2Isects, isectVerts, nonIntersecting2);

        return isectVerts;
    }
    
    /**
     * Rounds the point so that equality checks use the same precision as vertex keys.
     */
    private static Point2d get(IParametric2D parm, double t) {
        return Util2D.round(parm.get(t), ROUND_DECIMALS);
    }
    
    /**
     * A segment with its split parameters in ascending order, each mapped to the vertex at that
     * point; it starts with only the two ends at 0 and 1.
     */
    private static class ParmDiv {
        public final IParametric2D parm;
        public final TreeMap<Double, LoopVert> divs;
        
        public ParmDiv(IParametric2D parm, LoopVert v1, LoopVert v2) {
            this.parm = parm;
            divs = new TreeMap();
            divs.put(0.0, v1);
            divs.put(1.0, v2);
        }
    }

    /**
     * Makes or reuses a vertex for each segment start, keyed by the rounded point but storing the
     * unrounded one. Segment i ends at the start vertex of segment i+1, wrapping around, so in a
     * three-segment loop the last segment ends at the first segment's vertex.
     */
    private static List<List<ParmDiv>> initVerts(Map<Point2d, LoopVert> vertMap, List<List<IParametric2D>> loops) {
        List<List<ParmDiv>> loopDivs = new ArrayList(loops.size());
        
        for(List<IParametric2D> loop : loops) {
            List<LoopVert> verts = new ArrayList(loop.size());
            for(IParametric2D parm : loop) {
                Point2d p = parm.get(0.0);
                
                //round verturs so they match
                Point2d rp = Util2D.round(p, ROUND_DECIMALS);
                LoopVert vert = vertMap.get(rp);
                if(vert == null) {
                    vert = new LoopVert(p);
                    vertMap.put(rp, vert);
                }
                verts.add(vert);
            }
            
            List<ParmDiv> divs = new ArrayList(loop.size());
            loopDivs.add(divs);
            for(int i=0; i<loop.size(); i++) {
                IParametric2D parm = loop.get(i);
                LoopVert v1 = verts.get(i);
                // The modulo closes the loop by tying the last segment's end to the first
                // segment's start.
                LoopVert v2 = verts.get((i+1) % verts.size());
                divs.add(new ParmDiv(parm, v1, v2));
            }
        }
        
        return loopDivs;
    }
    
    /**
     * Loops left with no valid segments are dropped entirely.
     */
    private static List<List<IParametric2D>> removeInvalidSegs(List<List<IParametric2D>> loops) {
        List<List<IParametric2D>> result = new ArrayList(loops.size());
        
        for(List<IParametric2D> loop : loops) {
            List<IParametric2D> resultLoop = new ArrayList(loop.size());
            for(IParametric2D parm : loop) {
                if(parm.isValid(1E-6)) {
                    resultLoop.add(parm);
                }
            }
            if(resultLoop.size() > 0) {
                result.add(resultLoop);
            }
        }
        return result;
    }
        
    /**
     * Checks every segment pair across the two areas. A reported crossing counts only if both
     * segments give the same rounded point, and that point's vertex is then shared by both
     * segments.
     */
    private static void getIsects(List<List<ParmDiv>> area1,
                                  List<List<ParmDiv>> area2,
                                  Map<Point2d, LoopVert> vertMap) {
                
        for(List<ParmDiv> loop1 : area1) {
            for(ParmDiv pd1 : loop1) {
                IParametric2D parm1 = pd1.parm;
                TreeMap<Double, LoopVert> parm1Isects = pd1.divs;
                
                for(List<ParmDiv> loop2 : area2) {
                    for(ParmDiv pd2 : loop2) {
                        IParametric2D parm2 = pd2.parm;
                        TreeMap<Double, LoopVert> parm2Isects = pd2.divs;

                        List<double[]> isects = isect(parm1, parm2);
                        for(double[] isect : isects) {
                            Point2d p1 = get(parm1, isect[0]);
                            Point2d p2 = get(parm2, isect[1]);
                            // Two results that disagree after rounding are discarded.
                            if(p1.equals(p2)) {
                                LoopVert v = vertMap.get(p1);
                                if(v == null) {
                                    v = new LoopVert(p1);
                                    vertMap.put(p1, v);
                                }
                                
                                // A vertex already on the segment, such as an end that matched at
                                // 0 or 1, is not added again. Otherwise its parameter is
                                // recomputed with getClosestT from the vertex point, which
                                // replaces the reported one.
                                if(!parm1Isects.containsValue(v)) {
                                    isect[0] = parm1.getClosestT(v.p);
                                    parm1Isects.put(isect[0], v);
                                }
                                
                                if(!parm2Isects.containsValue(v)) {
                                    isect[1] = parm2.getClosestT(v.p);
                                    parm2Isects.put(isect[1], v);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Cuts each segment at its sorted split parameters and connects one edge per consecutive pair.
     * With divs {0:A, 0.4:X, 1:B}, the edges are A→X over [0, 0.4] and X→B over [0.4, 1].
     */
    private static void constructEdges(int whichArea, List<List<ParmDiv>> area) {
        for(List<ParmDiv> loop : area) {
            for(ParmDiv pd : loop) {
                TreeMap<Double, LoopVert> parmVerts = pd.divs;
            
                double lastt = -1;
                LoopVert lastVert = null;
                for(Map.Entry<Double, LoopVert> entry : parmVerts.entrySet()) {
                    double t = entry.getKey();
                    LoopVert vert = entry.getValue();
                    
                    // The first entry, at t=0, only seeds lastt and lastVert; lastt's -1 is never
                    // used as a parameter.
                    if(t > 0) {
                        IParametric2D subseg = pd.parm.subsegment(lastt, t);
                        // Snapping the piece's ends to the vertex points makes neighbouring edges
                        // meet exactly.
                        subseg.setBegin(lastVert.p);
                        subseg.setEnd(vert.p);
                        
                        LoopEdge edge = new LoopEdge(whichArea, lastVert, vert, subseg);
                        edge.connect();
                    }
                    lastt = t;
                    lastVert = vert;
                }
            }
        }
    }
    
    /**
     * Flood-fills along edges from every vertex where the two areas meet. The result holds all
     * vertices in graph components that contain such a vertex, in identity-keyed sets.
     */
    private static Collection<LoopVert> getIsectVerts(Collection<LoopVert> allVerts) {
        Set<LoopVert> closed = new LinkedIdentityHashSet();
        Set<LoopVert> open = new LinkedIdentityHashSet();
        for(LoopVert vert : allVerts) {
            if(vert.isIntersectVert()) {
                open.add(vert);
            }
        }
        closed.addAll(open);
        
        // closed already holds the seeds, so each vertex enters open at most once.
        while(!open.isEmpty()) {
            LoopVert vert = open.iterator().next();
            open.remove(vert);

            for(List<LoopEdge> edges : vert.edges.values()) {
                for(LoopEdge edge : edges) {
                    LoopVert otherVert = edge.v1 == vert ? edge.v2 : edge.v1;
                    if(closed.add(otherVert)) {
                        open.add(otherVert);
                    }
                }
            }
        }
        return closed;
    }
    
    /**
     * A loop goes to nonIsectLoops when none of its split vertices, segment ends included, is in
     * the connected set; its original unsplit segments are returned.
     */
    private static void getNonIsectLoops(List<List<ParmDiv>> loops, Collection<LoopVert> isectVerts, List<List<IParametric2D>> nonIsectLoops) {
        for(List<ParmDiv> loop : loops) {
            boolean doesIsect = false;
            
            outer: for(ParmDiv pd : loop) {
                TreeMap<Double, LoopVert> parmIsects = pd.divs;

                for(LoopVert vert : parmIsects.values()) {
                    if(isectVerts.contains(vert)) {
                        doesIsect = true;
                        break outer;
                    }
                }
            }
            if(!doesIsect) {
                List<IParametric2D> parms = new ArrayList(loop.size());
                for(ParmDiv pd : loop) {
                    parms.add(pd.parm);
                }
                nonIsectLoops.add(parms);
            }
        }
    }
    
    /**
     * Gathers edges that leave one of the given vertices and are exiting there; the set drops an
     * edge seen from both its ends.
     */
    private static Collection<LoopEdge> getExitingEdges(Collection<LoopVert> verts) {
        Set<LoopEdge> exitEdges = new LinkedIdentityHashSet();
        for(LoopVert vert : verts) {
            for(List<LoopEdge> edges : vert.edges.values()) {
                for(LoopEdge edge : edges) {
                    if(isEdgeExiting(edge, vert)) {
                        exitEdges.add(edge);
                    }
                }
            }
        }
        return exitEdges;
    }
    
    /**
     * An edge counts as exiting only at its start vertex, and only when prevEdge finds a
     * conflict-free incoming edge beside it in angle order.
     */
    private static boolean isEdgeExiting(LoopEdge edge, LoopVert vert) {
        if(edge.v2 == vert) {
            return false;
        } else {
            LoopEdge prevEdge = vert.prevEdge(edge);
            if(prevEdge != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Gives parameter pairs {t on parm1, t on parm2} for two line segments. When they do not
     * cross, the two ends of each collinear shared stretch from getAlignedSegs are used as the
     * pairs.
     */
    private static List<double[]> isect(IParametric2D parm1, IParametric2D parm2) {
        if(parm1 instanceof LineSeg2D && parm2 instanceof LineSeg2D) {
            List<double[]> isects = parm1.getIsects(parm2, 1E-6);
            if(isects.isEmpty()) {
                // alignedSeg[0] holds the stretch's parameters on parm1 and alignedSeg[1] those on
                // parm2, so start matches start and end matches end.
                List<double[][]> align = parm1.getAlignedSegs(parm2, 1E-6);
                isects = new ArrayList(align.size()*2);
                for(double[][] alignedSeg : align) {
                    isects.add(new double[] { alignedSeg[0][0], alignedSeg[1][0] });
                    isects.add(new double[] { alignedSeg[0][1], alignedSeg[1][1] });
                }
                
                return isects;
            } else {
                return isects;
            }
        } else {
            return null;
        }
    }
}
