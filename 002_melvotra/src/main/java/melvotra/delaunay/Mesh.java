/*
 * Builds a constrained Delaunay triangulation of points in the plane, and can refine it into a
 * quality mesh and derive Voronoi cells clipped to the output region. Callers add points and
 * constraint edges, then call one of the triangulate methods. That method wraps all points in a
 * large frame triangle, inserts them one by one with edge flips, and forces each constraint in by
 * flipping the edges it crosses. It then floods nesting levels across constraint edges so a filter
 * can pick the output region, and optionally inserts segment splits and circumcenters until angle
 * and area limits hold. Triangles hold three corners and three neighbor handles, and a Handle
 * picks one edge A->B of a triangle, so every walk, split and flip is done by moving handles.
 * Vertex and triangle ids equal their 1-based positions in d_verts and d_tris, and the undo,
 * output and Voronoi code all index by that rule.
 */
package melvotra.delaunay;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;

import javax.vecmath.Point2d;

import org.junit.Assert;
import org.junit.Test;

import melvotra.util.Pair;

/**
 * One instance holds the input, the current mesh and the refinement queues; triangulate can run
 * again on the same instance because it drops the frame and refinement vertices of the previous
 * run before rebuilding, while the input points and edges stay.
 */
public class Mesh
{
    /**
     * Bit flags for the options argument of triangulate: OPTION_REFINE runs refine after
     * classification and OPTION_COLOR_DISPLAY runs colorTriangles; they combine with |, so 3 does
     * both.
     */
    public static final int OPTION_REFINE = 1, OPTION_COLOR_DISPLAY = 2;
    /**
     * Bit flags for getOutput: OUTOPT_ADJACENCY fills adjTris and OUTOPT_COLORS fills colors from
     * color2; 0 gives only points and triangles.
     */
    public static final int OUTOPT_ADJACENCY = 1, OUTOPT_COLORS = 2;

    private static final double UNUSED_AREA = Double.MAX_VALUE;

    /**
     * All vertices: the input points first, then the three frame vertices appended by init, then
     * points added by refinement; each id equals index plus one, which deleteVertex relies on when
     * it removes only the last one.
     */
    private List<Vertex> d_verts = new ArrayList<Vertex>();
    /**
     * All triangles of the current mesh except the outside one; each id equals index plus one, so
     * deleteTriangle may only remove the last entry, and Voronoi circumcenter indices line up with
     * triangle ids.
     */
    private List<Triangle> d_tris = new ArrayList<Triangle>(25000);
    /**
     * Constraint edges as 1-based vertex ids, forced into the mesh in list order by triangulate.
     */
    private List<Edge> d_edges = new ArrayList<Edge>();
    /**
     * Handle on the triangle beyond the frame; it is not in d_tris, its three edges are bonded to
     * the three frame edges, and findTriangle stops when a walk steps onto it.
     */
    private Handle d_outside;
    /**
     * The three frame vertices made by init; their ids mark frame-touching triangles as outside
     * (color 0) and tell triangulate where the input vertices end in d_verts.
     */
    private Vertex d_infV1, d_infV2, d_infV3;
    /**
     * Source of random starting samples for findTriangle with a null start; reseeded with 0 on
     * every triangulate, so runs on the same input take the same walks.
     */
    private Random d_random;
    /**
     * Cached, increasing indices into d_tris of the triangles with non-zero color; built lazily by
     * updateOutputTris and cleared only by init.
     */
    private int d_resultTris[];

    /**
     * Turned on by setMaxArea; while false, checkQuality ignores triangle area entirely, including
     * per-vertex maxArea values.
     */
    private boolean d_checkArea = false;
    private double d_maxArea = Double.MAX_VALUE;

    public static final double DEF_MIN_ANGLE = 20.0;
    /**
     * Smallest allowed angle in degrees; cos2min caches its squared cosine so checkQuality
     * compares without square roots or acos: for 20 degrees cosmin is about 0.9397 and cos2min
     * about 0.8830, and any triangle whose smallest angle has a larger squared cosine is too
     * sharp.
     */
    double minAngle = DEF_MIN_ANGLE;
    double cosmin = Math.cos(minAngle*Math.PI/180);
    double cos2min = cosmin*cosmin;

    // priority queue for bad quality triangles
    PriorityQueue<QTri> badTriQ = new PriorityQueue<QTri>();
    /**
     * FIFO of constraint segments found encroached; refine always takes from it before taking a
     * bad triangle from badTriQ.
     */
    Queue<QEdge> badEdgeQ = new ArrayDeque<QEdge>();
    /**
     * Handles that insertVertex flipped with swap2 for the latest inserted vertex, in flip order,
     * so undoVertex can pop and unswap them in reverse.
     */
    Deque<Handle> d_undoStack = new ArrayDeque<Handle>();
    /**
     * findTriangle code of the latest insertion, INTRIANGLE or ONEDGE, which picks between unsplit
     * and unsplitEdge when the insertion is undone.
     */
    int d_undoType = 0;
    /**
     * The two triangles created by the latest split or splitEdge; both have the new vertex as
     * their C corner and are the last two entries of d_tris until another triangle is created.
     */
    Handle d_undoVertexTri1, d_undoVertexTri2;
    // result values of insertVertex
    private static int SUCCESS = 0;
    /**
     * ENCROACHING means the vertex went in but a triangle around it has a constrained edge that
     * the vertex encroaches; refine answers by undoing the insertion.
     */
    private static int ENCROACHING = 1;
    /**
     * ERROR is returned when a flip meets a constrained edge; triangulate then stops and returns
     * false.
     */
    private static int ERROR = -1;

    /**
     * Voronoi points: first the circumcenter of each triangle in d_tris order, then edge midpoints
     * and region corners appended while cells are built; ids handed out are 1-based, list
     * positions 0-based.
     */
    private List<Point2d> d_voronoiVerts;
    /**
     * Midpoint of each mesh edge, keyed by its vertex id pair with the smaller id first, so the
     * cells on both sides of the edge reuse one point.
     */
    private Map<Pair<Integer,Integer>, Integer> d_voronoiMidPts;
    /**
     * One cell per non-frame vertex, each a list of 0-based indices into d_voronoiVerts in the
     * order the cell is walked.
     */
    private List<List<Integer>> d_polys;
    /**
     * Number of random samples for a null-start findTriangle; it only grows, and is kept at the
     * smallest value whose cube reaches the triangle count.
     */
    private int SAMPLES = 0;

    // findTriangle result codes:
    public static final int INTRIANGLE = 1;
    /**
     * Where findTriangle located a point: with ONEDGE the result handle's A->B edge holds the
     * point, with ONVERTEX its A corner is the point; INTRIANGLE and ONEDGE also serve as the undo
     * kinds.
     */
    public static final int ONEDGE = 2;
    public static final int ONVERTEX = 3;
    /**
     * OUTSIDE means the walk left the frame; insertVertex also returns it when refinement declines
     * a point.
     */
    public static final int OUTSIDE = 4;


    /**
     * Creates a vertex with no area cap of its own and appends it to d_verts.
     */
    private Vertex newVertex(double x, double y)
    {
        return newVertex(x, y, Double.MAX_VALUE);
    }

    /**
     * Appends the vertex and sets its id to the new list size, keeping ids equal to 1-based
     * positions; code that adds a vertex during triangulation must still insert it into the mesh
     * itself.
     */
    private Vertex newVertex(double x, double y, double maxArea)
    {
        Vertex v = new Vertex(x, y, maxArea);
        d_verts.add(v);
        v.id = d_verts.size();
        return v;
    }

    /**
     * Appends a triangle with id equal to the new list size and returns a handle with orient 0;
     * its neighbor slots stay empty until the caller bonds them.
     */
    private Handle newTriangle(Vertex a, Vertex b, Vertex c)
    {
        Triangle t = new Triangle(a, b, c);
        d_tris.add(t);
        t.id = d_tris.size();
        return new Handle(t, 0);

        // NOTE: triangle adjacencies set by caller
    }

    /**
     * Adds an input point without a per-point area cap; points must be added before triangulate,
     * which only inserts vertices that precede the frame vertices.
     */
    public void addPoint(double x, double y)
    {
        addPoint(x, y, Double.MAX_VALUE);
    }

    /**
     * maxArea caps the area of every triangle that has this point as a corner, but checkQuality
     * reads it only after setMaxArea has turned the area check on.
     */
    public void addPoint(double x, double y, double maxArea)
    {
        newVertex(x, y, maxArea);
    }
    // takes flat array of x, y, x, y
    public void addPoints(double... points)
    {
        // Values are read in x, y pairs; with assertions off, an odd last value is skipped because
        // the loop stops at length - 1.
        assert(points.length % 2 == 0);
        for(int m = 0; m < points.length - 1; m += 2)
        {
            addPoint(points[m], points[m + 1]);
        }
    }
    /**
     * Adds the points in iteration order, continuing the index count after any points added
     * earlier, so the k-th point here has index (earlier count + k) for addEdge.
     */
    public void addPoints(Collection<? extends Point2d> points)
    {
        for(Point2d pt : points)
        {
            addPoint(pt.x, pt.y);
        }
    }

    /**
     * Takes 0-based point indices and stores them 1-based to match Vertex ids; a constraint whose
     * direction from its start runs exactly through a neighboring vertex other than its end makes
     * triangulate return false.
     */
    public void addEdge(int v1, int v2)
    {
        d_edges.add(new Edge(v1+1, v2+1));
    }
    /**
     * Same pairing as addPoints: consecutive values form one edge, and an odd trailing value is
     * ignored when assertions are off.
     */
    public void addEdges(int... edges)
    {
        assert(edges.length % 2 == 0);
        for (int m = 0; m < edges.length - 1; m += 2)
        {
            addEdge(edges[m], edges[m+1]);
        }
    }
    // takes flat list of 0, 1, 2, 3, 4, ...
    public void addEdges(List <Integer> edges)
    {
        // A null list adds nothing; with an odd count the last index has no partner and is
        // dropped.
        if (edges == null) return;
        Iterator<Integer> it = edges.iterator();
        while(it.hasNext())
        {
            int ix1 = it.next(), ix2;
            if (it.hasNext())
            {
                ix2 = it.next();
                addEdge(ix1, ix2);
            }
        }
    }


    // put triangle in queue if bad quality and return squared cosine of smallest angle
    private double checkQuality(PriorityQueue<QTri> badTriQ, Handle tri)
    {
        // Color-0 triangles lie outside the output region and are never queued; 0 as a squared
        // cosine stands for a right angle.
        if (tri.tri.color == 0) return 0;
        Vertex v1 = tri.getA(), v2 = tri.getB(), v3 = tri.getC();
        Point2d a = v1.pt, b = v2.pt, c = v3.pt;
        double dxab = a.x - b.x, dyab = a.y - b.y; // a - b 
        double dxbc = b.x - c.x, dybc = b.y - c.y; // b - c 
        double dxca = c.x - a.x, dyca = c.y - a.y; // c - a 
        double dxab2 = dxab*dxab, dyab2 = dyab*dyab;
        double dxbc2 = dxbc*dxbc, dybc2 = dybc*dybc;
        double dxca2 = dxca*dxca, dyca2 = dyca*dyca;
        // Squared edge lengths; the smallest angle sits opposite the shortest edge, so only that
        // one angle's cosine is computed.
        double ab2 = dxab2 + dyab2, bc2 = dxbc2 + dybc2, ca2 = dxca2 + dyca2;
        double min2;
        Handle minAngleVertex;
        double cos2; // squared cosine of the smallest angle

        // Ties fall through to the later branches, so an equilateral triangle is measured at b;
        // with equal edges every choice gives the same cosine.
        if (ab2 < bc2 && ab2 < ca2)
        {
            // ab shortest: smallest angle at c
            min2 = ab2; minAngleVertex = tri.getHandleC();
            // The dot product of the two edge vectors meeting at c, squared and divided by both
            // squared lengths, is cos^2 of the angle at c; the sign of the dot is lost in the
            // square, which is harmless because the smallest angle is always acute.
            double C = (dxca*dxbc + dyca*dybc);
            cos2 = C*C / (ca2*bc2);
        }
        else if (bc2 < ca2)
        {
            // bc shortest: smallest angle at a
            min2 = bc2; minAngleVertex = tri;
            // Example: a(0,0), b(1,0), c(1,0.363) has bc shortest; the dot of (-1,0) and (1,0.363)
            // is -1, so cos2 = 1/(1*1.131769) = 0.8836, just above 0.8830 for 20 degrees, and the
            // triangle is queued.
            double A = (dxab*dxca + dyab*dyca);
            cos2 = A*A / (ab2*ca2);
        }
        else
        {
            // ca shortest: smallest angle at b
            min2 = ca2; minAngleVertex = tri.getHandleB();
            double B = (dxbc*dxab + dybc*dyab);
            cos2 = B*B / (bc2*ab2);
        }

        // do we need to split large triangles (for maxarea)?
        if (d_checkArea)
        {
            // Half the cross product of (a-b) and (b-c), positive for a counterclockwise triangle;
            // a(0,0), b(1,0), c(0,1) gives 0.5*((-1)(-1) - 0*1) = 0.5.
            double area = 0.5*(dxab*dybc - dyab*dxbc);
            // The limit is the smallest of the global limit and the caps of the three corners.
            double maxArea = d_maxArea;
            if (v1.maxArea < maxArea) maxArea = v1.maxArea;
            if (v2.maxArea < maxArea) maxArea = v2.maxArea;
            if (v3.maxArea < maxArea) maxArea = v3.maxArea;
            if (area > maxArea)
            {
                // The key is the squared shortest edge, so the priority queue hands out triangles
                // with the shortest shortest edge first; the three corners are copied so that any
                // later change to this triangle marks the entry stale.
                badTriQ.offer(new QTri(tri.tri, tri.tri.v[0], tri.tri.v[1], tri.tri.v[2], min2));
            }
        }

        // cos2 above cos2min means the smallest angle is below minAngle.
        if (cos2 > cos2min)
        {
            double area = 0.5*(dxab*dybc - dyab*dxbc);
            // skip if both edges at the smallest angle are constrained
            boolean constrained = minAngleVertex.isConstrained() && minAngleVertex.getHandleC().isConstrained();
            if (constrained)
            {
                System.out.println("Small input angle -- skipping refinement");
            }
            if (!constrained)
            {
                badTriQ.offer(new QTri(tri.tri, tri.tri.v[0], tri.tri.v[1], tri.tri.v[2], min2));
            }
        }

        // refine and insertVertex use only the queueing side effect; the value is for direct
        // callers such as the quality test.
        return cos2;
    }

    /**
     * Returns 1 when c lies on or inside the circle with diameter ab, tested as a non-positive dot
     * product of c->a and c->b (angle at c of 90 degrees or more); a(-1,0), b(1,0), c(0,0.9) gives
     * -1+0.81 = -0.19, so 1, while c(0,1.1) gives 0.21, so 0.
     */
    private int encroachSeg(Point2d a, Point2d b, Point2d c)
    {
        double v1x = a.x - c.x, v1y = a.y - c.y;
        double v2x = b.x - c.x, v2y = b.y - c.y;
        double dot = v1x*v2x + v1y*v2y;
        if (dot > 0) return 0;
        return 1;
    }

    // queue edge (both sides) if it is constrained and encroached; return true if queued
    private boolean checkEncroach(Queue<QEdge> badEdgeQ, Handle tri)
    {
        // Only this triangle's own apex C is tested against edge A->B; the apex on the other side
        // is tested when that triangle's handle is checked.
        Point2d a = tri.getA().pt, b = tri.getB().pt, c = tri.getC().pt;
        if (tri.isConstrained() && encroachSeg(a, b, c) == 1)
        {
            // Both directed copies are queued so the segment can be found from either side; once
            // one is split, the other's endpoints no longer match and refine skips it.
            badEdgeQ.offer(new QEdge(new Handle(tri.tri, tri.orient), tri.getA(), tri.getB()));
            Handle mate = tri.getNeighborA();
            badEdgeQ.offer(new QEdge(new Handle(mate.tri, mate.orient), tri.getB(), tri.getA()));
            return true;
        }
        return false;
    }

