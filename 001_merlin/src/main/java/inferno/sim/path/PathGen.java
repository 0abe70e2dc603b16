package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import melvotra.geometry.Inter2D;
import melvotra.geometry.Util2D;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** Utility methods for generating paths. */
public class PathGen implements Serializable {
    /**
     * Fixed version id for serialized forms; changing it makes previously serialized instances
     * unreadable.
     */
    static final long serialVersionUID = 1L;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PathGen() { }
    
    private static Point2d p2d(IPathSeek seek) {
        TriPoint pt = seek.getSeekPt();
        return new Point2d(pt.p.x, pt.p.y);
    }
    
    /** 
     * Gets the last point <code>k</code> for which the points <code>start+2, ..., k</code> 
     * lie, in order, on the line through <code>start</code> and <code>start+1</code>.
     * 
     * @return The index of the last point which should be kept. May be the same as <code>start</code> if no points can be pruned. -1 if there are no points.
     */
    public static int prunePoints(KB kb, Path input, double tol, int start) {
        ArrayList<IPathSeek> inpoints = input.getPoints();
        if(inpoints.isEmpty()) return -1;
        // With fewer than two points after start there is no line to test, so everything to the
        // end is kept; for 5 points and start 3 this returns 4.
        if(start >= inpoints.size() - 2) return inpoints.size() - 1;
        
        Point2d pstart = p2d(inpoints.get(start));
        Vector2d lvec = Util2D.vector(pstart, p2d(inpoints.get(start + 1)));
        double maxt = 1.0;
        // The returned index is the last point of the straight run; the caller resumes from it, so
        // that point begins the next run.
        for(int i = start + 2; i < inpoints.size(); i++) {
            Point2d pi = p2d(inpoints.get(i));
            
            // make sure the points are ordered along the line
            double ti = Inter2D.nearestTOnLine(pstart, lvec, pi);
            // A point is accepted only if it lies beyond the farthest accepted point along the
            // line direction and within 1e-6 of the line (squared distance 1e-12); tol is not
            // consulted. With maxt starting at 1.0, a point at t=0.5 (between start and start+1)
            // stops the run.
            if(ti <= maxt  || pi.distanceSquared(Util2D.linePoint(pstart, lvec, ti)) > 1e-12) {
                return i - 1;
            }
            maxt = ti;
        }

        return inpoints.size() - 1;
    }
    
    /** 
     * Prunes a path by removing unnecessary points.
     *  
     * @param kb A KB.
     * @param input The path to be pruned.
     * @param tol The tolerance passed on to <code>prunePoints</code>.
     * @return A new path, or <code>null</code> if fewer than two points remain. 
     */
    public static Path getPrunedPath(KB kb, Path input, double tol) {
        ArrayList<IPathSeek> inpoints = input.getPoints();
        if(inpoints.isEmpty()) return null;
        
        ArrayList<IPathSeek> outpoints = new ArrayList<IPathSeek>();
        outpoints.add(inpoints.get(0));
        
        int start = 0;
        // Each pass returns at least start+1 while start is below the last index, so the loop
        // always advances and ends on the last point.
        while(start < inpoints.size() - 1) {
            int next = prunePoints(kb, input, tol, start);
            // Appending only when next differs from start keeps duplicate points out of the
            // output.
            if(next != start) {
                outpoints.add(inpoints.get(next));
            }
            start = next;
        }
        // A single input point yields one output point and therefore null.
        if(outpoints.size() < 2) return null;
        return new Path(outpoints);
    }

    /** 
     * Computes a path between two points on a mesh using A* search and string-pulling.
     *  
     * @param clearance The pathing margin from other meshes. 
     * @param seg The search agent distance limit.
     */
    public static Pair<List<TriPoint>, List<TriEdge>> getPath(Mesh mesh, Tri src, Point3d startPos, IPathGoal dest,
                                                                      double agentSize, double clearance, double seg) {

        MTSearchNode lastNode = getPathAStar(mesh, src, startPos, dest, agentSize, clearance,  seg);
        if(lastNode == null) return null;
        ArrayList<TriEdge> edgeLoop = getPathEdgePoints(lastNode);
        
        List<TriPoint> pathLoop;
        // An empty edge list means the search finished without crossing an edge, so the path is
        // just the start point.
        if(edgeLoop.size() >= 1) {
            // The seg argument is passed in the clearance position of stringPullFixedEndPoints.
            pathLoop = stringPullFixedEndPoints(mesh, edgeLoop, new TriPoint(src, startPos), agentSize, seg);        
        } else {
            pathLoop = Arrays.asList(new TriPoint(src, startPos));
        }

        return new Pair<List<TriPoint>, List<TriEdge>>(pathLoop, edgeLoop);
    }

    /**
     * g accumulates crossing distances from the search root, so it is the length of the unpulled
     * A* path.
     */
    public static double getPathLength(MTSearchNode lastNode) { return lastNode.g; }
    
    public static double getPathLength(List<TriPoint> data) {
        double dist = 0;
        TriPoint cur, last = null;
        for(Iterator<TriPoint> mi=data.iterator(); mi.hasNext(); ) {
            cur = mi.next();
            // Sums straight segment lengths; empty or single-point lists give 0.
            if(last != null) dist += last.p.distance(cur.p);
            last = cur;
        }
        return dist;
    }

    /** Gets the sequence of points traversed by a path, in order from start to finish */
    private static ArrayList<TriPoint> getPathTriPoints(MTSearchNode lastNode) {
        // The list built here is discarded, so a null argument falls through to an empty result
        // from the loop.
        if(lastNode == null) new ArrayList<TriPoint>(0);
        ArrayList<TriPoint> pointLoop = new ArrayList<TriPoint>();
        MTSearchNode cur = lastNode;
        while(cur != null) {
            // Walking from the leaf to the root while prepending leaves the points in
            // start-to-finish order.
            cur.crossing.prependCrossedPoints(pointLoop);
            cur = cur.parent;
        }
        return pointLoop;
    }

    /** Gets the sequence of {Tri, WingedEdge} traversed by a path, in order from start to finish */
    public static ArrayList<TriEdge> getPathEdgePoints(MTSearchNode lastNode) {
        ArrayList<TriEdge> edgeLoop = new ArrayList<TriEdge>();
        getPathEdgePoints(lastNode, edgeLoop);
        return edgeLoop;
    }
    
    /** Gets the sequence of {Tri, WingedEdge} traversed by a path, in order from start to finish */
    private static void getPathEdgePoints(MTSearchNode lastNode, List<TriEdge> edgeLoop) {
        MTSearchNode cur = lastNode;
        while(cur != null) {
            // Prepending while walking parent links yields start-to-finish order; the crossing
            // skips an edge equal to the current first entry, so consecutive duplicates are
            // dropped.
            cur.crossing.prependCrossedEdges(edgeLoop);
            cur = cur.parent;
        }
    }