    // check all three edges of the triangle for encroachment
    private void checkEncroach(Queue<QEdge> badEdgeQ, Triangle tri)
    {
        // Orients 0, 1 and 2 select the edges v[0]->v[1], v[1]->v[2] and v[2]->v[0], covering
        // every edge of the triangle once.
        checkEncroach(badEdgeQ, new Handle(tri, 0));
        checkEncroach(badEdgeQ, new Handle(tri, 1));
        checkEncroach(badEdgeQ, new Handle(tri, 2));
    }


    // refine: do Ruppert's algorithm
    private boolean refine()
    {
        int n = d_verts.size();
        
        // fill up badQ
        for(Triangle tri : d_tris)
        {
            // Seeds both queues from the whole mesh; checkEncroach looks at every triangle
            // regardless of color, while checkQuality skips color-0 ones.
            checkEncroach(badEdgeQ, new Handle(tri, 0));
            checkEncroach(badEdgeQ, new Handle(tri, 1));
            checkEncroach(badEdgeQ, new Handle(tri, 2));
        }
        for(Triangle tri : d_tris)
        {
            // One handle per triangle is enough for quality because checkQuality measures the
            // smallest of all three angles.
            checkQuality(badTriQ, new Handle(tri, 0));
        }

        // loop while bad 
        while(!badTriQ.isEmpty() || !badEdgeQ.isEmpty())
        {
            // Encroached segments are always handled before bad triangles, so no circumcenter is
            // inserted while a known encroached segment is waiting.
            if (!badEdgeQ.isEmpty())
            {
                // encroached segments
                QEdge qedge = badEdgeQ.remove();
                // the queue may contain stale entries; skip if the edge changed
                if (qedge.tri.getA() == qedge.a && qedge.tri.getB() == qedge.b)
                {

                    // smallA or smallB is set when another constraint meets this segment at a or
                    // at b inside this triangle or its mate, found through the other edges of both
                    // triangles; only triangles with non-zero color count.
                    boolean smallA = false, smallB = false;
                    if (qedge.tri.tri.color != 0 && qedge.tri.getHandleC().isConstrained())
                    {
                        smallA = true;
                    }
                    if (qedge.tri.tri.color != 0 && qedge.tri.getHandleB().isConstrained())
                    {
                        smallB = true;
                    }
                    // The mate sees the segment as b->a, so its C edge ends at b and its B edge
                    // starts at a, which is why the flags are swapped compared with the two tests
                    // above.
                    Handle mate = qedge.tri.getNeighborA();
                    if (mate.tri.color != 0 && mate.getHandleC().isConstrained())
                    {
                        smallB = true;
                    }
                    if (mate.tri.color != 0 && mate.getHandleB().isConstrained())
                    {
                        smallA = true;
                    }
                    double ax = qedge.a.pt.x, ay = qedge.a.pt.y;
                    double bx = qedge.b.pt.x, by = qedge.b.pt.y;

                    // pick splitting location (halfway between endpoints)
                    double split = 0.5;
                    // pick splitting location that makes segment power of 2
                    if (smallA && smallB)
                    {
                        // With other segments at both ends, or at neither, the split is at the
                        // midpoint.
                        split = 0.5;
                    }
                    else if (smallA || smallB)
                    {
                        // With one shared endpoint the new point goes at a power-of-two distance
                        // from it, always between one third and two thirds of the length: len 5
                        // grows the power to 2, split 0.4 from a; len 0.4 halves it to 0.25, split
                        // 0.625.
                        double len = Math.sqrt((bx - ax)*(bx - ax) + (by - ay)*(by - ay));
                        double nearestpoweroftwo = 1;
                        while (len > 3*nearestpoweroftwo)
                        {
                            nearestpoweroftwo *= 2;
                        }
                        while (len < 1.5*nearestpoweroftwo)
                        {
                            nearestpoweroftwo *= 0.5 ;
                        }
                        split = nearestpoweroftwo/len;
                        // With smallB the same distance is measured from b, hence 1 - split.
                        if (smallB)
                        {
                            split = 1 - split;
                        }
                    }
                    Point2d ctr = new Point2d(ax + (bx-ax)*split, ay + (by-ay)*split);
                    // If the split point rounds onto an endpoint the segment cannot be split
                    // further; refine stops and returns false, and triangulate carries on to
                    // coloring.
                    if ((ctr.x == ax && ctr.y == ay) || (ctr.x == bx && ctr.y == by)) // underflow
                    {
                        System.out.println("Split edge too many times!"); 
                        return false;
                    }
                    // The split point is appended to d_verts first; splitEdge then puts it into
                    // the mesh.
                    Vertex v = newVertex(ctr.x, ctr.y);
                    // do split for encroached edge
                    Handle newtri[] = new Handle[2];
                    // splitEdge keeps the constraint flag on both halves, so the segment becomes
                    // two constrained pieces meeting at v.
                    splitEdge(qedge.tri, v, newtri);

                    // flip as many edges as possible to make result delaunay
                    Handle h1 = qedge.tri.getHandleC();
                    // After splitEdge qedge.tri is a,v,c, so h1 has the new vertex v as C; the
                    // loop flips the edge opposite v while its far apex lies in the circumcircle,
                    // and swap keeps the handle's A and C, so tri still faces v after each flip.
                    Handle start = h1, tri = h1;
                    while (true)
                    {
                        Vertex opp = tri.getNeighborA().getC();
                        Point2d a = tri.getA().pt, b = tri.getB().pt, c = tri.getC().pt;
                        // Constrained edges are never flipped; they are only checked for
                        // encroachment and quality like the others.
                        if (!tri.isConstrained() && GeomTests.inCircle(a, b, c, opp.pt) > 0)
                        {
                            if (!swap(tri)) return false;
                        }
                        else
                        {
                            // edge ok, check triangle and move on to the next one around v
                            checkEncroach(badEdgeQ, tri.tri); 
                            checkQuality(badTriQ, tri);
                            // Crosses edge B->C, which ends at v, and turns the neighbor to its B
                            // handle so v is C again; the loop ends on returning to the start
                            // handle, which stays valid because a flip keeps the handle's triangle
                            // and orient.
                            tri = tri.getNeighborB().getHandleB();
                            if (sameHandle(tri, start)) break;
                        }
                    }
                }
            }
            else // badTriQ
            {
                    // remove one of the triangles from badTriQ
                    QTri qtri = badTriQ.remove();
                    // valid?
                    Triangle tri = qtri.tri;
                    // The entry is stale if any corner differs from the snapshot, which also
                    // covers triangles removed by deleteTriangle, whose corners are set to null.
                    if (tri.v[0] == qtri.a && tri.v[1] == qtri.b && tri.v[2] == qtri.c) // ignore if changed
                    {
                        // The circumcenter becomes the new point, and the bad triangle is the
                        // search start, so locating it is a short walk.
                        Point2d ctr = circumcenter(new Handle(tri,0));
                        Vertex v = newVertex(ctr.x, ctr.y);
                        // insert new circumcenter vertex
                        int result = insertVertex(v, new Handle(tri,0), true);
                        if (result == Mesh.ENCROACHING)
                        {
                            // Taking the circumcenter back leaves the encroached segments it found
                            // in badEdgeQ, so the next iterations split those segments instead;
                            // queue entries for the removed triangles become stale.
                            undoVertex();
                        }
                    }
            }
        }


        return true;
    }

    /**
     * Debug check that prints a message for each triangle touching a frame vertex whose color is
     * not 0; it changes nothing.
     */
    private void CheckSuperTriColor()
    {
        for(Triangle tri : d_tris)
        {
            if ((tri.v[0].id == d_infV1.id || tri.v[0].id == d_infV2.id || tri.v[0].id == d_infV3.id ||
                 tri.v[1].id == d_infV1.id || tri.v[1].id == d_infV2.id || tri.v[1].id == d_infV3.id ||
                 tri.v[2].id == d_infV1.id || tri.v[2].id == d_infV2.id || tri.v[2].id == d_infV3.id)
                && tri.color != 0)
            {
                System.out.println(" bad color on outer triangle");
            }
        }
    }

    /**
     * Computes the circumcenter as a plus an offset built from the edge vectors b-a and c-a and
     * their squared lengths, divided by twice the orientation determinant; a(0,0), b(2,0), c(0,2)
     * gives numerators 8 and 8 and determinant 4, so (1,1). A degenerate triangle gives a zero
     * determinant and an infinite or NaN point.
     */
    private Point2d circumcenter(Handle tri)
    {
        Point2d a = tri.getA().pt, b = tri.getB().pt, c = tri.getC().pt;

        double xdo = b.x - a.x;
        double ydo = b.y - a.y;
        double xao = c.x - a.x;
        double yao = c.y - a.y;
        double dodist = xdo * xdo + ydo * ydo, aodist = xao * xao + yao * yao;
        double dadist = ((b.x-c.x)*(b.x-c.x) + (b.y-c.y)*(b.y-c.y));
        double denominator = 0.5 / GeomTests.orient2d(b, c, a);

        double dx = (yao * dodist - ydo * aodist) * denominator;
        double dy = (xdo * aodist - xao * dodist) * denominator;

        Point2d ctr = new Point2d(a.x + dx, a.y + dy);
        return ctr;
    }

    /**
     * Stores the angle and recomputes cosmin and cos2min; triangulate replaces all three with its
     * own minAngleDeg, so this matters for triangulateConvexHull(int), which passes minAngle on,
     * but not for triangulateEvenOdd(int), which passes the default.
     */
    public void setMinAngle(double angle)
    {
        minAngle = angle;
        cosmin = Math.cos(angle*Math.PI/180);
        cos2min = cosmin*cosmin;
    }

    /**
     * Turns on area checks for all later refinement with this global limit; no method turns them
     * off again.
     */
    public void setMaxArea(double area)
    {
        d_maxArea = area;
        d_checkArea = true;
    }

    /**
     * Uses the default of 20 degrees, not a value set by setMinAngle.
     */
    public boolean triangulateEvenOdd(int options)
    {
        return triangulateEvenOdd(options, DEF_MIN_ANGLE);
    }
    /**
     * Needs at least three constraint edges, as any closed boundary does; the filter drops odd
     * levels, so level 1 (outside the outer boundary) goes, level 2 (inside it) stays, level 3
     * (inside a hole) goes, and so on.
     */
    public boolean triangulateEvenOdd(int options, double minAngleDeg)
    {
        if (d_edges.size() < 3) return false;

        return triangulate(options, minAngleDeg,
                           new TriangulateFilter()
                           {
                               @Override
                               public boolean filter(int level, Point2d p)
                               {
                                   // Returning true means filter out: markTriangle then gives the
                                   // whole region color 0.
                                   if (level % 2 == 1) return true;
                                   else return false;
                               }
                           }
                           );
    }

    /**
     * Uses the current minAngle, which setMinAngle can change.
     */
    public boolean triangulateConvexHull(int options)
    {
        return triangulateConvexHull(options, minAngle);
    }
    /**
     * The filter never drops anything, so every triangle without a frame corner gets a non-zero
     * level and is output.
     */
    public boolean triangulateConvexHull(int options, double minAngleDeg)
    {
        return triangulate(options, minAngleDeg,
                    new TriangulateFilter()
                    {
                        @Override
                        public boolean filter(int level, Point2d p)
                        {
                            return false;
                        }
                    }
                );
    }

    // run triangulation
    // returns false if triangulation failed
    public boolean triangulate(int options, double minAngleDeg, TriangulateFilter filter)
    {
        // Fewer than three points returns false before any state changes.
        if (d_verts.size() < 3) return false;
    
        // The angle passed here replaces any earlier setMinAngle value for this run and for later
        // reads of minAngle.
        minAngle = minAngleDeg;
        cosmin = Math.cos(minAngleDeg*Math.PI/180);
        cos2min = cosmin*cosmin;

        // drop the bounding vertices and refinement points of a previous run
        if (d_infV1 != null)
        {
            // Frame vertices come right after the input points, so clearing from d_infV1's index
            // removes the old frame and every refinement point, leaving only the inputs.
            d_verts.subList(d_infV1.id - 1, d_verts.size()).clear();
        }
        // Fixed seed so repeated runs pick the same random starting triangles.
        d_random = new Random(0);
        // init appends the frame vertices and builds the single frame triangle that every
        // insertion starts from.
        init();
        // h1 is a reusable result handle for the constraint phase.
        Handle h1 = new Handle(d_tris.get(0), 0);

        // add all points
        for(Vertex v : d_verts)
        {
            // Stops at the first frame vertex: d_verts ends with the three frame vertices, so the
            // one with id size-2 is d_infV1; with 5 points the size is 8 and the loop stops at id
            // 6.
            if (v.id == d_verts.size() - 2) break; // superstructure
            // add the new point
            int success = insertVertex(v, null);
            if (success == Mesh.ERROR) return false;
        }

        // add edges (force into triangulation via constrained Delaunay triangulation (CDT))
        Deque<Edge> queue = new ArrayDeque<Edge>();
        Deque<Edge> newEdges = new ArrayDeque<Edge>();
        for(Edge e : d_edges)
        {
            // force edge into triangulation:
            // 1) Find a triangle that is pierced by the edge. 
            // 2) Collect all edges intersected by the forced edge.
            // 3) Swap them away and restore the delaunay property afterwards
            Point2d p1 = d_verts.get(e.v1-1).pt;
            // Locates p1 as a vertex, then findEdgeStart turns around it until the direction to p2
            // lies between the handle's B and C; h1 then has A at p1.
            Point2d p2 = d_verts.get(e.v2-1).pt;
            int findResult = findTriangle(p1, null, h1);
            findResult = findEdgeStart(new Handle(h1), p2, h1);
            
            queue.clear();
            newEdges.clear();
            // ONEDGE means the direction to p2 runs exactly through B or C; if that vertex is p2
            // the edge already exists and only gets its flags, otherwise the constraint passes
            // through another vertex and triangulation fails.
            if (findResult == Mesh.ONEDGE) // edge runs along an existing edge
            {
                if (h1.getB().pt.equals(p2))
                {
                    markEdge(h1);
                }
                else if (h1.getC().pt.equals(p2))
                {
                    // getHandleC is the edge C->A, the same mesh edge as A-C.
                    markEdge(h1.getHandleC());
                }
                else
                {
                    System.out.println("Tiangulation error imposing constraints");
                    return false;
                }
                // done!
                continue;
            }

            // Edge B-C of h1 is the first edge the segment crosses; crossed edges are recorded by
            // vertex ids because flips make stored handles go out of date.
            queue.offer(new Edge(h1.getB().id, h1.getC().id));
            // The neighbor across B-C is entered with that edge as its A->B, so its apex C is the
            // next vertex to test.
            Handle tri = h1.getNeighborB();
            // walk along the forced edge collecting intersected edges
            while (true)
            {
                // The apex's side of line p1->p2 tells which of the two other edges the segment
                // leaves through; an apex exactly on the line is taken as p2, which ends the walk.
                double orient = GeomTests.orient2d(p1, p2, tri.getC().pt);
                if (orient > 0)
                {
                    queue.offer(new Edge(tri.getB().id, tri.getC().id));
                    tri = tri.getNeighborB();
                }
                else if (orient < 0)
                {
                    queue.offer(new Edge(tri.getA().id, tri.getC().id));
                    tri = tri.getNeighborC();
                }
                // reached the end point
                else if (orient == 0)
                {
                    assert(tri.getC().pt.equals(p2));
                    // process all intersected edges in queue
                    int count = 0;
                    // Flips each crossed edge whose quad is strictly convex: a new diagonal that
                    // still crosses the segment goes back on the queue, one equal to the segment
                    // is marked constrained, and the rest are kept for the Delaunay pass below; a
                    // non-convex quad is retried after other flips have changed it.
                    while (!queue.isEmpty())
                    {
                        count++;
                        Edge edg = queue.remove();
                        Handle diag = findEdge(edg.v1, edg.v2);
                        if (isConvex(diag))
                        {
                            // swap if polygon diagonal formed (convex quad)
                            if (!swap(diag)) return false;
                            // After swap the new diagonal is the handle's B-C edge.
                            int v1 = diag.getB().id, v2 = diag.getC().id;
                            // swapped quad (diag) edges might still intersect our cutting edge, if not then done
                            if (v1 == e.v1 || v1 == e.v2 || v2 == e.v1 || v2 == e.v2)
                            {
                                // do nothing
                            }
                            else
                            {
                                // A proper crossing needs each segment's endpoints strictly on
                                // opposite sides of the other; touching or collinear endpoints
                                // count as no crossing.
                                double ccw1 = GeomTests.orient2d(p1, p2, diag.getB().pt);
                                double ccw2 = GeomTests.orient2d(p1, p2, diag.getC().pt);
                                if ((ccw1 < 0 && ccw2 > 0) || (ccw1 > 0 && ccw2 < 0))
                                {
                                    ccw1 = GeomTests.orient2d(diag.getB().pt, diag.getC().pt, p1);
                                    ccw2 = GeomTests.orient2d(diag.getB().pt, diag.getC().pt, p2);
                                    if ((ccw1 < 0 && ccw2 > 0) || (ccw1 > 0 && ccw2 < 0))
                                    {
                                        queue.offer(new Edge(v1, v2));
                                        continue; // not done with this edge
                                    }
                                }
                            }
                            // swapped diag now matches our cutting edge (done!)
                            if ((v1 == e.v1 || v1 == e.v2) && (v2 == e.v1 || v2 == e.v2))
                            {
                                // The new diagonal runs B->C, so getHandleB is the handle on it.
                                markEdge(diag.getHandleB());
                                continue;
                            }
                            // swapped diag does not match our cutting edge (needs more swaps later)
                            newEdges.offer(new Edge(v1, v2));
                        }
                        else
                        {
                            // quad is not convex, try again later
                            queue.offer(edg);
                        }
                    }
                    // if we have any new edges, swap them until the result is delaunay
                    int numSwaps;
                    // Restores the Delaunay property near the forced edge: any recorded edge whose
                    // far apex lies in the circumcircle is flipped and its ids updated to the new
                    // diagonal, and full passes repeat until one makes no flip.
                    do
                    {
                        numSwaps = 0;
                        for(Edge edg : newEdges)
                        {
                            // get mate
                            Handle abc = findEdge(edg.v1, edg.v2);
                            // null means no edge joins those two vertices any more, so it is
                            // skipped.
                            if (abc == null) continue;
                            Point2d a = abc.getA().pt, b = abc.getB().pt, c = abc.getC().pt;
                            Point2d d = abc.getNeighborA().getC().pt;
                            if (GeomTests.inCircle(a, b, c, d) > 0)
                            {
                                // A non-convex quad at this stage ends the run with false.
                                if (!isConvex(abc)) return false;
                                if (!swap(abc)) return false;
                                edg.v1 = abc.getB().id;
                                edg.v2 = abc.getC().id;
                                numSwaps++;
                            }
                        }
                    }
                    while (numSwaps > 0);

                    // Leaves the walk for this constraint once all its crossed edges are resolved.
                    break;
                }
            }
        }

        // calculate "even/odd" nesting depths
        int numRegions = classify(filter);
        assert(numRegions > 0);

        // do refinement?
        if ((options & Mesh.OPTION_REFINE) == Mesh.OPTION_REFINE)
        {
            // insert new points
            refine();
        }

        // calculate colors
        if ((options & Mesh.OPTION_COLOR_DISPLAY) == Mesh.OPTION_COLOR_DISPLAY)
        {
            // Debug coloring only: it sets color2, which getOutput returns only with
            // OUTOPT_COLORS.
            colorTriangles();
        }

        return true;
    }