    /**
     * Shrinks a path (string pulling).
     * 
     * @param clearance The pathing margin from other meshes.
     * @param edgeLoop The <code>WingedEdges</code> traversed in order.
     * @return The shrunk path.
     */
    public static List<TriPoint> stringPullSlidingEndPoints(Mesh mesh, ArrayList<TriEdge> edgeLoop, double agentSize, double clearance) {
        // The assertion is off in normal runs, so the empty check below still gives null.
        assert(edgeLoop.size() >= 1);
        if(edgeLoop.isEmpty()) return null;
        Mesh.SplitEdge[] splitEdges = mesh.getShortenedEdges(agentSize);
        
        // Estimate the starting point on the edge
        TriEdge curPt = edgeLoop.get(0);
        // Edge midpoints are only initial guesses; the loop below slides both ends along their
        // edges.
        Point3d p0 = curPt.edge.base.midpoint();
        TriPoint startPoint = new TriPoint(curPt.tri, p0);
        startPoint = getWalkablePointOnEdge(splitEdges, curPt.edge, startPoint);
        if(startPoint == null) {
            System.err.println("startPoint is null");
            return null;
        }
        if(edgeLoop.size() < 2) {
            return Arrays.asList(new TriPoint[] { startPoint });
        }
        
        // Estimate the ending point on the edge
        curPt = edgeLoop.get(edgeLoop.size() - 1);
        Point3d p1 = curPt.edge.base.midpoint();
        TriPoint endPoint = new TriPoint(curPt.tri, p1);
        
        endPoint = getWalkablePointOnEdge(splitEdges, curPt.edge, endPoint);
        if(endPoint == null) {
            System.err.println("endPoint is null");
            return null;
        }
        WingedEdge startEdge = edgeLoop.get(0).edge;
        WingedEdge endEdge = edgeLoop.get(edgeLoop.size() - 1).edge;
        double lastD = Double.NaN;
        List<TriPoint> W0 = stringPullImpl(splitEdges, edgeLoop, startPoint, endPoint, agentSize, clearance);
        if(W0 == null) return null;
        double Ln = getPathLength(W0);
        // stringPullImpl always begins with the start point and the end point is distinct here, so
        // W0 has at least two points for W0.get(1).
        assert(1 < W0.size());
        // Repeats while the relative length reduction of the last step exceeds 1%; NaN forces at
        // least one refinement.
        while(Double.isNaN(lastD) || 1e-2 < lastD) {
            // Refine the starting point on the edge
            // Warning: we are refining to the edge, not the tri's boundary
            Point3d p0n = Inter.nearPointOnLineSeg(W0.get(1).p, startEdge.base.n1.p, startEdge.base.n2.p);
            TriPoint startPointN = new TriPoint(startPoint.tri, p0n);
            startPointN = getWalkablePointOnEdge(splitEdges, startEdge, startPointN);
            if(startPointN == null) return W0;
                        
            // Refine the ending point on the edge
            Point3d p1n = Inter.nearPointOnLineSeg(W0.get(W0.size() - 2).p, endEdge.base.n1.p, endEdge.base.n2.p);
            TriPoint endPointN = new TriPoint(endPoint.tri, p1n);
            endPointN = getWalkablePointOnEdge(splitEdges, endEdge, endPointN);
            if(endPointN == null) return W0;

            // Path with the new start and end points
            List<TriPoint> Wi = stringPullImpl(splitEdges, edgeLoop, startPointN, endPointN, agentSize, clearance);
            if(Wi == null) return W0;
                       
            // Is the path collapsed to a single point? That means there is no obstruction
            if(Wi.size() == 1) {
                return Wi;
            }

            // Did a degenerate move occur?
            double Li = getPathLength(Wi);
            // A longer path means the refinement stopped helping; the previous shorter path is
            // kept.
            if(Li > Ln) break;

            // Estimate change in length for the last iteration pair
            lastD = (Ln - Li)/Ln;
            
            // Keep it, then continue
            startPoint = startPointN;
            endPoint = endPointN;
            Ln = Li;
            W0 = Wi;
        }
        return W0;
    }
    
    /**
     * Shrinks a path (string pulling).
     * 
     * @param clearance The pathing margin from other meshes.
     * @param edgeLoop The <code>WingedEdges</code> traversed in order.
     * @return The shrunk path.
     */
    public static List<TriPoint> stringPullFixedEndPoints(Mesh mesh, ArrayList<TriEdge> edgeLoop, TriPoint startPt, double agentSize, double clearance) {
        assert(edgeLoop.size() >= 1);
        // Reached only with assertions off; the path degenerates to the fixed start point.
        if(edgeLoop.isEmpty()) return Arrays.asList(new TriPoint[] { startPt });
        Mesh.SplitEdge[] splitEdges = mesh.getShortenedEdges(agentSize);

        // Estimate the ending point on the edge
        TriEdge curPt = edgeLoop.get(edgeLoop.size() - 1);
        Point3d p1 = curPt.edge.base.midpoint();
        TriPoint endPoint = new TriPoint(curPt.tri, p1);
        endPoint = getWalkablePointOnEdge(splitEdges, curPt.edge, endPoint);
        // Null when the final edge has no walkable point for this agent size.
        if(endPoint == null) return null;
        
        return stringPullImpl(splitEdges, edgeLoop, startPt, endPoint, agentSize, clearance);
    }
    
    /**
     * Shrinks a path (string pulling).
     * @param splitEdges shortened Mesh edges
     * @param edgeLoop The WingedEdges traversed in order.
     */
    private static ArrayList<TriPoint> stringPullImpl(Mesh.SplitEdge[] splitEdges, ArrayList<TriEdge> edgeLoop, TriPoint startPoint, TriPoint endPoint, double agentSize, double clearance) {
        // Set up the walk
        ArrayList<TriPoint> W0 = new ArrayList<TriPoint>();
    	W0.add(startPoint);
        // Passing size-2 as the walk limit keeps the final edge out of the intersection scan, so
        // the pull aims at endPoint and it enters the path.
        int edgeMax = edgeLoop.size() - 2;
        TriPoint curPos = startPoint;
        for(int i=0; i < edgeLoop.size(); ++i) {
        	TriPoint nextPos = stringPullNext(edgeLoop, i, edgeMax, curPos, endPoint, splitEdges);
        	// A failed clamp aborts the whole pull with null.
        	if(nextPos == null) return null;
        	// Points within 1e-6 of the current position are skipped so that stationary steps do
        	// not add duplicates.
        	if(!nextPos.p.epsilonEquals(curPos.p, 1e-6)) {
        		W0.add(nextPos);
        		curPos = nextPos;
        	}
        }
        return W0;
    }

    /**
     * Gets the point on the dest edge where <code>line(curPos, endPoint)</code> strictly intersects the edge. If the edge 
     * is shortened, then using the pre-computed drop vectors makes this constant time. The <code>nextPos.tri</code> field  
     * is the future location of this point.
     *   
     * @param edgeLoop The winged edges to pull the path from.
     * @param indMax The maximum index on edgeLoop to walk. Used to specify that the endPoint should be included in the path.
     */
    private static TriPoint stringPullNext(ArrayList<TriEdge> edgeLoop, int ind0, int indMax, TriPoint curPos, TriPoint endPoint, Mesh.SplitEdge[] splitEdges) {
        TriPoint nextPos = new TriPoint(endPoint.tri, new Point3d(endPoint.p));
            
        // Try to advance from the end
        for(int i=indMax; i >= ind0; --i) {
            TriEdge edgeT = edgeLoop.get(i);
            WingedEdge edge = edgeT.edge; 
            // On a hit, nextPos.p receives the crossing point
            if(Inter.lineSegLineSegProximity(curPos.p, nextPos.p, edge.base.n1.p, edge.base.n2.p, null, nextPos.p, 1e-9)) {
                nextPos.tri = edgeT.tri;
                // A hit exactly at the current position means no forward move; the unclamped point
                // is returned so the walk can continue from the next edge.
                if(curPos.p.equals(nextPos.p)) {
                    // Transition cannot be made, so the position gets pushed to the next edge
                    return nextPos;
                } else {
                    // Keep going
                    nextPos = getWalkablePointOnEdge(splitEdges, edge, nextPos);
                    if(nextPos == null)  {
                        return null;
                    }
                }
            }           
        }

        return nextPos;
    }
    
    private static TriPoint getWalkablePointOnEdge(Mesh.SplitEdge[] splitEdges, WingedEdge edge, TriPoint pt) {
        // Edges are indexed by id; a null entry means the full edge is walkable and the point is
        // left unchanged.
        Mesh.SplitEdge splitEdge = splitEdges[edge.id];
        return splitEdge == null ? pt : splitEdge.findClosest(pt);
    }
    
    /** A crossing of an edge traversed by a path */
    public interface ICrossing {
        Tri destTri();
        WingedEdge destEdge();
        Point3d destPt();
        void prependCrossedEdges(List<TriEdge> l);
        void prependCrossedPoints(List<TriPoint> l);
        double distToDest();
    }
    
    public interface IPathGoal {
        boolean isReached(Tri endT, WingedEdge endEdge, Point3d endPt);
        double distance(Point3d pos);
    }
    
    /** Path ends in the triangle of a given point */
    public static class PointGoal implements IPathGoal, Serializable {
        static final long serialVersionUID = 1L;
        public final TriPoint pt;
        public PointGoal(TriPoint pt) { this.pt = pt; }
        public double distance(Point3d pos) { return pos.distance(pt.p); }
        /**
         * Reached whenever the crossing lands in the goal's triangle, whatever the position inside
         * it.
         */
        public boolean isReached(Tri endT, WingedEdge endEdge, Point3d endPt) { return (endT == pt.tri); }    
    }
    
    /** Path ends on a winged edge */
    public static class EdgeGoal implements IPathGoal, Serializable {
        static final long serialVersionUID = 1L;
        public final WingedEdge edge;
        public EdgeGoal(WingedEdge edge) { this.edge = edge; }
        public double distance(Point3d pos) {
            Point3d pLoc = Inter.nearPointOnLineSeg(pos, edge.base.n1.p, edge.base.n2.p);
            return pLoc.distance(pos);
        }
        public boolean isReached(Tri endT, WingedEdge endEdge, Point3d endPt) { 
            // When a crossing edge is known, the goal compares by id; otherwise the point must lie
            // within 1e-9 of the edge segment.
            if(endEdge != null) return endEdge.id == edge.id;
            return Inter.isPointOnLineSeg(endPt, edge.base.n1.p, edge.base.n2.p, 1e-9);
        }    
    }
        