    /**
     * Plain insertion used while building the triangulation, without any refinement checks.
     */
    private int insertVertex(Vertex v, Handle searchTri) 
    {
        return insertVertex(v, searchTri, false);
    }
    // insert vertex, do swaps as you go, and return SUCCESS, ENCROACHING, ERROR or a findTriangle code
    private int insertVertex(Vertex v, Handle searchTri, boolean refine) 
    {
        // Empty handle that findTriangle fills with the triangle or edge holding v.
        Handle h1 = new Handle();
            
        int findResult = findTriangle(v.pt, searchTri, h1);
        Handle newtri[] = new Handle[2];
        // split the triangle or edge or not at all
        if (findResult == Mesh.INTRIANGLE)
        {
            // During refinement, points falling in color-0 triangles are declined.
            if (refine && h1.tri.color == 0)
            {
                return Mesh.OUTSIDE;
            }
            split(h1, v, newtri);
        }
        else if (findResult == Mesh.ONEDGE)
        {
            // During refinement a point exactly on a constraint is declined.
            if (refine && h1.isConstrained())
            {
                return Mesh.OUTSIDE;
            }
            splitEdge(h1, v, newtri);
            // After splitEdge h1 is a,v,c, and its C handle puts v at C, matching the interior
            // case where split leaves h1 as a,b,v.
            h1 = h1.getHandleC();
        }
        else if (findResult == Mesh.OUTSIDE)
        {
            return Mesh.OUTSIDE;
        }
        else if (findResult == Mesh.ONVERTEX)
        {
            // A point equal to an existing vertex is not inserted, and the undo fields keep their
            // previous values.
            System.out.println("***ERROR - hit vertex during insert");
            return Mesh.ONVERTEX;
        }

        // for undoing vertex
        d_undoType = findResult;
        // Remembers what to take back if refine rejects this vertex; the stack is cleared so it
        // only ever holds this insertion's flips.
        d_undoVertexTri1 = newtri[0];
        d_undoVertexTri2 = newtri[1];
        d_undoStack.clear();

        // check adjacent triangles of newtris
        boolean encroaching = false;
        // Walks the triangles around v, each held with v as C, checking the edge A->B opposite v
        // against the far apex; s is the first A, so meeting it again means a full turn.
        Handle tri = h1;
        Vertex s = tri.getA();
        while (true)
        {
            Vertex opp = tri.getNeighborA().getC(); 
            Point2d a = tri.getA().pt;
            Point2d b = tri.getB().pt; 
            Point2d c = tri.getC().pt;

            if (!tri.isConstrained() && GeomTests.inCircle(a, b, c, opp.pt) > 0)
            {
                // swap2 relabels the pair so the handle becomes d,v,a and its mate v,d,b; the
                // handle is pushed so undoVertex can find both triangles again, and its C handle
                // a->d is the next edge checked.
                if (!swap2(tri)) return Mesh.ERROR;
                d_undoStack.push(tri);
                tri = tri.getHandleC();
            }
            else
            {
                // edge ok, check triangle and move on to the next one
                if (refine)
                {
                    checkQuality(badTriQ, tri);
                    // || stops at the first encroached edge, so one is enough to flag the vertex
                    // and the remaining edges of that triangle are not queued in this pass.
                    if (checkEncroach(badEdgeQ, tri) ||
                        checkEncroach(badEdgeQ, tri.getHandleB()) ||
                        checkEncroach(badEdgeQ, tri.getHandleC()))
                    {
                        encroaching = true;
                    }
                }
                // Crosses edge B->C, which ends at v, and turns the neighbor to its B handle so v
                // is C again.
                tri = tri.getNeighborB().getHandleB();
                // Meeting the starting A vertex again means the turn around v is complete.
                if (tri.getA() == s) break;
            }
        }
        return (encroaching) ? Mesh.ENCROACHING : Mesh.SUCCESS;
    }

    /**
     * Takes back the latest insertVertex: flips are undone in reverse order, then the split is
     * merged, then the vertex and the two added triangles are removed; it must run before any
     * other triangle or vertex is created, because the removals require them to be last.
     */
    private boolean undoVertex()
    {
        // undo swaps
        while(!d_undoStack.isEmpty())
        {
            Handle tri = d_undoStack.pop();
            unswap(tri);
        } 
        // Both recorded triangles have the inserted vertex as C.
        Vertex v = d_undoVertexTri1.getC();
        if (d_undoType == Mesh.INTRIANGLE)
        {
            unsplit(d_undoVertexTri1, d_undoVertexTri2);
            deleteVertex(v);
        }
        else if(d_undoType == Mesh.ONEDGE)
        {
            unsplitEdge(d_undoVertexTri1, d_undoVertexTri2);
            deleteVertex(v);
        }
        
        return true;
    }

    // undo split for vertex insert
    private void unsplit(Handle t1, Handle t2)
    {
        // get edges
        assert(t1.getC().id == t2.getC().id);

        // From split, t1 is b,c,v and t2 is c,a,v, so their A neighbors are the outer triangles
        // across b-c and c-a.
        Handle cb = t1.getNeighborA();
        Handle ac = t2.getNeighborA();
        // Named c because it is the corner that replaces v when the original triangle is rebuilt.
        Vertex c = t1.getB();

        // Reaches the kept triangle a,b,v across t1's edge v->b and turns it so v is C, then puts
        // c back in that corner.
        Handle tri = t1.getNeighborC().getHandleC();
        tri.setC(c);
        // The outer neighbors are rebonded to the restored B and C edges, and the constraint flags
        // that split moved onto t1 and t2 are copied back.
        bond(tri.getHandleB(), cb);
        bond(tri.getHandleC(), ac);
        
        assert(!tri.getHandleB().isConstrained());
        assert(!tri.getHandleC().isConstrained());
        if (cb.isConstrained()) tri.getHandleB().setConstrained(true);
        if (ac.isConstrained()) tri.getHandleC().setConstrained(true);

        // t2 was created after t1, so it is deleted first to keep each removal at the end of
        // d_tris.
        deleteTriangle(t2.tri);
        deleteTriangle(t1.tri);

    }

    // undo split for edge insert
    private void unsplitEdge(Handle t1, Handle t2)
    {
        // get edges
        assert(t1.getC().id == t2.getC().id);

        // From splitEdge, t1 is b,c,v and t2 is d,b,v; their A neighbors are the outer triangles
        // across b-c and d-b.
        Handle cb = t1.getNeighborA();
        Handle bd = t2.getNeighborA();
        Vertex b = t1.getA();

        // Reaches the kept triangles a,v,c and v,a,d and puts b back in place of v, restoring edge
        // a-b between them.
        Handle tri = t1.getNeighborB().getHandleC();
        Handle mate = t2.getNeighborC().getHandleB();
        tri.setB(b); mate.setA(b);

        bond(tri.getHandleB(), cb);
        bond(mate.getHandleC(), bd);
        // Flags of the outer edges go back; the a-b flags never moved, because splitEdge kept them
        // in the A slots of tri and mate.
        if (cb.isConstrained()) tri.getHandleB().setConstrained(true);
        if (bd.isConstrained()) mate.getHandleC().setConstrained(true);

        deleteTriangle(t2.tri);
        deleteTriangle(t1.tri);

    }
    /**
     * Only the last triangle may be deleted, which keeps ids equal to positions; the cleared id,
     * corners and neighbors make any queued reference to it stale.
     */
    private void deleteTriangle(Triangle tri)
    {
        assert(tri.id == d_tris.size());
        d_tris.remove(tri);
        tri.id = -1;
        tri.v[2] = tri.v[1] = tri.v[0] = null;
        tri.tri[2] = tri.tri[1] = tri.tri[0] = null;
    }
    /**
     * Only the last vertex may be deleted, for the same id reason.
     */
    private void deleteVertex(Vertex v)
    {
        assert(v.id == d_verts.size());
        d_verts.remove(v);
    }

    /**
     * Appends a point and returns its 1-based id; callers subtract one to index d_voronoiVerts.
     */
    private int addVoronoiVertex(Point2d pt)
    {
        d_voronoiVerts.add(pt);
        return d_voronoiVerts.size();
    }
    /**
     * Returns the 1-based id of the midpoint of mesh edge v1-v2, creating it on first use; the key
     * is ordered so (3,7) and (7,3) share one point.
     */
    private int getVoronoiMidVertex(int v1, int v2)
    {
        assert(v1 != v2);
        Pair<Integer,Integer> key;
        if (v1 < v2) 
        {
            key = new Pair<Integer, Integer>(v1, v2);
        }
        else 
        {
            key = new Pair<Integer, Integer>(v2, v1);
        }
        if (d_voronoiMidPts.containsKey(key))
        {
            int id = d_voronoiMidPts.get(key);
            return id;
        }
        // Vertex ids are 1-based, hence the -1.
        Point2d p1 = d_verts.get(v1-1).pt;
        Point2d p2 = d_verts.get(v2-1).pt;
        
        double x = (p1.x + p2.x)/2.0;
        double y = (p1.y + p2.y)/2.0;
        Point2d mid = new Point2d(x, y);
        int id = addVoronoiVertex(mid);
        d_voronoiMidPts.put(key, id);
        return id;
    }

    /**
     * Starts an empty cell and registers it in d_polys.
     */
    private List<Integer> newPolygon()
    {
        List<Integer> poly = new ArrayList<Integer>();
        d_polys.add(poly);
        return poly;
    }

    /**
     * Rebuilds all Voronoi data from the current mesh; each cell follows the triangles around one
     * vertex, taking circumcenters of output triangles and, where the turn leaves or enters the
     * output region, boundary edge midpoints and the vertex itself as a corner, so cells are
     * clipped to the region.
     */
    private void updateVoronoiData() 
    {
        d_polys = new ArrayList<List<Integer>>();
        d_voronoiVerts = new ArrayList<Point2d>();
        d_voronoiMidPts = new HashMap<Pair<Integer, Integer>, Integer>();
        int count = 0;
        for (Triangle tri : d_tris)
        {
            count++;
            // Circumcenter k is added while visiting triangle id k, so a triangle's circumcenter
            // is Voronoi index id-1.
            assert(count == tri.id);

            Point2d ctr = circumcenter(new Handle(tri, 0));
            addVoronoiVertex(ctr);
        }

        // Tolerance for treating three points as collinear, scaled by the frame's orientation
        // value so it follows the size of the input.
        double big_area = GeomTests.orient2d(d_infV1.pt, d_infV2.pt, d_infV3.pt);
        double TOL = big_area*1.0e-20; 

        for(Vertex v : d_verts)
        {
            // Frame vertices get no cell.
            if (v.id == d_infV1.id || v.id == d_infV2.id || v.id == d_infV3.id) continue;
            // find triangle coming off this vertex
            Handle tri = new Handle(d_tris.get(0), 0);
            // Each vertex is located from scratch; ONVERTEX gives a handle with v as A.
            int result = findTriangle(v.pt, null, tri);
            if (result != Mesh.ONVERTEX)
            {
                // A point not found as a mesh vertex is reported and gets an empty cell.
                System.out.println("not ONVERTEX in updateVoronoiData");
                continue;
            }
            // start is the triangle id where the turn began; the do-while turns until it comes
            // back to it.
            List<Integer> polys = newPolygon();
            int start = tri.tri.id;
            Point2d exitPt = null;
            Point2d enterPt = null;
            do
            {
                // prev is the triangle before tri around v, with v as A; next is the one after it,
                // reached across edge C->A, again with v as A.
                Handle prev = tri.getNeighborA().getHandleB();
                Handle next = tri.getNeighborC();

                // Leaving the output region: the cell gets the midpoint of the boundary edge v-b.
                if (prev.tri.color != 0 && tri.tri.color == 0)
                {
                    // leaving mesh: add midpoint of v and b
                    int mid = getVoronoiMidVertex(v.id, tri.getB().id);

                    exitPt = d_voronoiVerts.get(mid-1);
                    addPolyPoint(polys, mid-1);
                    // add point in this triangle
                    if (tri.tri.color == 0 && next.tri.color != 0)
                    {
                        // A single outside triangle between two output ones: the cell goes exit
                        // midpoint, then v as a corner unless it lies on the line between the two
                        // midpoints within TOL, then the entry midpoint.
                        int mid2 = getVoronoiMidVertex(v.id, next.getB().id);
                        Point2d midPt = d_voronoiVerts.get(mid2-1);
                        // add point if not on line exitPt->midPt
                        double ccw = GeomTests.orient2d(exitPt, midPt, v.pt);
                        if (Math.abs(ccw) > TOL)
                        {
                            int corner = addVoronoiVertex(v.pt);
                            addPolyPoint(polys, corner-1);
                        }
                        addPolyPoint(polys, mid2-1);
                    }
                    else if (enterPt != null)
                    {
                        // drop the first point if it lies on line enterPt->exitPt
                        Point2d corner = d_voronoiVerts.get(polys.get(0));
                        // Once the cell is closed by this exit, its first point is removed if it
                        // lies on the line between the exit and entry midpoints within TOL.
                        double ccw = GeomTests.orient2d(exitPt, enterPt, corner);
                        if (Math.abs(ccw) <= TOL)
                        {
                            polys.remove(0);
                        }
                    }
                }
                else if (tri.tri.color == 0 && next.tri.color != 0)
                {
                    // add point in this triangle and midpoint
                    if (exitPt != null)
                    {
                        // Entering after an earlier exit: v is added as a corner unless collinear
                        // with the exit and entry midpoints, then the entry midpoint.
                        Point2d lastPt = exitPt;
                        int mid = getVoronoiMidVertex(v.id, next.getB().id);
                        Point2d midPt = d_voronoiVerts.get(mid-1);
                        enterPt = midPt;
                        double ccw = GeomTests.orient2d(lastPt, midPt, v.pt);
                        if (Math.abs(ccw) > TOL)
                        {
                            int corner = addVoronoiVertex(v.pt);
                            addPolyPoint(polys, corner-1);
                        }
                        addPolyPoint(polys, mid-1);
                    }
                    // entering mesh, just use this corner
                    else
                    {
                        // First entry on this turn: v is added as a corner, then the entry
                        // midpoint, which is remembered for the collinearity test on exit.
                        int corner = addVoronoiVertex(v.pt);
                        addPolyPoint(polys, corner-1);
                        int mid = getVoronoiMidVertex(v.id, next.getB().id);
                        addPolyPoint(polys, mid-1);
                        enterPt = d_voronoiVerts.get(mid-1);
                    }
                }
                else if (prev.tri.color == 0 && tri.tri.color == 0 && next.tri.color == 0)
                {
                    // ignore this corner
                }
                else if (prev.tri.color != 0 && tri.tri.color == 0 && next.tri.color != 0)
                {
                    // ignore
                }
                else
                {
                    // add circumcenter of tri to polys
                    addPolyPoint(polys, tri.tri.id-1);
                }
                tri = next;
            }
            while(tri.tri.id != start);
            // Drops a closing point equal to the first one.
            checkPoly(polys);
        }
    }

    /**
     * Appends a Voronoi index unless its point has the same coordinates as the previous one, so
     * triangles on one circle that share a circumcenter add it once.
     */
    private void addPolyPoint(List<Integer> poly, int vert)
    {
        int size = poly.size();
        // ignore duplicates
        if (size > 0 && d_voronoiVerts.get(poly.get(size-1)).equals(d_voronoiVerts.get(vert)))
        {
            return;
        }
        poly.add(vert);
    }

    private void checkPoly(List<Integer> poly)
    {
        // An empty cell, such as one for a vertex with only color-0 triangles around it, is left
        // as it is.
        if (poly.isEmpty()) return;
        // first and last points should be unique
        if (d_voronoiVerts.get(poly.get(0)).equals(
                                d_voronoiVerts.get(poly.get(poly.size()-1))))
        {
            poly.remove(poly.size()-1);
        }

    }

    /**
     * Rebuilds the Voronoi data, then keeps only points used by some cell, renumbered 0-based in
     * their old order; if only indices 2 and 5 are used they become 0 and 1, and each cell is
     * rewritten through pLookup.
     */
    public VoronoiInfo getVoronoiOutput()
    {
        updateVoronoiData();
        VoronoiInfo vi = new VoronoiInfo();
        // re-index
        Point2d usedPoints[] = new Point2d[d_voronoiVerts.size()];
        for(int i = 0; i < d_polys.size(); i++)
        {
            List<Integer> poly = d_polys.get(i);
            for(int j = 0; j < poly.size(); j++)
            {
                int ix = poly.get(j);
                usedPoints[ix] = d_voronoiVerts.get(ix);
            }
        }
        // find the used points only
        int numUsed = 0;
        for(Point2d p : usedPoints) if (p != null) numUsed++;
        int pix = 0;
        vi.points = new Point2d[numUsed];
        // pLookup maps an old index to its new one; entries for unused points stay 0 and are never
        // read, since cells only hold used points.
        int pLookup[] = new int[usedPoints.length];
        for(int i = 0; i < usedPoints.length; i++)
        {
            Point2d p = usedPoints[i];
            if (p != null)
            {
                int newix = pix++;
                pLookup[i] = newix;
                vi.points[newix] = p;
            }
        }
        // get the voronoi polys
        vi.polys = new int[d_polys.size()][];
        for(int i = 0; i < d_polys.size(); i++)
        {
            List<Integer> poly = d_polys.get(i);
            vi.polys[i] = new int[poly.size()];
            for(int j = 0; j < poly.size(); j++)
            {
                vi.polys[i][j] = pLookup[poly.get(j)];
            }
        }
        return vi;
    }