    /** A crossing of an edge traversed by a path */
    public static class TriCrossing implements ICrossing, Serializable {
        static final long serialVersionUID = 1L;
        private final Tri tri;
        private final WingedEdge edge;
        private final Point3d srcpt;
        private final Point3d destpt;
        
        public TriCrossing(Tri tri, WingedEdge edge, Point3d srcpt, Point3d destpt) {
            this.tri = tri;
            this.edge = edge;
            this.srcpt = srcpt;
            this.destpt = destpt;
        }
        
        public void prependCrossedEdges(List<TriEdge> edgeLoop) {
            if(edge == null) return;
            // Skips adding the same edge twice in a row when consecutive crossings share it.
            if(edgeLoop.size() > 0 && edge.equals(edgeLoop.get(0).edge)) return;
            edgeLoop.add(0, new TriEdge(tri, edge));
        }
        public void prependCrossedPoints(List<TriPoint> pointLoop) { 
            pointLoop.add(0, new TriPoint(tri, destpt));
        }
        public Tri destTri() { return tri; }
        public WingedEdge destEdge() { return edge; }
        public Point3d destPt() { return destpt; }
        public double distToDest() { return srcpt.distance(destpt); }
        @Override
        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            } else if(!(obj instanceof TriCrossing)) {
                return false;
            }
            TriCrossing o = (TriCrossing) obj;
            // Compares by triangle, edge (either may be null) and destination point; srcpt plays
            // no part. hashCode is not overridden.
            return tri.equals(o.tri) && theUtil.equal(edge, o.edge) && destpt.equals(o.destpt);
            
        }
    }

    /**
     * A node in a A* search.
     */
    public static class MTSearchNode implements Comparable<MTSearchNode>, Serializable {
        static final long serialVersionUID = 1L;
        public final int id;
        
        /** Total point cost */
        public final double f;

        /** Movement traversal cost */
        public final double g;
        public final MTSearchNode parent;
        public final ICrossing crossing;
        
        public MTSearchNode(int id, MTSearchNode parent, ICrossing crossing, IPathGoal goal) {
            this.id = id;
            this.parent = parent;
            this.crossing = crossing;
            // Root nodes pay only their own crossing length, which is zero for start nodes built
            // by getStartNodes.
            if(parent == null) g = crossing.distToDest(); else g = parent.g + crossing.distToDest();
            double h = goal.distance(crossing.destPt());
            // The heuristic is the goal's straight-line distance from the crossing point.
            f = g + h;
        }
                
        public int getPathCount() {
            int n  = 1;
            MTSearchNode cur = parent;
            while(cur != null) {
                ++n;
                cur = cur.parent;
            }
            return n;
        }
        
        /** Order such that <code>f</code> is in increasing order */
        public int compareTo(MTSearchNode other) {
            int df = Double.compare(f, other.f);
            if(df == 0) {
                // TreeSet treats a compare of 0 as a duplicate, so ties that are not equal must be
                // ordered or distinct nodes would be lost.
                if(equals(other)) return 0;
                
                // Break ties deterministically: fewer path nodes first, then lower id.
                int myLength = getPathCount();
                int otherLength = other.getPathCount();
                assert(id != other.id);
                // Ids come from one counter per search and are assumed distinct; the subtraction
                // relies on ids not nearing int overflow.
                return (myLength == otherLength) ? Integer.signum(id - other.id) : Integer.signum(myLength - otherLength); 
            }
            return df;
        }
        
        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            } else if(!(obj instanceof MTSearchNode)) {
                return false;
            }
            MTSearchNode o = (MTSearchNode) obj;
            // The parent is compared recursively, so equality checks the whole chain to the root.
            return (g == o.g && f == o.f) && crossing.equals(o.crossing) && theUtil.equal(parent, o.parent);
        }
        
        public String toString() { 
            if(parent == null) {
                return "Node[f=" + truncate(f) + " pt=" + crossing.destPt().toString() + "]";
            } else {
                return "...Node[f=" + truncate(f) + " pt=" + crossing.destPt().toString() + "]";
            }
        }
        
        /**
         * Drops to two decimals toward zero for display, e.g. 3.14159 gives 3.14.
         */
        private double truncate(double val) { return (int)(val * 100)/100.0; }
    
    }
    
    /** 
     * Runs an A* search from <code>startPos</code> across <code>mesh</code> to <code>dest</code>.
     *  
     * @param startTest The start triangle.
     * @param seg Limits how far from <code>startPos</code> edges are explored in the A* search.
     * @return The destination node, or <code>null</code> if none was reached.
     */
    public static MTSearchNode getPathAStar(Mesh mesh, Tri startTest, Point3d startPos, IPathGoal dest, double agentSize, double clearance, double seg) {
        return getPathAStar(mesh, startTest, startPos, dest, agentSize, clearance, seg, null);
    }
    
    public static MTSearchNode getPathAStar(Mesh mesh, Tri startTest, Point3d startPos, IPathGoal dest, double agentSize, double clearance, double seg, ANode area) {
        if(startTest == null) return null;
        MTSearchNode result = null;
        // A goal farther than seg from the start is rejected without searching.
        if(dest.distance(startPos) > seg) {
            return null;
        } else {
            assert(startTest != null);
            SortedSet<MTSearchNode> openSet = new TreeSet<MTSearchNode>();
            Set<Tri> closedSet = new IdentityHashSet<Tri>();
            int nodeID = 0;
            nodeID = getStartNodes(nodeID, startPos, startTest, dest, openSet);
    
            // Walk
            while(openSet.isEmpty() == false) {
                // Take the lowest-cost node
                MTSearchNode curNode = (MTSearchNode) openSet.first();
                openSet.remove(curNode);
                
                // Destination reached?
                Tri nt = curNode.crossing.destTri();
                // The goal is tested when a node is taken from the open set, not when it is added,
                // so the lowest-f node that reaches it wins.
                if(dest.isReached(nt, curNode.crossing.destEdge(), curNode.crossing.destPt())) {
                    result = curNode;
                    break;
                }
                
                // Filter areas
                if(closedSet.add(nt) == false) { // Area already visited?
                    continue;
                } else if(area != null && nt.node != area) {
                    continue;
                }
                
                for(int i = 0; i < 3; ++i) {
                    WingedEdge curEdge = nt.eu[i].wedge;
                    if(curEdge.isBoundary()) continue;

                    Tri dt = nt.t[i];
                    if(dt == null) {
                        // With no neighbour across a non-boundary edge, the crossing stays in the
                        // current triangle.
                        dt = nt;
                    } else {
                        // Destination tile is closed?
                        if(closedSet.contains(dt)) {
                            continue;
                        }
                    }
                    
                    // Edge too far away to consider?
                    if(seg != Double.NaN) {
                        double dL = Inter.nearDistToLineSeg(startPos, curEdge.base.n1.p, curEdge.base.n2.p);
                        if(dL > seg) continue;
                    }
                    
                    Point3d startPosT = curNode.crossing.destPt();
                    // agentSize is passed as getEdgeTestPoints' clearance argument; the clearance
                    // parameter of the search is not used here.
                    for(TriPoint pt2 : getEdgeTestPoints(mesh, curNode.crossing.destPt(), nt, curEdge, agentSize)) {   
                        openSet.add(new MTSearchNode(nodeID++, curNode, new TriCrossing(dt, curEdge, startPosT, pt2.p), dest));
                    }
                }
            }
        }
        return result;
    }

    public static int getStartNodes(int indexStart, Point3d startPosT, Tri startTest, IPathGoal dest, Collection<MTSearchNode> out) {
        int nodeID = indexStart;

        // Find open edges
        TriEdge[] edges = Mesh.getTouchingEdges(startTest, startPosT);
        
        // Use start position?
        if(edges.length == 0) {
            out.add(new MTSearchNode(nodeID++, null, new TriCrossing(startTest, null, startPosT, startPosT), dest));
        }

        // Otherwise start from each touching edge
        for(int i = 0; i < edges.length; ++i) {
            TriEdge te = edges[i];
            out.add(new MTSearchNode(nodeID++, null, new TriCrossing(te.tri, te.edge, startPosT, startPosT), dest));    
        }
        
        // Returns the next free id so the caller keeps numbering nodes uniquely.
        return nodeID;
    }

    public static TriPoint[] getEdgeTestPoints(Mesh mesh, Point3d startPos, Tri startTest, WingedEdge edge, double clearance) {
        // Aims at the edge point nearest the current position, then lets the mesh adjust it; no
        // point means the edge is not passable.
        Point3d pt2 = Inter.nearPointOnLineSeg(startPos, edge.base.n1.p, edge.base.n2.p);
        
        // Sliding along an edge
        TriPoint found = mesh.getUnobstructedPointOnEdge(clearance, new TriPoint(startTest, pt2), edge);
        if(found != null) return new TriPoint[] { found };
        return new TriPoint[0];
    }
    
}