    /**
     * Writes getVoronoiOutput to voronoi.data in the working directory: point count, one "x y"
     * line per point, cell count, then each cell's length followed by its indices; an IOException
     * is printed and the write stops.
     */
    public void writeVoronoi()
    {
        // print to file
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("voronoi.data")));
            VoronoiInfo vi = getVoronoiOutput();

            out.println(vi.points.length);
            for(int i = 0; i < vi.points.length; i++)
            {
                Point2d ctr = vi.points[i];
                out.println(ctr.x + " " + ctr.y);
            }
            out.println(vi.polys.length);
            for(int i = 0; i < vi.polys.length; i++)
            {
                int poly[] = vi.polys[i];
                out.print(poly.length);
                for(int j = 0; j < poly.length; j++)
                {
                    out.print(" " + poly[j]);
                }
                out.println();
            }
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Older cell writer with trace prints: appends a circumcenter per triangle and one cell per
     * non-frame vertex to the Voronoi lists without the collinearity cleanup, then writes the
     * lists to voronoi.data with d_verts.size()-3 as the cell count.
     */
    public void writeVoronoiOld()
    {
        // print to file
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("voronoi.data")));
            int count = 0;
            for (Triangle tri : d_tris)
            {
                count++;
                assert(count == tri.id);

                Point2d ctr = circumcenter(new Handle(tri, 0));
                addVoronoiVertex(ctr);
            }

            for(Vertex v : d_verts)
            {
                if (v.id == d_infV1.id || v.id == d_infV2.id || v.id == d_infV3.id) continue;
                // find triangle coming off this vertex
                System.out.println("around v " + v.id);
                Handle tri = new Handle(d_tris.get(0), 0);
                int result = findTriangle(v.pt, null, tri);
                assert(result == Mesh.ONVERTEX);

                List<Integer> polys = newPolygon();
                int start = tri.tri.id;
                do
                {
                    Handle prev = tri.getNeighborA().getHandleB();
                    Handle next = tri.getNeighborC();
                    
                    System.out.println("" + prev.tri.color + " " + tri.tri.color + " " + next.tri.color);
                    if (prev.tri.color != 0 && tri.tri.color == 0)
                    {
                        System.out.println("leaving mesh, use midpoint " + v.id);
                        // add midpoint of v and b
                        int mid = getVoronoiMidVertex(v.id, tri.getB().id);
                        System.out.println("  mid: " + mid);
                        polys.add(mid-1);
                    }
                    else if (tri.tri.color == 0 && next.tri.color != 0)
                    {
                        System.out.println("entering mesh, use midpoint " + v.id);
                        // entering mesh, just use this corner
                        int corner = addVoronoiVertex(v.pt);
                        polys.add(corner-1);
                        int mid = getVoronoiMidVertex(v.id, next.getB().id);
                        polys.add(mid-1);
                        System.out.println("  mid: " + mid);
                    }
                    else if (prev.tri.color == 0 && tri.tri.color == 0 && next.tri.color == 0)
                    {
                        // ignore
                        System.out.println("corner??? " + v.id);
                    }
                    else if (prev.tri.color != 0 && tri.tri.color == 0 && next.tri.color != 0)
                    {
                        // ignore
                        System.out.println("corner 2 ??? " + v.id);
                    }
                    else
                    {
                        polys.add(tri.tri.id-1);
                    }
                    tri = next;
                }
                while(tri.tri.id != start);
            }
            out.println(d_voronoiVerts.size());
            for(int i = 0; i < d_voronoiVerts.size(); i++)
            {
                Point2d ctr = d_voronoiVerts.get(i);
                out.println(ctr.x + " " + ctr.y);
            }
            out.println(d_verts.size()-3);
            for(int i = 0; i < d_polys.size(); i++)
            {
                List<Integer> poly = d_polys.get(i);
                out.print(poly.size());
                for(int j = 0; j < poly.size(); j++)
                {
                    out.print(" " + poly.get(j));
                }
                out.println();
            }
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Given edge a->b with apex c and far apex d, checks that b and a lie strictly on opposite
     * sides of line c-d, so the quad is strictly convex and a flip to c-d gives two proper
     * triangles; collinear cases return false.
     */
    boolean isConvex(Handle abc)
    {
        Point2d a = abc.getA().pt;
        Point2d b = abc.getB().pt;
        Point2d c = abc.getC().pt;
        Point2d d = abc.getNeighborA().getC().pt;
        // require strict convexity
        double ccw1 = GeomTests.orient2d(c, d, b);
        double ccw2 = GeomTests.orient2d(d, c, a);
        if (ccw1 > 0 && ccw2 > 0) return true;
        return false;
    }
    
    // mark edge as fixed
    void markEdge(Handle abc)
    {
        // Sets the flag on both triangles that share the edge, because each check reads the flag
        // from one side only.
        abc.setConstrained(true);
        abc.getNeighborA().setConstrained(true); // ok even if nbr == outside
    }
    
    // return edge abc triangle that matches v1 v2 (in order)
    Handle findEdge(int v1, int v2)
    {
        // find triangle to right of v1
        Handle tri = new Handle(d_tris.get(0), 0);
        // Locates v1 with a random start, giving a handle with v1 as A, then turns around v1
        // through C neighbors until B is v2; null after a full turn with no match.
        int result = findTriangle(d_verts.get(v1-1).pt, null, tri);
        assert(result == Mesh.ONVERTEX);
        int start = tri.getB().id;
        do
        {
            if (tri.getB().id == v2)
            {
                return tri;
            }
            tri = tri.getNeighborC();
        }
        while(tri.getB().id != start);
        return null;
    }
    
    // rotate around the start vertex to find the triangle pierced by the edge towards end
    int findEdgeStart(Handle start, Point2d end, Handle result)
    {
        // start must have its A at the start point; the first loop turns while C is right of
        // A->end and the second turns back while B is left of it, leaving the direction to end
        // between B and C.
        Point2d a = start.getA().pt;
        Point2d b = start.getB().pt;
        Point2d c = start.getC().pt;
        double cOrient = GeomTests.orient2d(a, end, c);
        boolean cRight = cOrient < 0;
        while(cRight)
        {
            start = start.getNeighborC();
            cOrient = GeomTests.orient2d(start.getA().pt, end, start.getC().pt);
            cRight = cOrient < 0;
        }
        double bOrient = GeomTests.orient2d(start.getA().pt, end, start.getB().pt);
        boolean bLeft = bOrient > 0;
        while(bLeft)
        {
            start = start.getNeighborA().getHandleB();
            bOrient = GeomTests.orient2d(start.getA().pt, end, start.getB().pt);
            bLeft = bOrient > 0;
        }
        result.tri = start.tri; result.orient = start.orient;
        cOrient = GeomTests.orient2d(start.getA().pt, end, start.getC().pt);
        // A direction exactly through B or C is reported as ONEDGE; the result handle still has A
        // at the start point.
        if (cOrient == 0 || bOrient == 0)
        {
            return Mesh.ONEDGE; // through another point
        }
        return Mesh.INTRIANGLE;
    }
    
    // triangle swap routine: assume a,b,c & edge handle (abc) given
    // b,d are neighbors along the same edge
    private boolean swap(Handle edge)
    {
        // A constrained edge is refused; callers test the false return.
        if (edge.isConstrained()) 
        {
            System.out.println("error -- trying to swap constrained edge");
            return false; 
        }
        //  new edge d,c replaces edge a,b
        //  this: a,b,c  mate: b,a,d
        Vertex c = edge.getC();
        Handle mate = edge.getNeighborA();
        Vertex d = mate.getC();
        // If either triangle is outside (color 0), both are color 0 after the flip.
        if (edge.tri.color == 0 || mate.tri.color == 0)
        {
            edge.tri.color = mate.tri.color = 0;
        }
        // this:  a,d,c  mate:  b,c,d
        edge.setB(d);
        // Only one corner per triangle changes and the neighbor slots stay put, so the outer
        // neighbors across a-d and b-c are rebonded to the slots that now hold those edges, and
        // the two B slots become the new diagonal d-c.
        mate.setB(c);
        bond(mate.getNeighborB(), edge);
        bond(edge.getNeighborB(), mate);
        bond(edge.getHandleB(), mate.getHandleB());
        // move constraint flags to the rotated edges
        if (mate.getHandleB().isConstrained())
        {
            // Flags belong to slots, so a constraint on a-d, still in mate's B slot, moves to
            // edge's A slot on both sides through markEdge and the old slot is cleared; the same
            // is done for b-c.
            markEdge(edge);
            mate.getHandleB().setConstrained(false); 
        }
        if (edge.getHandleB().isConstrained())
        {
            markEdge(mate);
            edge.getHandleB().setConstrained(false); 
        }
        return true;
    }

    /**
     * Flips the diagonal like swap but relabels all three corners of both triangles, so the handle
     * becomes d,c,a and its mate c,d,b; insertVertex uses this layout to keep walking around the
     * new vertex, and unswap relies on it to reverse the flip.
     */
    private boolean swap2(Handle edge)
    {
        if (edge.isConstrained()) 
        {
            System.out.println("error -- trying to swap constrained edge");
            return false; 
        }
        //  new edge d,c replaces edge a,b
        //  this: a,b,c  mate: b,a,d
        Vertex a = edge.getA();
        Vertex b = edge.getB();
        Vertex c = edge.getC();
        Handle mate = edge.getNeighborA();
        Vertex d = mate.getC();
        if (edge.tri.color == 0 || mate.tri.color == 0)
        {
            edge.tri.color = mate.tri.color = 0;
        }
        
        // this:  d,c,a  mate:  c,d,b
        edge.setA(d);
        edge.setB(c);
        edge.setC(a);
        mate.setA(c);
        mate.setB(d);
        mate.setC(b);
        
        // The neighbor slots were not moved, so after relabeling each slot still holds the
        // neighbor of a different edge; all four are read first and then bonded to the slots now
        // holding their edges.
        Handle cb = edge.getNeighborB();
        Handle ac = edge.getNeighborC();
        Handle da = mate.getNeighborB();
        Handle bd = mate.getNeighborC();
        
        bond(edge.getHandleB(), ac);
        bond(edge.getHandleC(), da);
        bond(mate.getHandleB(), bd);
        bond(mate.getHandleC(), cb);

        // reset fixed flags
        edge.tri.fixed[2] = edge.tri.fixed[1] = edge.tri.fixed[0] = false;
        // All six flags are cleared and set again from the four outer neighbors through markEdge,
        // moving each constraint to its new slot; the new diagonal ends unconstrained.
        mate.tri.fixed[2] = mate.tri.fixed[1] = mate.tri.fixed[0] = false;
        if (cb.isConstrained())
        {
            markEdge(cb);
        }
        if (ac.isConstrained())
        {
            markEdge(ac);
        }
        if (da.isConstrained())
        {
            markEdge(da);
        }
        if (bd.isConstrained())
        {
            markEdge(bd);
        }
        return true;
    }

    /**
     * Inverse of swap2: given the handle swap2 left (d,c,a with mate c,d,b), relabels back to
     * a,b,c and b,a,d and rebonds the same four outer neighbors, so every corner returns to its
     * original slot.
     */
    private boolean unswap(Handle edge)
    {
        if (edge.isConstrained()) 
        {
            System.out.println("error -- trying to swap constrained edge");
            return false; 
        }
        
        Vertex a = edge.getA();
        Vertex b = edge.getB();
        Vertex c = edge.getC();
        Handle mate = edge.getNeighborA();
        Vertex d = mate.getC();

        if (edge.tri.color == 0 || mate.tri.color == 0)
        {
            edge.tri.color = mate.tri.color = 0;
        }
        
        // this: c,d,b  mate: d,c,a
        edge.setA(c);
        edge.setB(d);
        edge.setC(b);
        mate.setA(d);
        mate.setB(c);
        mate.setC(a);

        Handle cb = edge.getNeighborB();
        Handle ac = edge.getNeighborC();
        Handle da = mate.getNeighborB();
        Handle bd = mate.getNeighborC();
        
        bond(mate.getHandleB(), ac);
        bond(mate.getHandleC(), da);
        bond(edge.getHandleB(), bd);
        bond(edge.getHandleC(), cb);

        // reset fixed flags
        edge.tri.fixed[2] = edge.tri.fixed[1] = edge.tri.fixed[0] = false;
        mate.tri.fixed[2] = mate.tri.fixed[1] = mate.tri.fixed[0] = false;
        if (cb.isConstrained())
        {
            markEdge(cb);
        }
        if (ac.isConstrained())
        {
            markEdge(ac);
        }
        if (da.isConstrained())
        {
            markEdge(da);
        }
        if (bd.isConstrained())
        {
            markEdge(bd);
        }
        return true;
    }
    // set depth of "even/odd" representation
    // side effects: updates level for tris
    // returns the number of non-empty "levels"
    private int classify(TriangulateFilter filter)
    {
        // mark nesting levels
        initAndMarkBoundary();
        // for next round of marking
        Deque<Triangle> stack1 = new ArrayDeque<Triangle>();
        // Two deques alternate: work holds the seeds of the current level, neighbors collects
        // triangles beyond constraint edges for the next level.
        Deque<Triangle> stack2 = new ArrayDeque<Triangle>();
        Deque<Triangle> neighbors = stack1, work;
        // for triangles on level 1
        boolean trisOnLevel1 = markLevel1Tris(filter, neighbors); 
        // Seeds found from level 1 and from frame triangles across constraints make up level 2.
        work = neighbors;

        neighbors = stack2;
        int level = 2;
        while (!work.isEmpty())
        {
            Triangle tri = work.pop();
            // A triangle can be pushed several times; only the first pop that still finds it
            // unvisited floods its region.
            if (tri.color == -1)
            {
                markTriangle(tri, (short)level, neighbors, filter);
            }
            // swap work stack
            if (work.isEmpty())
            {
                // When a level's seeds run out the level goes up and the deques trade roles; the
                // loop ends once a swap leaves work empty.
                level++;
                Deque<Triangle> tmp = work;
                work = neighbors;
                neighbors = tmp;
            }
        }
        // With level-1 triangles and one region inside a single boundary: level 2 is flooded,
        // level becomes 3, the swap finds no seeds and 3 is returned; without level-1 triangles it
        // would be 2.
        int numLevels = level;
        if (!trisOnLevel1) numLevels--;
        return numLevels;
    }

    // triangles touching a super-triangle vertex get color 0, all others -1
    private void initAndMarkBoundary()
    {
        // Triangles with a frame corner are fixed as outside (0); every other triangle starts
        // unvisited (-1).
        for(Triangle tri : d_tris)
        {
            if (tri.v[0].id != d_infV1.id && tri.v[0].id != d_infV2.id && tri.v[0].id != d_infV3.id &&
                tri.v[1].id != d_infV1.id && tri.v[1].id != d_infV2.id && tri.v[1].id != d_infV3.id &&
                tri.v[2].id != d_infV1.id && tri.v[2].id != d_infV2.id && tri.v[2].id != d_infV3.id)
            {
                tri.color = -1;
            }
            else 
            {
                tri.color = 0;
            }
        }
    }

    // add all "level 1" triangles to seed neighbors stack, return true if any found
    private boolean markLevel1Tris(TriangulateFilter filter, Deque<Triangle> neighbors)
    {
        // Looks from each outside triangle at its unvisited neighbors: across a constraint the
        // neighbor becomes a level-2 seed, otherwise its whole unconstrained region is flooded as
        // level 1.
        boolean trisOnLevel1 = false;
        for(Triangle tri : d_tris)
        {
            if (tri.color != 0) continue;
            // is it touching the boundary on any side?
            for(int m = 0; m < 3; m++)
            {
                if (tri.tri[m].tri.color == -1 && tri.fixed[m])
                {
                    neighbors.add(tri.tri[m].tri);
                }
                else if (tri.tri[m].tri.color == -1 && !tri.fixed[m])
                {
                    trisOnLevel1 = true;
                    markTriangle(tri.tri[m].tri, (short)1, neighbors, filter);
                }
            }
        }
        return trisOnLevel1;
    }

    /**
     * Mean of the three corners; markTriangle gives it to the filter as a sample point of a
     * region.
     */
    private static Point2d centroid(Point2d p1, Point2d p2, Point2d p3)
    {
        return new Point2d(
            (p1.x + p2.x + p3.x)/3.0,
            (p1.y + p2.y + p3.y)/3.0
        );
    }

    // starting at t with a color of -1, flood out selectively marking all neighbors
    // newly found neighboring triangles split by constraints are added to the neighbors stack
    private void markTriangle(Triangle t, short color, Deque<Triangle> neighbors, TriangulateFilter filter)
    {
        assert(t.color == -1);
        // filter constrained triangulation to desired region
        boolean shouldFilter = filter.filter(color, t.centroid());
        if (shouldFilter)
        {
            // A filtered region gets color 0 and leaves the output, but the constraints on its
            // border still seed the next level.
            color = 0;
        }
        // do depth-first marking
        Deque<Triangle> stack = new ArrayDeque<Triangle>();
        stack.push(t);

        while(!stack.isEmpty())
        {
            Triangle tri = stack.pop();
            // Color is set on pop; a triangle pushed twice is simply given the same color again.
            tri.color = color;
            for(int m = 0; m < 3; m++)
            {
                if (tri.fixed[m] && tri.tri[m].tri.color == -1)
                { // constrained
                    // Across a constraint the unvisited neighbor is left for the next level.
                    neighbors.push(tri.tri[m].tri);
                }
                else if (!tri.fixed[m] && tri.tri[m].tri.color == -1)
                { // unconstrained
                    stack.push(tri.tri[m].tri);
                }
            }
        }
    }

    // color triangles by neighbors for debugging purposes
    private void colorTriangles()
    {
        // Greedy coloring with at most four colors by a depth-first walk from the outside triangle
        // over triangles whose color2 is still -1; each popped triangle takes the lowest color not
        // used by its three neighbors.
        Deque<Handle> stack = new ArrayDeque<Handle>();
        stack.push(d_outside);
        while(!stack.isEmpty())
        {
            Handle tri = stack.pop();
            int colorA = tri.getNeighborA().tri.color2;
            int colorB = tri.getNeighborB().tri.color2;
            int colorC = tri.getNeighborC().tri.color2;
            tri.tri.color2 = chooseColor(colorA, colorB, colorC);
            if (colorA == -1) stack.push(tri.getNeighborA());
            if (colorB == -1) stack.push(tri.getNeighborB());
            if (colorC == -1) stack.push(tri.getNeighborC());
        }
    }

    /**
     * Returns the lowest of 0..3 not among the neighbor colors, ignoring -1; (0, -1, 2) gives 1
     * and (0, 1, 2) gives 3, and since three values cannot cover four colors, -1 is never
     * returned.
     */
    private int chooseColor(int a, int b, int c)
    {
        boolean used0 = false;
        boolean used1 = false;
        boolean used2 = false;
        boolean used3 = false;
        if (a == 0 || b == 0 || c == 0) used0 = true;
        if (a == 1 || b == 1 || c == 1) used1 = true;
        if (a == 2 || b == 2 || c == 2) used2 = true;
        if (a == 3 || b == 3 || c == 3) used3 = true;

        if (!used0) return 0;
        else if(!used1) return 1;
        else if(!used2) return 2;
        else if(!used3) return 3;
        return -1;
    }

    // find bounding box of all points and compute a 3 point triangle to be used as an outer frame
    private void init()
    {
        // Drops the cached output and all triangles; vertices are kept and the frame vertices are
        // appended after them, so an earlier frame must be removed first, as triangulate does.
        d_resultTris = null;
        d_tris.clear();

        // compute bounding box of all points
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for(Vertex v : d_verts)
        {
            xmin = Math.min(xmin, v.pt.x);
            xmax = Math.max(xmax, v.pt.x);
            ymin = Math.min(ymin, v.pt.y);
            ymax = Math.max(ymax, v.pt.y);
        }

        // w is the longer side of the bounding box.
        double w = Math.max(xmax - xmin, ymax - ymin);

        // Frame corners sit tens of box sizes away so the frame triangle encloses every point with
        // a wide margin; for points in the unit square they are (-50,-40), (51,-40) and (0.5,61),
        // in counterclockwise order.
        Vertex v1 = d_infV1 = newVertex(xmin-50*w, ymin-40*w); 
        Vertex v2 = d_infV2 = newVertex(xmax+50*w, ymin-40*w); 
        Vertex v3 = d_infV3 = newVertex(xmin+0.5*w, ymax+60*w);

        // The outside triangle uses the reverse order v1,v3,v2; it is not added to d_tris and only
        // serves as the neighbor beyond the frame.
        Triangle out = new Triangle(v1, v3, v2);
        d_outside = new Handle(out, 0);

        Handle tri = newTriangle(v1, v2, v3);

        //bond all new triangles to outside
        bond(tri, d_outside.getHandleC());
        // Each frame edge is bonded to the same edge, reversed, of the outside triangle; frame
        // v1->v2 pairs with the outside handle whose A->B is v2->v1.
        bond(tri.getHandleB(), d_outside.getHandleB());
        bond(tri.getHandleC(), d_outside);
    }

    /**
     * Makes t1 and t2 neighbors across their A->B edges, which must be the same edge in opposite
     * directions; setNeighborA stores copies, so later moves of t1 or t2 do not change the stored
     * links.
     */
    private void bond(Handle t1, Handle t2)
    {
        assert(t1.getA() == t2.getB());
        assert(t2.getA() == t1.getB());
        t1.setNeighborA(t2);
        t2.setNeighborA(t1);
    }

    /**
     * Splits triangle a,b,c at interior point v into a,b,v (reusing tri), b,c,v and c,a,v, which
     * take tri's color.
     */
    private void split(Handle tri, Vertex v, Handle newtri[])
    {
        Vertex a = tri.getA(), b = tri.getB(), c = tri.getC();

        // tri becomes a,b,v; new triangles b,c,v and c,a,v
        tri.setC(v);

        // new triangles to the right
        Handle t1 = newTriangle(b, c, v);
        Handle t2 = newTriangle(c, a, v);
        t1.tri.color = tri.tri.color;
        t2.tri.color = tri.tri.color;

        // tri neighbors
        bond(t1, tri.getNeighborB());
        // tri's B and C slots still hold the old neighbors across b-c and c-a, so they are handed
        // to t1 and t2 before those slots are rebonded to the new inner edges.
        bond(t2, tri.getNeighborC());

        // new neighbors
        bond(t1.getHandleB(), t2.getHandleC()); 
        bond(t2.getHandleB(), tri.getHandleC());
        bond(tri.getHandleB(), t1.getHandleC());
        
        // set fixed flags
        t1.setConstrained(tri.getHandleB().isConstrained());
        // The flags of b-c and c-a follow their edges into t1 and t2; tri's B and C slots now hold
        // the inner edges b->v and v->a and are cleared.
        t2.setConstrained(tri.getHandleC().isConstrained());
        tri.getHandleB().setConstrained(false); 
        tri.getHandleC().setConstrained(false); 

        // return the new triangles
        newtri[0] = t1;
        newtri[1] = t2;

    }

    /**
     * Splits edge a-b of tri a,b,c and its mate b,a,d at v into four triangles: tri becomes a,v,c,
     * mate v,a,d, and the new t1 b,c,v takes tri's color while t2 d,b,v takes mate's.
     */
    private void splitEdge(Handle tri, Vertex v, Handle newtri[])
    {
        Vertex a = tri.getA(), b = tri.getB(), c = tri.getC();
        Handle mate = tri.getNeighborA();
        Vertex d = mate.getC();

        // replace tri and mate with four triangles around v
        tri.setB(v); mate.setA(v);

        // new triangles to the right
        Handle t1 = newTriangle(b, c, v);
        Handle t2 = newTriangle(d, b, v);
        t1.tri.color = tri.tri.color;
        t2.tri.color = mate.tri.color;

        // tri neighbors
        bond(t1, tri.getNeighborB());
        // The outer neighbors across b-c and d-b move to t1 and t2 before the freed slots of tri
        // and mate are rebonded to inner edges.
        bond(t2, mate.getNeighborC());

        // new neighbors
        bond(mate.getHandleC(), t2.getHandleC());
        bond(tri.getHandleB(), t1.getHandleB());
        bond(t1.getHandleC(), t2.getHandleB());
        
        // set fixed flags
        t1.getHandleC().setConstrained(tri.isConstrained());
        // Both halves of a-b keep its flag: a-v keeps it in the A slots of tri and mate, v-b gets
        // it on t1 and t2; the flags of b-c and d-b move with those edges.
        t2.getHandleB().setConstrained(mate.isConstrained());
        t1.setConstrained(tri.getHandleB().isConstrained());
        t2.setConstrained(mate.getHandleC().isConstrained());
        tri.getHandleB().setConstrained(false); 
        mate.getHandleC().setConstrained(false); 

        // return the new triangles
        newtri[0] = t1;
        newtri[1] = t2;

    }

    /**
     * Tests every triangle for strictly containing p, assuming counterclockwise corners; a point
     * on an edge or vertex, or outside the frame, gives null.
     */
    public Triangle findTriangleSlow(Point2d p)
    {
        for(Triangle t : d_tris)
        {
            Point2d a = t.v[0].pt;
            Point2d b = t.v[1].pt;
            Point2d c = t.v[2].pt;
            // assume counterclockwise tris
            double d1 = GeomTests.orient2d(a, b, p);
            if (d1 > 0)
            {
                d1 = GeomTests.orient2d(b, c, p);
                if (d1 > 0)
                {
                    d1 = GeomTests.orient2d(c, a, p);
                    if (d1 > 0)
                    {
                        return t;
                    }
                }
            }
        }
        return null;
    }
    // return index of output triangle containing (x,y) or -1
    public int findOutputTriangle(double x, double y)
    {
        // Output index found by binary search, which works because d_resultTris is increasing; -1
        // when p lies in a color-0 triangle.
        Triangle t = findTriangle(new Point2d(x,y));
        if (t == null) return -1;
        updateOutputTris();
        int ix = Arrays.binarySearch(d_resultTris, t.id-1);
        return (ix < 0) ? -1 : ix;
    }
    // find triangle not knowing starting location 
    // warning: returned triangle may be the last one visited (even if outside)
    // returns null if mesh is empty
    private Triangle findTriangle(Point2d p)
    {
        // Walks from the frame triangle bonded to the outside triangle.
        if (d_tris.isEmpty()) return null;
        Handle find = new Handle(d_tris.get(0), 0);
        findTriangle(p, d_outside.getNeighborA(), find);
        return find.tri;
    }
    // return index of triangle containing p, or -1
    public int find(Point2d p)
    {
        // Index in d_tris, not the output index that findOutputTriangle gives.
        Triangle t = findTriangle(p);
        if (t == null) return -1;
        return t.id-1;
    }

    // follow edges of triangles to nearest location 
    // warning: returned handle may point to final destination (even if outside)
    // use start = null to use random start
    // result handle location is "a->b"; returns INTRIANGLE, ONEDGE, ONVERTEX or OUTSIDE
    public int findTriangle(Point2d p, Handle start, Handle result)
    {
        // if null given, make a random start
        if (start == null)
        {
            // pick random triangles & test their first vertex
            // aim for Math.cbrt(sampleSize) to make sure it's O(size.cbrt)
            while (SAMPLES*SAMPLES*SAMPLES < d_tris.size())
            {
                // SAMPLES reaches the smallest count whose cube is at least the triangle count;
                // 1000 triangles give 10 samples.
                SAMPLES++;
            }
            double minDist = Double.MAX_VALUE;
            int best = 0;
            for(int i = 0; i < SAMPLES; i++)
            {
                // Samples indices uniformly, repeats allowed, and keeps the triangle whose first
                // corner is closest to p.
                int idx = (int)(d_random.nextDouble()*d_tris.size());
                Point2d test = d_tris.get(idx).v[0].pt;
                double dist = test.distance(p);
                if (dist < minDist)
                {
                    minDist = dist;
                    best = idx;
                }
            }
            start = new Handle(d_tris.get(best), 0);
            // If the chosen triangle's A or B corner is p itself, the search ends at once with p
            // as the result's A.
            if (start.getA().pt.equals(p)) 
            {
                result.tri = start.tri; result.orient = start.orient;
                return Mesh.ONVERTEX;
            }
            else if (start.getB().pt.equals(p))
            {
                start = start.getHandleB();
                result.tri = start.tri; result.orient = start.orient;
                return Mesh.ONVERTEX;
            }
        }
        Handle tri = start;
        // The walk needs p on the left of, or on, the start handle's A->B; otherwise it starts in
        // the neighbor across that edge.
        if (GeomTests.orient2d(tri.getA().pt, tri.getB().pt, p) < 0)
        {
            tri = tri.getNeighborA();
        }
        do {
            Point2d a = tri.getA().pt, b = tri.getB().pt, c = tri.getC().pt;
            // check if it's at the C vertex
            if (c.x == p.x && c.y == p.y)
            {
                tri = tri.getHandleC();
                result.tri = tri.tri; result.orient = tri.orient;
                return Mesh.ONVERTEX; // at the right vert
            }
            // at edge or in triangle
            // in this case, choose between sides AC, BC
            double orientB = GeomTests.orient2d(c, b, p);
            double orientC = GeomTests.orient2d(a, c, p);
            boolean moveToC = false;
            if (orientB > 0) // not on/right
            {
                if (orientC > 0) // not on/left
                {
                    // choose which side to walk through
                    double dot = (c.x-p.x)*(b.x-a.x) + (c.y-p.y)*(b.y-a.y);
                    if (dot > 0)
                        moveToC = true;
                    else
                        moveToC = false;
                }
                else
                    moveToC = false;
            }
            else // outside (on b)
            {
                if (orientC > 0) // not on/left, outside (on b)
                    moveToC = true;
                else // inside or on an edge
                {
                    if (orientB == 0)
                    {
                        // On B-C the result is the handle with that edge as A->B, the form
                        // splitEdge expects.
                        Handle hb = tri.getHandleB();
                        result.tri = hb.tri; result.orient = hb.orient;
                        return Mesh.ONEDGE;
                    }
                    else if (orientC == 0)
                    {
                        Handle hc = tri.getHandleC();
                        result.tri = hc.tri; result.orient = hc.orient;
                        return Mesh.ONEDGE;
                    }
                    else
                    {
                        result.tri = tri.tri; result.orient = tri.orient;
                        return Mesh.INTRIANGLE;
                    }
                }
            }
            if (moveToC)
            {
                // The neighbor handle returned has the crossed edge as its A->B, reversed, so p is
                // again on its left or on it.
                tri = tri.getNeighborC();
            }
            else
            {
                tri = tri.getNeighborB();
            }
        } while (tri.tri != d_outside.tri);

        // Stepping onto the outside triangle ends the walk; result is left unchanged.
        return Mesh.OUTSIDE;
    }

    // return a triangle for the nth output (non-0 color)
    public Triangle getOutputTriangle(int ix)
    {
        // ix is a 0-based output index; a value outside the output range throws from the array
        // access.
        updateOutputTris();
        return d_tris.get(d_resultTris[ix]);
    }

    /**
     * Builds the cache once; only init clears it, so it reflects the mesh at the first output call
     * after a triangulate.
     */
    private void updateOutputTris()
    {
        if (d_resultTris != null) return;
        // collect all triangles with non-zero color
        int result[] = new int[d_tris.size()];
        int count = 0;
        for (int m = 0; m < d_tris.size(); m++)
        {
             Triangle tri = d_tris.get(m);
             if (tri.color != 0)
             {
                // Indices are stored in increasing order, which the binary searches in
                // findOutputTriangle and getOutput rely on.
                result[count++] = m;
             }
        }
        d_resultTris = Arrays.copyOfRange(result, 0, count);
    }

    // return all output triangles with point-usage reorganized
    // by default, adjacency and output triangle colors are not calculated
    public TriangulatorInfo getOutput()
    {
        return getOutput(0);
    }

    /**
     * Packs the output triangles: only vertices they use are kept, renumbered 0-based in vertex
     * order, and triangles become index triples in d_resultTris order; if vertices 1, 4 and 6 are
     * used they become points 0, 1 and 2.
     */
    public TriangulatorInfo getOutput(int options)
    {
        TriangulatorInfo ti = new TriangulatorInfo();
        updateOutputTris();

        // re-index
        Point2d usedPoints[] = new Point2d[d_verts.size()];
        for(int triix : d_resultTris)
        {
            Triangle tri = d_tris.get(triix);
            for(int m = 0 ; m < 3; m++)
            {
                Vertex vert = tri.v[m];
                usedPoints[vert.id-1] = vert.pt;
            }
        }
        int numUsed = 0;
        for(Point2d p : usedPoints) if (p != null) numUsed++;
        int pix = 0;
        ti.points = new Point2d[numUsed];
        // pLookup maps a 0-based vertex index to its point index; entries for unused vertices stay
        // 0 and are never read.
        int pLookup[] = new int[usedPoints.length];
        for(int i = 0; i < usedPoints.length; i++)
        {
            Point2d p = usedPoints[i];
            if (p != null)
            {
                int newix = pix++;
                pLookup[i] = newix;
                ti.points[newix] = p;
            }
        }

        // calculate any optional data
        boolean includeColors = ((options & Mesh.OUTOPT_COLORS) != 0);

        // copy over the triangle data
        ti.triangles = new int[d_resultTris.length*3];
        ti.colors = (includeColors) ? new int[d_resultTris.length] : null;

        int ix = 0;
        for (int triix : d_resultTris)
        {
            Triangle tri = d_tris.get(triix);
            if (includeColors)
            {
                // ix is three times the number of triangles written so far, so ix/3 is this
                // triangle's output index; color2 stays -1 unless colorTriangles ran.
                ti.colors[ix/3] = tri.color2;
            }
            for(int m = 0; m < 3; m++)
            {
               ti.triangles[ix++] = pLookup[tri.v[m].id - 1];
            }
        }


        // Three entries per triangle, for the neighbors across v[0]->v[1], v[1]->v[2] and
        // v[2]->v[0], as output indices, with -1 for a missing or color-0 neighbor.
        if ((options & Mesh.OUTOPT_ADJACENCY) != 0)
        {
            ti.adjTris = new int[d_resultTris.length*3];

            int adjix = 0;
            for (int m = 0; m < d_resultTris.length; m++)
            {
                int triix = d_resultTris[m];
                Triangle tri = d_tris.get(triix);

                for(int n = 0; n < 3; n++)
                {
                    Triangle adjTri = (tri.tri[n] != null) ? tri.tri[n].tri : null;
                    if (adjTri == null || adjTri.color == 0)
                    {
                        ti.adjTris[adjix++] = -1; // outer tri
                    }
                    else
                    {
                        // The search over d_resultTris turns the neighbor's position in d_tris
                        // into its output index.
                        int adjTriIx = Arrays.binarySearch(d_resultTris, adjTri.id-1);
                        assert(adjTriIx >= 0);
                        ti.adjTris[adjix++] = adjTriIx;
                    }
                }
            }
        }
        
        return ti;
    }


    /**
     * Runs oldTest on a fresh mesh, which writes triangle.data.
     */
    public static void main(String args[])
    {
        System.out.println("Mesh...");
        Mesh m = new Mesh();
        m.oldTest();
    }

    /**
     * Writes triangle.data: vertex count, every vertex including frame and refinement points as
     * "x, y", then the triangles with color >= 1 as 0-based ids plus a color, forced to 1 when any
     * edge of the triangle is constrained.
     */
    public void writeMesh()
    {
        int tricount = 0;
        for (Triangle tri : d_tris)
        {
            if (tri.color >= 1)
                 tricount++;
        }

        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("triangle.data")));
            out.println(d_verts.size());
            for(Vertex v : d_verts)
            {
                out.println(v.pt.x + ", " + v.pt.y);
            }
            out.println(tricount);
            for(Triangle tri : d_tris)
            {
                if (tri.color >= 1)
                {
                    int color = tri.color;
                    if (tri.fixed[0] || tri.fixed[1] || tri.fixed[2]) color = 1;
                    out.println(((tri.v[0].id - 1) + " " + (tri.v[1].id - 1) + " " + (tri.v[2].id - 1)+ " " + color));
                }
            }
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Checks each triangle against the far apex across each of its three edges, skipping
     * constrained edges and edges on the outside triangle, and prints every violation; it also
     * reports non-positive orientations and the constraint count, and returns true when no
     * Delaunay violation was found.
     */
    public boolean checkDelaunay()
    {
        // check for non-delaunay segments
        int count = 0, fixed = 0;
        for (Triangle tri : d_tris)
        {
            Handle h = new Handle(tri, 0);
            Point2d a = h.getA().pt;
            Point2d b = h.getB().pt;
            Point2d c = h.getC().pt;
            Handle nbr = h.getNeighborA();

            // Each constraint is flagged on both sides and seen from both triangles, so fixed
            // counts it twice and is halved when printed.
            if (nbr.isConstrained()) fixed++;
            if (nbr.tri != d_outside.tri && !nbr.isConstrained())
            {
                Point2d d = nbr.getC().pt;
                if (GeomTests.inCircle(a, b, c, d) > 0)
                {
                    count++;
                    System.out.println("non D: " + h.getA().id + " " + h.getB().id);
                    System.out.println(GeomTests.inCircle(a, b, c, d));
                }
            }

            nbr = h.getNeighborB();
            if (nbr.isConstrained()) fixed++;
            if (nbr.tri != d_outside.tri && !nbr.isConstrained())
            {
                Point2d d = nbr.getC().pt;
                if (GeomTests.inCircle(a, b, c, d) > 0)
                {
                    count++;
                    System.out.println("non D: " + h.getB().id + " " + h.getC().id);
                    System.out.println(GeomTests.inCircle(a, b, c, d));
                }
            }

            nbr = h.getNeighborC();
            if (nbr.isConstrained()) fixed++;
            if (nbr.tri != d_outside.tri && !nbr.isConstrained())
            {
                Point2d d = nbr.getC().pt;
                if (GeomTests.inCircle(a, b, c, d) > 0)
                {
                    count++;
                    System.out.println("non D: " + h.getC().id + " " + h.getA().id);
                    System.out.println(GeomTests.inCircle(a, b, c, d));
                }
            }
            
            if (GeomTests.orient2d(a, b, c) <= 0 || GeomTests.orient2d(b, c, a) <= 0 || GeomTests.orient2d(c, a, b) <= 0)
            {
                System.out.println("***** NEGATIVE AREA TRIANGLE ****");
            }
        }

        if (count > 0) System.out.println("non-Delaunay: " + count);
        
        System.out.println("Constraints: " + (fixed/2));
        if (count == 0) return true;
        return false;
    }

    /**
     * A handle with orient 1 or 2 sees the same triangle with its corners rotated by one or two
     * places.
     */
    @Test
    public void testHandle()
    {
        Vertex v0 = new Vertex(0, 0);
        Vertex v1 = new Vertex(1, 0);
        Vertex v2 = new Vertex(1, 1);
        Triangle tri = new Triangle(v0, v1, v2);

        Handle h = new Handle(tri, 1);
        Assert.assertEquals(v1, h.getA());
        Assert.assertEquals(v2, h.getB());
        Assert.assertEquals(v0, h.getC());

        h = new Handle(tri, 2);
        Assert.assertEquals(v2, h.getA());
        Assert.assertEquals(v0, h.getB());
        Assert.assertEquals(v1, h.getC());
    }

    /**
     * init alone must give a counterclockwise frame whose triangle and the outside triangle are
     * neighbors of each other.
     */
    @Test
    public void testInit()
    {
        Point2d v0 = new Point2d(0, 0);
        Point2d v1 = new Point2d(1, 0);
        Point2d v2 = new Point2d(1, 1);
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(v0); pts.add(v1); pts.add(v2);

        Mesh m = new Mesh();
        m.addPoints(pts);
        m.init();

        Assert.assertTrue(GeomTests.orient2d(m.d_infV1.pt, m.d_infV2.pt, m.d_infV3.pt) > 0);

        // "outside" and the super triangle should be bonded to each other
        Handle supertri = m.d_outside.getNeighborA();
        Assert.assertTrue(sameHandle(m.d_outside, supertri.getNeighborA()));
    }


    /**
     * Bonding t1's edge v3->v1 (orient 2) with t2's edge v1->v3 (orient 2) stores each in the
     * other's slot 2, and following the neighbor twice returns to the start.
     */
    @Test
    public void testBond()
    {
        Vertex v1 = new Vertex(0, 0);
        Vertex v2 = new Vertex(1, 0);
        Vertex v3 = new Vertex(1, 1);
        Vertex v4 = new Vertex(0, 1);

        Triangle t1 = new Triangle(v1, v2, v3);
        Triangle t2 = new Triangle(v3, v4, v1);

        Handle h13 = new Handle(t1, 2);
        Handle h21 = new Handle(t2, 2);
        bond(h13, h21);

        Assert.assertTrue(sameHandle(h13, t2.tri[2]));
        Assert.assertTrue(sameHandle(h21, t1.tri[2]));
        Assert.assertTrue(sameHandle(h13, h13.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h21, h21.getNeighborA().getNeighborA()));
    }

    /**
     * Splits the frame triangle at (0.5,0.5) and checks the corners and every neighbor link of the
     * three pieces, including the links to the outside triangle.
     */
    @Test
    public void testSplit1()
    {
        Point2d v0 = new Point2d(0, 0);
        Point2d v1 = new Point2d(1, 0);
        Point2d v2 = new Point2d(1, 1);
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(v0); pts.add(v1); pts.add(v2);

        addPoints(pts);
        init();

        Vertex a, b, c;
        Handle t;
        t = d_outside.getNeighborC();

        // split the super triangle
        Vertex v3 = newVertex(0.5, 0.5);
        Handle[] newtri = new Handle[2];
        split(t, v3, newtri);

        a = d_infV1; b = d_infV2; c = d_infV3;
        Assert.assertTrue(hasVerts(t, a, b, v3));
        Assert.assertTrue(hasVerts(newtri[0], b, c, v3));
        Assert.assertTrue(hasVerts(newtri[1], c, a, v3));

        // check bonds
        Assert.assertTrue(sameHandle(d_outside.getHandleC(), t.getNeighborA()));
        Assert.assertTrue(sameHandle(d_outside.getNeighborC(), t));
        Assert.assertTrue(sameHandle(d_outside.getHandleB(), newtri[0].getNeighborA()));
        Assert.assertTrue(sameHandle(d_outside.getNeighborB(), newtri[0]));
        Assert.assertTrue(sameHandle(d_outside, newtri[1].getNeighborA()));
        Assert.assertTrue(sameHandle(d_outside.getNeighborA(), newtri[1]));

        // t, newtri[0]
        Assert.assertTrue(sameHandle(t.getHandleB(), newtri[0].getNeighborC()));
        Assert.assertTrue(sameHandle(t.getNeighborB(), newtri[0].getHandleC()));
        // t, newtri[1]
        Assert.assertTrue(sameHandle(t.getHandleC(), newtri[1].getNeighborB()));
        Assert.assertTrue(sameHandle(t.getNeighborC(), newtri[1].getHandleB()));
        // newtri[0], newtri[1]
        Assert.assertTrue(sameHandle(newtri[0].getHandleB(), newtri[1].getNeighborC()));
        Assert.assertTrue(sameHandle(newtri[0].getNeighborB(), newtri[1].getHandleC()));
    }

    /**
     * After a split, puts a point 0.5% of the way along edge v3->b and splits that edge, then
     * checks the four resulting triangles and their links.
     */
    @Test
    public void testSplit2()
    {
        Point2d v0 = new Point2d(0, 0);
        Point2d v1 = new Point2d(1, 0);
        Point2d v2 = new Point2d(1, 1);
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(v0); pts.add(v1); pts.add(v2);

        addPoints(pts);
        init();

        Vertex a, b, c;
        Handle t, t2, t3;
        t = d_outside.getNeighborC();

        // split the super triangle
        Vertex v3 = newVertex(0.5, 0.5);
        Handle[] newtri = new Handle[2];
        split(t, v3, newtri);

        a = d_infV1; b = d_infV2; c = d_infV3;
        t2 = newtri[0]; t3 = newtri[1];

        // define point on edge from v3
        Point2d dir = new Point2d();
        dir.sub(b.pt, v3.pt);
        dir.scale(0.005);
        Point2d p4 = new Point2d();
        p4.add(v3.pt, dir);
        double o2d = GeomTests.orient2d(b.pt, v3.pt, p4);
        Assert.assertEquals(0, o2d, 1e-9);
        Vertex v4 = newVertex(p4.x, p4.y);

        // split the edge shared with the neighbor
        t = t.getHandleB();
        Handle mate = t.getNeighborA();
        splitEdge(t, v4, newtri);

        Assert.assertTrue(sameHandle(mate, t2.getHandleC()));

        // check new triangles have right verts
        Assert.assertTrue(hasVerts(t, b, v4, a));
        Assert.assertTrue(hasVerts(mate, v4, b, c));
        Assert.assertTrue(hasVerts(newtri[0], v3, a, v4));
        Assert.assertTrue(hasVerts(newtri[1],       c, v3, v4));

        Assert.assertTrue(sameHandle(newtri[0].getHandleB(), t.getNeighborB()));
        Assert.assertTrue(sameHandle(newtri[0].getNeighborB(), t.getHandleB()));

        Assert.assertTrue(sameHandle(newtri[0], t3.getNeighborB()));
        Assert.assertTrue(sameHandle(newtri[0].getNeighborA(), t3.getHandleB()));

        Assert.assertTrue(sameHandle(newtri[1], t3.getNeighborC()));
        Assert.assertTrue(sameHandle(newtri[1].getNeighborA(), t3.getHandleC()));

        Assert.assertTrue(sameHandle(newtri[1].getHandleC(), mate.getNeighborC()));
        Assert.assertTrue(sameHandle(newtri[1].getNeighborC(), mate.getHandleC()));

        // newtri[0], newtri[1]
        Assert.assertTrue(sameHandle(newtri[0].getHandleC(), newtri[1].getNeighborB()));
        Assert.assertTrue(sameHandle(newtri[0].getNeighborC(), newtri[1].getHandleB()));
    }

    /**
     * Flips the diagonal of the square v1..v4 with swap2 and back with unswap; links must stay
     * mutual and every corner must return to its original slot.
     */
    @Test
    public void testUnSwap()
    {
        Vertex v1 = new Vertex(0, 0);
        Vertex v2 = new Vertex(1, 0);
        Vertex v3 = new Vertex(1, 1);
        Vertex v4 = new Vertex(0, 1);

        Triangle t1 = new Triangle(v1, v2, v3);
        Triangle t2 = new Triangle(v3, v4, v1);

        Handle h13 = new Handle(t1, 2);
        Handle h21 = new Handle(t2, 2);
        bond(h13, h21);

        Vertex v5 = new Vertex(5, -4);
        Vertex v6 = new Vertex(-4, 5);
        Triangle d1 = new Triangle(v2, v1, v5);
        Triangle d2 = new Triangle(v3, v2, v5);
        Triangle d3 = new Triangle(v4, v3, v6);
        Triangle d4 = new Triangle(v1, v4, v6);
        bond(h13.getHandleB(), new Handle(d1, 0));
        bond(h13.getHandleC(), new Handle(d2, 0));
        bond(h21.getHandleB(), new Handle(d3, 0));
        bond(h21.getHandleC(), new Handle(d4, 0));

        Assert.assertTrue(sameHandle(h13, t2.tri[2]));
        Assert.assertTrue(sameHandle(h21, t1.tri[2]));
        Assert.assertTrue(sameHandle(h13, h13.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h21, h21.getNeighborA().getNeighborA()));

        // do swap
        swap2(h13);
        Assert.assertTrue(sameHandle(h13, t2.tri[2]));
        Assert.assertTrue(sameHandle(h21, t1.tri[2]));
        Assert.assertTrue(sameHandle(h13, h13.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h21, h21.getNeighborA().getNeighborA()));

        // undo swap
        unswap(h13);
        Assert.assertTrue(sameHandle(h13, t2.tri[2]));
        Assert.assertTrue(sameHandle(h21, t1.tri[2]));
        Assert.assertTrue(sameHandle(h13, h13.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h21, h21.getNeighborA().getNeighborA()));

        // check points
        Assert.assertTrue(t1.v[0] == v1);
        Assert.assertTrue(t1.v[1] == v2);
        Assert.assertTrue(t1.v[2] == v3);
        Assert.assertTrue(t2.v[0] == v3);
        Assert.assertTrue(t2.v[1] == v4);
        Assert.assertTrue(t2.v[2] == v1);
    }

    /**
     * Checks which triangle ids the walk reaches as the mesh grows: 1 with the frame alone, 2
     * after the split, 5 after the edge split, both through findTriangle(Point2d) and from the
     * frame's neighbor handle; (0.4,0.6) lands in id 3.
     */
    @Test
    public void testFind()
    {
        Point2d v0 = new Point2d(0, 0);
        Point2d v1 = new Point2d(1, 0);
        Point2d v2 = new Point2d(1, 1);
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(v0); pts.add(v1); pts.add(v2);

        addPoints(pts);
        init();

        Point2d p = new Point2d(0.6, 0.6);
        Triangle tri = findTriangle(p);
        Assert.assertEquals(1, tri.id);

        Vertex a, b, c;
        Handle t, t2, t3;
        t = d_outside.getNeighborC();

        // split the super triangle
        Vertex v3 = newVertex(0.5, 0.5);
        Handle[] newtri = new Handle[2];
        split(t, v3, newtri);

        a = d_infV1; b = d_infV2; c = d_infV3;
        t2 = newtri[0]; t3 = newtri[1];

        tri = findTriangle(p);
        Assert.assertEquals(2, tri.id);

        // define point on edge from v3
        Point2d dir = new Point2d();
        dir.sub(b.pt, v3.pt);
        dir.scale(0.005);
        Point2d p4 = new Point2d();
        p4.add(v3.pt, dir);
        double o2d = GeomTests.orient2d(b.pt, v3.pt, p4);
        Assert.assertEquals(0, o2d, 1e-9);
        Vertex v4 = newVertex(p4.x, p4.y);


        t = t.getHandleB();
        Handle mate = t.getNeighborA();
        splitEdge(t, v4, newtri);

        tri = findTriangle(p);
        Assert.assertEquals(5, tri.id);

        // find from fixed place
        Handle result = new Handle(d_tris.get(0), 0);
        int res = findTriangle(p, d_outside.getNeighborA(), result);
        Assert.assertEquals(Mesh.INTRIANGLE, res);
        Assert.assertEquals(5, result.tri.id);

        p = new Point2d(0.4, 0.6);
        tri = findTriangle(p);
        Assert.assertEquals(3, tri.id);

        res = findTriangle(p, d_outside.getNeighborA(), result);
        Assert.assertEquals(Mesh.INTRIANGLE, res);
        Assert.assertEquals(3, result.tri.id);
    }


    /**
     * Five points in convex-hull mode with no constraints.
     */
    @Test
    public void testTriangulate()
    {
        Point2d v0 = new Point2d(0, 0);
        Point2d v1 = new Point2d(1, 0);
        Point2d v2 = new Point2d(1, 1);
        Point2d v3 = new Point2d(0.5, 0.5);
        Point2d v4 = new Point2d(0.7525, 0.2975);
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(v0); pts.add(v1); pts.add(v2); pts.add(v3); pts.add(v4);

        addPoints(pts);
        triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY);
        writeMesh();
    }


    /**
     * A thin rectangle with float-rounded coordinates, closed by four constraints, in even/odd
     * mode.
     */
    @Test
    public void testBadTriangulation()
    {
        Point2d v0 = new Point2d(17.6000003814697265625, 8.60000038146972656250);
        Point2d v1 = new Point2d(17.6000003814697265625, 9.60000038146972656250);
        Point2d v2 = new Point2d(17.7999992370605468750, 9.60000038146972656250);
        Point2d v3 = new Point2d(17.7999992370605468750, 8.60000038146972656250);
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(v0); pts.add(v1); pts.add(v2); pts.add(v3); 

        addPoints(pts);
        addEdge(0,1); addEdge(1,2); addEdge(2,3); addEdge(3,0);
        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY);
        writeMesh();
    }

    /**
     * 1000 random points give about 2000 triangles, so 2e12 divided by the elapsed nanoseconds
     * prints triangles per second.
     */
    @Test
    public void testRandomBig()
    {
        Random ran = new Random(246);
        List<Point2d> pts = new ArrayList<Point2d>();
        
        int N = 1000;
        for(int i = 0; i < N; i++)
        {
            double x = ran.nextDouble();
            double y = ran.nextDouble();
            pts.add(new Point2d(x, y));
        }

        addPoints(pts);
        long start = System.nanoTime();
        triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY);
        long end = System.nanoTime();
        writeMesh();
        writeVoronoi();
        System.out.println(2e12/(end-start) + " tris/sec");
        Assert.assertTrue(checkDelaunay());
    }

    /**
     * 100 random points with constraints 14-8 and 4-74 and refinement on; 2e11 over the
     * nanoseconds likewise assumes about 200 triangles.
     */
    @Test
    public void testRandomBigger()
    {
        Random ran = new Random(12);
        List<Point2d> pts = new ArrayList<Point2d>();
        
        int N = 100;
        for(int i = 0; i < N; i++)
        {
            double x = ran.nextDouble();
            double y = ran.nextDouble();
            pts.add(new Point2d(x, y));
        }

        addPoints(pts);
        addEdge(14, 8);
        addEdge(4, 74);
        long start = System.nanoTime();
        triangulateConvexHull(OPTION_COLOR_DISPLAY | OPTION_REFINE);
        long end = System.nanoTime();
        System.out.println(2e11/(end-start) + " tris/sec");
        System.out.println((end-start)/1000000000.0 + " secs");
        writeMesh();
        writeVoronoi();
        Assert.assertTrue(checkDelaunay());
    }

    /**
     * A ten-point r-shaped boundary closed by constraints, with loose interior points and point
     * rows, in convex-hull mode, which outputs every nesting level.
     */
    @Test
    public void oldTest()
    {

        List<Point2d> pts = new ArrayList<Point2d>();
        // "r-shape" boundary
        pts.add(new Point2d(0, 0)); pts.add(new Point2d(1, 0)); pts.add(new Point2d(1, 1)); pts.add(new Point2d(.6, 1)); 
        pts.add(new Point2d(.6, .7)); pts.add(new Point2d(.2, .7)); pts.add(new Point2d(.2, .8)); pts.add(new Point2d(.5, .8)); 
        pts.add(new Point2d(.5, 1)); pts.add(new Point2d(0, 1));
        // interior points
        pts.add(new Point2d(.35, .6)); pts.add(new Point2d(.3, .9)); 
        // interior line
        pts.add(new Point2d(.33, .6)); pts.add(new Point2d(.33, .65)); pts.add(new Point2d(.33, .71)); 
        pts.add(new Point2d(.33, .75)); pts.add(new Point2d(.33, .81)); pts.add(new Point2d(.33, .85)); 
        pts.add(new Point2d(.33, .9));

        pts.add(new Point2d(.15, .770)); 
        pts.add(new Point2d(.25, .770)); 
        pts.add(new Point2d(.35, .770)); 
        pts.add(new Point2d(.45, .770)); 
        pts.add(new Point2d(.55, .770)); 
        pts.add(new Point2d(.65, .770)); 
        pts.add(new Point2d(.75, .770)); 
        pts.add(new Point2d(.19, .770)); 
        pts.add(new Point2d(.29, .770)); 
        pts.add(new Point2d(.39, .770)); 
        pts.add(new Point2d(.49, .770)); 
        pts.add(new Point2d(.59, .770)); 
        pts.add(new Point2d(.69, .770)); 
        pts.add(new Point2d(.79, .770)); 

        pts.add(new Point2d(.10, .10));
        pts.add(new Point2d(.20, .20));
        pts.add(new Point2d(.30, .30));
        pts.add(new Point2d(.40, .40));
        pts.add(new Point2d(.50, .50));
        pts.add(new Point2d(.60, .60));
        pts.add(new Point2d(.70, .70));
        pts.add(new Point2d(.80, .80));
        pts.add(new Point2d(.90, .90));

        addPoints(pts);
        addEdge(0, 1); addEdge(1, 2); addEdge(2, 3); addEdge(3, 4); addEdge(4, 5);
        addEdge(5,6); addEdge(6, 7); addEdge(7, 8); addEdge(8, 9); addEdge(9, 0);
        long start = System.nanoTime();
        triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY);
        long end = System.nanoTime();
        System.out.println((end-start)/1000000000.0 + " secs");
        colorTriangles();
        writeMesh();
        Assert.assertTrue(checkDelaunay());
    }

    /**
     * A 20 by 20 grid puts four points on many circles, exercising ties in the in-circle test and
     * shared circumcenters in the Voronoi cells.
     */
    @Test
    public void testSquares()
    {
        List<Point2d> pts = new ArrayList<Point2d>();
        
        int X = 20, Y = 20;
        for(int i = 0; i < X; i++)
        {
            double x = i*1.0/X;
            for(int j = 0; j < Y; j++)
            {
                double y = j*1.0/Y;
                pts.add(new Point2d(x, y));
            }
        }

        addPoints(pts);
        long start = System.nanoTime();
        triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY);
        long end = System.nanoTime();
        writeMesh();
        writeVoronoi();
        System.out.println((end-start)/1000000000.0 + " secs");
        Assert.assertTrue(checkDelaunay());
    }

    // grid rotated 45 degrees
    @Test
    public void testSquaresHard()
    {
        // Points (i/21*0.5 - j/21*0.5, j/21*0.5 + i/21*0.5) form the same kind of grid turned 45
        // degrees and scaled, so the grid lines are no longer axis-aligned.
        List<Point2d> pts = new ArrayList<Point2d>();
        
        int X = 21, Y = 21;
        for(int i = 0; i < X; i++)
        {
            for(int j = 0; j < Y; j++)
            {
                double x = i*1.0/X*0.5 - j*1.0/Y*0.5;
                double y = j*1.0/Y*0.5 + i*1.0/X*0.5;
                pts.add(new Point2d(x, y));
            }
        }

        addPoints(pts);
        long start = System.nanoTime();
        triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY);
        long end = System.nanoTime();
        writeMesh();
        writeVoronoi();
        System.out.println((end-start)/1000000000.0 + " secs");
        Assert.assertTrue(checkDelaunay());
    }

    /**
     * Runs checkQuality with a local queue on a triangle whose smallest angle is just under 20
     * degrees.
     */
    @Test 
    public void testQualityCheck()
    {
        Vertex v0 = new Vertex(0, 0);
        Vertex v1 = new Vertex(1, 0);
        Vertex v2 = new Vertex(1, 0.363);

        Triangle tri = new Triangle(v0, v1, v2);
        Handle htri = new Handle(tri, 0);
        PriorityQueue<QTri> badTriQ = new PriorityQueue<QTri>();

        double qual = checkQuality(badTriQ, htri);
    }

    /**
     * One point outside and one inside the circle on diameter (-1,0)-(1,0).
     */
    @Test
    public void testEncroach()
    {
        Point2d a = new Point2d(-1, 0);
        Point2d b = new Point2d( 1, 0);
        Point2d c = new Point2d( 0, 1.1);
        Point2d d = new Point2d( 0, 0.9);

        Assert.assertEquals(0, encroachSeg(a, b, c));
        Assert.assertEquals(1, encroachSeg(a, b, d));
    }

    /**
     * Builds the same 100-point set 100 times and checks that a random-start search finds input
     * point 5 as a vertex.
     */
    public void testFindVertex()
    {
        int tests = 100;
        for(int n = 0; n < tests; n++)
        {
            Mesh m = new Mesh();
            Random ran = new Random(12);
            List<Point2d> pts = new ArrayList<Point2d>();
            
            int N = 100;
            for(int i = 0; i < N; i++)
            {
                double x = ran.nextDouble();
                double y = ran.nextDouble();
                pts.add(new Point2d(x, y));
            }

            m.addPoints(pts);
            m.triangulateEvenOdd(0);
            Handle result = new Handle(m.d_tris.get(0), 0);
            Assert.assertEquals(ONVERTEX, m.findTriangle(m.d_verts.get(5).pt, null, result));
        }
    }

    /**
     * Handles are equal when they name the same triangle object and the same orient; identity, not
     * equals, is compared.
     */
    private boolean sameHandle(Handle t1, Handle t2)
    {
        if (t1.tri == t2.tri && t1.orient == t2.orient) return true;
        return false;
    }

    /**
     * True only for this exact corner order starting at A, so a rotation of the same triangle does
     * not match.
     */
    private boolean hasVerts(Handle tri, Vertex a, Vertex b, Vertex c)
    {
        if (tri.getA() == a && tri.getB() == b && tri.getC() == c) return true;
        return false;
    }

    // pathfinder polygon case
    @Test
    public void testPathfinderCase()
    {
        // A 19-vertex closed polygon whose coordinates carry floating-point noise; triangulate
        // must return true and the result must pass checkDelaunay.
        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(new Point2d(0.2999999999999999, 12.499999999999972));
        pts.add(new Point2d(7.19999999999999, 13.899999999999967));
        pts.add(new Point2d(7, 15.700000000000001));
        pts.add(new Point2d(6.9, 15.700000000000001));
        pts.add(new Point2d(6.9, 15.600000000000001));
        pts.add(new Point2d(6.800000000000001, 15.600000000000001));
        pts.add(new Point2d(6.800000000000001, 15.5));
        pts.add(new Point2d(6.7, 15.5));
        pts.add(new Point2d(6.7, 15.4));
        pts.add(new Point2d(6.5, 15.200000000000001));
        pts.add(new Point2d(6.4, 15.200000000000001));
        pts.add(new Point2d(6.4, 13.9));
        pts.add(new Point2d(6, 13.8));
        pts.add(new Point2d(4.300000000000001, 13.412974480139912));
        pts.add(new Point2d(1.1, 13.339647712875216));
        pts.add(new Point2d(1.1000000000000003, 13.799999999999967));
        pts.add(new Point2d(3.5000000000000018, 13.799999999999967));
        pts.add(new Point2d(5.800000000000001, 13.9));
        pts.add(new Point2d(0.09999999999999964, 13.9));

        this.addPoints(pts);
        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 4);
        addEdge(4, 5);
        addEdge(5, 6);
        addEdge(6, 7);
        addEdge(7, 8);
        addEdge(8, 9);
        addEdge(9, 10);
        addEdge(10, 11);
        addEdge(11, 12);
        addEdge(12, 13);
        addEdge(13, 14);
        addEdge(14, 15);
        addEdge(15, 16);
        addEdge(16, 17);
        addEdge(17, 18);
        addEdge(18, 0);

        Assert.assertTrue(triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY));
        writeMesh();
        writeVoronoi();
        Assert.assertTrue(checkDelaunay());
    }

    @Test
    public void testRefine()
    {
        // A 12-vertex boundary with interior points (0.5,0.5) and (0.51,0.5) very close together,
        // refined with a 20-degree minimum angle and area limit 0.01.
        Mesh mesh = new Mesh();

        mesh.addPoint( 0.0, 0.0  );
        mesh.addPoint( 0.0, 0.1  );
        mesh.addPoint( 0.0, 0.25 );
        mesh.addPoint( 0.0, 0.5  );
        mesh.addPoint( 0.0, 1.0  );
        mesh.addPoint( 0.5, 1.0  );
        mesh.addPoint( 1.0, 1.0  );
        mesh.addPoint( 1.0, 0.5  );
        mesh.addPoint( 0.75, 0.25);
        mesh.addPoint( 0.5, 0.0  );
        mesh.addPoint( 0.25, 0.0 );
        mesh.addPoint( 0.1, 0.0  );

        // Add some interior points
        mesh.addPoint(0.5, 0.5);
        mesh.addPoint( 0.51, 0.5);
        mesh.addPoint( 0.375, 0.075 );

        mesh.addEdge(0, 1);
        mesh.addEdge(1, 2);
        mesh.addEdge(2, 3);
        mesh.addEdge(3, 4);
        mesh.addEdge(4, 5);
        mesh.addEdge(5, 6);
        mesh.addEdge(6, 7);
        mesh.addEdge(7, 8);
        mesh.addEdge(8, 9);
        mesh.addEdge(9, 10);
        mesh.addEdge(10, 11);
        mesh.addEdge(11, 0);

        // set quality and area constraints
        mesh.setMinAngle(20.0);
        mesh.setMaxArea(0.01);
        mesh.triangulateConvexHull(OPTION_REFINE | OPTION_COLOR_DISPLAY);
    
        mesh.writeMesh();
        Assert.assertTrue(mesh.checkDelaunay());
        mesh.writeVoronoi();
    }


    @Test
    public void testPetraSim01()
    {
        // A rectangle of 810 by 890 at large coordinates, closed by four constraints; an area
        // limit is set, but without OPTION_REFINE no points are added.
        addPoint(652700, 5535000);
        addPoint(653510, 5535000);
        addPoint(653510, 5535890);
        addPoint(652700, 5535890);
        addEdge(0,1); addEdge(1,2); addEdge(2,3); addEdge(3,0);
        setMaxArea(1000.0);
        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test
    public void testPetraSim02()
    {
        // A quadrilateral in even/odd mode; the 30 degrees passed to triangulateEvenOdd replace
        // the 20 from setMinAngle.
        addPoint(-500, 0);
        addPoint(500, 0);
        addPoint(500, 500);
        addPoint(320, 150);
        addEdge(0,1); addEdge(1,2); addEdge(2,3); addEdge(3,0);
        setMaxArea(500.0);
        setMinAngle(20.0);
        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY, 30.0);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test
    public void testPetraSim03()
    {
        // The same quadrilateral shape with its fourth point at (380,110) and 20 degrees.
        addPoint(-500, 0);
        addPoint(500, 0);
        addPoint(500, 500);
        addPoint(380, 110);

        addEdge(0,1); addEdge(1,2); addEdge(2,3); addEdge(3,0);
        setMinAngle(20.0);
        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY, 20.0);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test
    public void testPetraSim04()
    {
        // A five-point concave boundary with area 1000 and 20 degrees.
        addPoint(-500, 0);
        addPoint(500, 0);
        addPoint(500, 500);
        addPoint(-110, 210);
        addPoint(-500, 500);
        addEdge(0,1); addEdge(1,2); addEdge(2,3); addEdge(3,4); addEdge(4,0);

        setMaxArea(1000.0);
        setMinAngle(20.0);
        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY, 20.0);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }
    
    @Test
    public void testSmallAngles()
    {
        // A single thin triangle, 20 by 1, with a 1-degree minimum angle.
        addPoint(-10, 0);
        addPoint(10, 0);
        addPoint(10, 1);

        addEdge(0,1); addEdge(1,2); addEdge(2,0);
        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY, 1.0);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }


    @Test
    public void testEncroachSplit()
    {
        // Two rows of five points 0.2 apart and a constraint from (0,0.1) to (0.8,0.1) through the
        // middle, so forcing it must flip many crossed edges.
        addPoint(0, 0);
        addPoint(0.2, 0);
        addPoint(0.4, 0);
        addPoint(0.6, 0);
        addPoint(0.8, 0);

        addPoint(0, 0.2);
        addPoint(0.2, 0.2);
        addPoint(0.4, 0.2);
        addPoint(0.6, 0.2);
        addPoint(0.8, 0.2);

        addPoint(0, 0.1);
        addPoint(0.8, 0.1);

        addEdge(10, 11);
        triangulateConvexHull(Mesh.OPTION_COLOR_DISPLAY);
        writeMesh();
        Assert.assertTrue(checkDelaunay());
        writeVoronoi();
    }





    /**
     * Queue entry for a bad triangle: the corner snapshot lets refine drop entries whose triangle
     * has since changed, and compareTo orders by key so badTriQ hands out the smallest shortest
     * edge first.
     */
    private static class QTri implements Comparable
    {
        public Triangle tri;
        public Vertex a, b, c;
        public double key; // squared length of shortest edge
        public QTri(Triangle t, Vertex v1, Vertex v2, Vertex v3, double k)
        {
            tri = t;
            a = v1; b = v2; c = v3;
            key = k;
        }

        @Override
        public int compareTo(Object o)
        {
            double diff = key - ((QTri)o).key;
            if (diff < 0) return -1;
            else if (diff > 0) return 1;
            else return 0;
        }

    }

    /**
     * Queue entry for an encroached segment: a handle with the segment as A->B plus the endpoints
     * as they were when queued, for the same stale test.
     */
    private static class QEdge
    {
        public Handle tri;
        public Vertex a, b;
        public QEdge(Handle t, Vertex v1, Vertex v2)
        {
            tri = t;
            a = v1; b = v2;
        }
    }


    // handle on a triangle edge A->B selected by orient
    // neighbor tri[i] shares the edge v[i] -> v[i+1]
    public static class Handle
    {
        /**
         * Tables for (orient+1) mod 3 and (orient+2) mod 3; orient 2 gives B at slot 0 and C at
         * slot 1.
         */
        static final int plus1mod3[] = new int[] { 1, 2, 0 };
        static final int plus2mod3[] = new int[] { 2, 0, 1 };
        /**
         * A handle is a mutable pair (triangle, orient); orient picks edge v[orient]->v[orient+1]
         * as A->B, and C is the remaining corner.
         */
        public Triangle tri;
        public int orient;

        public Handle()
        {
            this(null, 0);
        }
        public Handle(Triangle t, int o)
        {
            tri = t;
            orient = o;
        }

        /**
         * Copies the pair so the new handle can move independently of h.
         */
        public Handle(Handle h)
        {
            tri = h.tri;
            orient = h.orient;
        }

        public Vertex getA()
        {
            return tri.v[orient];
        }
        public Vertex getB()
        {
            return tri.v[plus1mod3[orient]];
        }
        public Vertex getC()
        {
            return tri.v[plus2mod3[orient]];
        }

        public void setA(Vertex v)
        {
            tri.v[orient] = v;
        }
        public void setB(Vertex v)
        {
            tri.v[plus1mod3[orient]] = v;
        }
        public void setC(Vertex v)
        {
            tri.v[plus2mod3[orient]] = v;
        }

        /**
         * The stored neighbor handle has this edge, reversed, as its A->B, with the neighbor's
         * apex as C.
         */
        public Handle getNeighborA()
        {
            return tri.tri[orient];
        }
        public Handle getNeighborB()
        {
            return tri.tri[plus1mod3[orient]];
        }
        public Handle getNeighborC()
        {
            return tri.tri[plus2mod3[orient]];
        }
        /**
         * Stores a copy, so the caller's handle can be moved afterwards without changing the link.
         */
        public void setNeighborA(Handle nbr)
        {
            tri.tri[orient] = new Handle(nbr);
        }
        public void setNeighborB(Handle nbr)
        {
            tri.tri[plus1mod3[orient]] = new Handle(nbr);
        }
        public void setNeighborC(Handle nbr)
        {
            tri.tri[plus2mod3[orient]] = new Handle(nbr);
        }

        /**
         * New handles on the same triangle turned by one or two edges; they share the triangle, so
         * corner and flag changes through them affect it.
         */
        public Handle getHandleB()
        {
            return new Handle(tri, plus1mod3[orient]);
        }
        public Handle getHandleC()
        {
            return new Handle(tri, plus2mod3[orient]);
        }

        /**
         * Flags edge A->B on this side only; markEdge sets both sides.
         */
        public void setConstrained(boolean flag)
        {
            tri.fixed[orient] = flag;
        }

        public boolean isConstrained()
        {
            return tri.fixed[orient];
        }
    }


    /**
     * Corners are kept counterclockwise; slot i refers to edge v[i]->v[i+1] both for the neighbor
     * and for the constraint flag.
     */
    public static class Triangle
    {
        public Vertex v[] = new Vertex[3];
        /**
         * Neighbor across edge i, stored as the neighbor's handle on the same edge in the opposite
         * direction.
         */
        public Handle tri[] = new Handle[3];

        public int id = -1;
        /**
         * fixed[i] marks edge i as a constraint; markEdge keeps it set on both sides of the edge.
         */
        public boolean fixed[] = new boolean[3];
        public short color = -1; // 0 for outside, -1 for flood not visited yet, N for nesting level
        public int color2 = -1; // for debugging

        public Triangle(Vertex a, Vertex b, Vertex c)
        {
            v[0] = a;
            v[1] = b;
            v[2] = c;
        }

        public Point2d centroid()
        {
            return Mesh.centroid(v[0].pt, v[1].pt, v[2].pt);
        }
    }

    /**
     * A point with an optional per-vertex area cap; id is set when it joins d_verts and stays -1
     * for vertices built directly, as in the tests.
     */
    public static class Vertex
    {
        public Point2d pt;
        public double maxArea;
        public int id = -1;
        public Vertex(double x, double y)
        {
            this(x, y, Double.MAX_VALUE);
        }
        public Vertex(double x, double y, double maxArea)
        {
            pt = new Point2d(x, y);
            this.maxArea = maxArea;
        }
        @Override
        public String toString()
        {
            return pt.toString();
        }
    }


    public static class Edge
    {
        /**
         * Endpoint ids are 1-based like Vertex ids; toString prints them 0-based, as they were
         * given to addEdge.
         */
        public int v1, v2;
        public Edge(int start, int end)
        {
            v1 = start;
            v2 = end;
        }

        @Override
        public String toString()
        {
            return "[Edge: " + (v1-1) + " -> " + (v2-1) + "]";
        }
    }
}
