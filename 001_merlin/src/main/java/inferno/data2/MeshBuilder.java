package inferno.data2;

import inferno.geom.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Instances of this class build instances of {@code Mesh}. Each instance of this class should only be used to build a
 * single {@code Mesh} instance. The order in which the points are added is strictly maintained in the created
 * {@code Mesh} instance.
 */
public class MeshBuilder {
    /**
     * A list of all {@code Vertex} instances used by the Mesh. Note that the indices in this list are the indices used by
     * all methods that take parameters indicating vertex indices.
     */
    private final List<Vertex> d_verts;
    private final Map<MEdge, EdgeData> d_edgeData = new HashMap<>();
    private final Map<MEdge, Edge>     d_edges    = new HashMap<>();
    /**
     * TreeMap keyed by MTri orders tris by the coordinates of their rotated vertices, so Tri
     * indices follow point order, not insertion order. Every pass that walks this key set and
     * counts triIndex depends on that one fixed order.
     */
    private final Map<MTri, TriInfo>   d_triInfo  = new TreeMap<>();
    private       List<Tri>            d_tris;
    /* N.B.: LinkedHashMap is used for the guaranteed predictable iteration order. */
    private final Map<WEdgeKey, WingedEdge>    d_wingedEdges  = new LinkedHashMap<>();
    /**
     * Keyed by vertex index; buildVertTriAdjMap puts an empty list for every vertex, so a vertex
     * used by no Tri gets an empty adjacency array.
     */
    private final Map<Integer, List<Tri>>         d_vertTriAdj  = new HashMap<>();
    /**
     * An edge list holding more than two Tris marks a non-manifold edge, which getInvalidEdges
     * reports.
     */
    private final Map<MEdge, List<Tri>>        d_edgeTriAdj   = new HashMap<>();
    // Shared EdgeData instances used by all WingedEdges that don't have an explicitly assigned EdgeData.
    private final EdgeData d_internalED = new EdgeData(null, 0);
    /**
     * Type 4 has no bit 1 set, so setNodeDoorAdj never treats a boundary edge as a door. Its node
     * is null, which matters because WEdgeKey calls data.equals and data.hashCode.
     */
    private final EdgeData d_boundaryED = new EdgeData(null, 4);

    /**
     * The value 2π. Stored here for convenience.
     */
    private static final double PI2 = Math.PI * 2.0;
    
    /**
     * Lexicographic x, then y, then z. Double.compare gives a total order, so -0.0 sorts before
     * 0.0 and NaN sorts after everything. MTri and MEdge use this to canonicalise vertex order.
     */
    private static int compare(Point3d p1, Point3d p2) {
        int x = Double.compare(p1.x, p2.x);
        if(x != 0) {
            return x;
        }
        int y = Double.compare(p1.y, p2.y);
        if(y != 0) {
            return y;
        }
        return Double.compare(p1.z, p2.z);
    }
    
    /**
     * Compares vertices by position, not by index, so two distinct indices at the same point
     * compare as 0.
     */
    private static int compare(int i1, int i2, List<Vertex> verts) {
        return MeshBuilder.compare(verts.get(i1).p, verts.get(i2).p);
    }

    /**
     * Calling the constructor saves the {@code List<Point3d>} and will later interpret {@code int} values as vertex indices
     * into the list. The vertex indices are simply the index within this {@code List}.
     *
     * @param points The {@code Point3d} values to use. No reference to this {@code List} will be kept.
     */
    public MeshBuilder(List<Point3d> points) {
        d_verts = new ArrayList<>(points.size());
        for (Point3d point : points) {
            // The Vertex id equals its list index, so later int parameters index d_verts directly.
            d_verts.add(new Vertex(d_verts.size(), point)); // Infer the ID from the list index.
        }
    }
    /**
     * Sets up a relationship between an edge and a boundary edge, which then produces a wall or railing.
     *
     * @param from Vertex index for the "from" vertex.
     * @param to   Vertex index for the "to" vertex.
     * @return     Returns {@code false} in the event of bad parameters, otherwise {@code true}.
     */
    public boolean addBoundaryEdge(int from, int to) {
        return addSpecialEdge(d_boundaryED, from, to);
    }
    /**
     * Sets up a relationship between an edge and a regular door, which then produces a doorway.
     *
     * @param node The {@code Node} that encloses the edge.
     * @param from Vertex index for the "from" vertex.
     * @param to   Vertex index for the "to" vertex.
     * @return     Returns {@code false} in the event of bad parameters, otherwise {@code true}.
     */
    public boolean addDoorEdge(ANode node, int from, int to) {
        return addSpecialEdge(new EdgeData(node, 1), from, to);
    }
    /**
     * Sets up a relationship between an edge and an exit door, which then produces an exit doorway.
     *
     * @param node The {@code Node} that encloses the edge.
     * @param from Vertex index for the "from" vertex.
     * @param to   Vertex index for the "to" vertex.
     * @return     Returns {@code false} in the event of bad parameters, otherwise {@code true}.
     */
    public boolean addExitDoorEdge(ANode node, int from, int to) {
        return addSpecialEdge(new EdgeData(node, 3), from, to);
    }
    
    /**
     * A later call for the same unordered pair replaces the earlier EdgeData, because MEdge
     * ignores direction. Both vertices are range-checked, and from == to is rejected.
     */
    private boolean addSpecialEdge(EdgeData data, int from, int to) {
        /*
         * Perform a quick sanity check of the parameters.
         */
        if ((from < 0) || (from >= d_verts.size()) || (to < 0) || (to >= d_verts.size()) || (from == to)) {
            return false; // Illegal index value.
        }
        MEdge edge = new MEdge(d_verts, from, to);
        d_edgeData.put(edge, data);
        
        return true;
    }
    /**
     * Adds a {@code Tri} to the {@code Mesh} instance under construction.
     *
     * @param node    The {@code Node} instance that encloses the {@code Tri} to add.
     * @param terrain The {@code Terrain} type of the {@code Tri} to add.
     * @param a       The <em>a</em> vertex index for the {@code Tri} to add.
     * @param b       The <em>b</em> vertex index for the {@code Tri} to add.
     * @param c       The <em>c</em> vertex index for the {@code Tri} to add.
     * @return        Returns {@code false} for invalid or repeated indices or an already added {@code Tri}, otherwise
     *                {@code true}.
     */
    public boolean addTri(ANode node, Terrain terrain, int a, int b, int c) {
        if (!checkRange(a, b, c)) {
            return false;
        } else if ((a == b) || (a == c) || (b == c)) {
            return false;
        }
        // The MTri key is rotation-invariant but keeps winding. So (a,b,c), (b,c,a) and (c,a,b)
        // count as duplicates, while (a,c,b) is a distinct Tri.
        MTri tri = new MTri(d_verts, a, b, c);
        if (d_triInfo.containsKey(tri)) {
            return false;
        }
        TriInfo info = new TriInfo(node, terrain);
        d_triInfo.put(tri, info);
        
        return true;
    }
    /**
     * Checks whether an array of {@code int} values represent valid vertex indices.
     *
     * @param values The array of {@code int} values to check.
     * @return       Returns {@code false} if any of the given {@code int} values are not valid vertex indices, otherwise
     *               returns {@code true}.
     */
    private boolean checkRange(int... values) {
        for (int i : values) {
            if ((i < 0) || (i >= d_verts.size())) {
                return false;
            }
        }
        return true;
    }
    /**
     * Calling this method indicates that no more {@code Tri} instances will be added to the {@code Mesh} instance being
     * built by this {@code MeshBuilder}, so all of the infrastructure needed by the {@code Mesh} class is built, then a new
     * {@code Mesh} instance is built and returned. Attempting to use this {@code MeshBuilder} after calling this method
     * produces undefined results.
     *
     * @return Returns the requested {@code Mesh} instance.
     */
    public Mesh finish() {
        buildTris();
        buildEdges();
        buildAdjacencyMaps();
        /*
         * Fill in all connectivity relationships.
         */
        setAdjacency();
        Collection<Edge> invalidEdges = getInvalidEdges();
        
        return new Mesh(d_verts, d_wingedEdges.values(), d_tris, invalidEdges);
    }
    ///////////////////////////////////////////////////////////////////////////
    // Finish support methods
    ///////////////////////////////////////////////////////////////////////////
    private Collection<Edge> getInvalidEdges() {
        Collection<Edge> out = new HashSet<>();
        
        for (MEdge e : d_edgeTriAdj.keySet()) {
            List<Tri> adj = d_edgeTriAdj.get(e);
            if (adj.size() > 2) {           // Shared by more than two Tris, take its Edge
                out.add(d_edges.get(e));    // and add it to the collection.
            }
        }
        
        return out;
    }

    /**
     * Identity key for dedup. Two WingedEdges match when they share a base Edge, equal EdgeData,
     * and the same pair of Tris in either order. The id passed in is ignored, so the second side
     * of an edge reuses the first instance.
     */
    private static class WEdgeKey {
        public final WingedEdge wedge;
        
        public WEdgeKey(WingedEdge wedge) {
            this.wedge = wedge;
        }
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof WEdgeKey)) {
                return false;
            }
            WEdgeKey wek = (WEdgeKey)o;
            // Tris and base are compared by reference, but data is compared with equals. t1 and t2
            // may be null, hence theUtil.hashCode in hashCode.
            return (wedge.base == wek.wedge.base) && wedge.data.equals(wek.wedge.data) &&
                    ((wedge.t1 == wek.wedge.t1) && (wedge.t2 == wek.wedge.t2) ||
                     (wedge.t1 == wek.wedge.t2) && (wedge.t2 == wek.wedge.t1));
        }
        @Override
        public int hashCode() {
            return wedge.base.hashCode() + wedge.data.hashCode() + theUtil.hashCode(wedge.t1) +
                    theUtil.hashCode(wedge.t2);
        }
    }
    
    /**
     * Canonical triangle key that holds indices rotated so that the lexicographically smallest
     * point comes first.
     */
    private static class MTri implements Comparable<MTri> {
        private final List<Vertex> d_verts;
        public final int[] v;

        public MTri(List<Vertex> verts, int a, int b, int c) {
            d_verts = verts;
            /*
             * Rotate the vertex indices so that the smallest vertex comes first, keeping the winding order.
             */
            int s;
            // Ties (<= here, strict < below) keep the earlier of equal-position vertices. For
            // example, if a and c share a point and it is smallest, s is a, giving {a,b,c}.
            int t = MeshBuilder.compare(a, b, verts) <= 0 ? a : b;
            s     = MeshBuilder.compare(c, t, verts) < 0 ? c : t;
            if (s == a) {
                v = new int[] { a, b, c };
            } else if (s == b) {
                v = new int[] { b, c, a };
            } else {
                v = new int[] { c, a, b };
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // An unchecked cast; this key is only compared against other MTri keys inside the
            // TreeMap.
            MTri mt = (MTri)o;
            
            return (v[0] == mt.v[0]) && (v[1] == mt.v[1]) && (v[2] == mt.v[2]);
        }

        @Override
        public int compareTo(MTri mt) {
            // Equal indices short-circuit to 0. Otherwise ordering is by point coordinates, so two
            // tris whose vertices sit at identical positions but have different indices compare as
            // 0 and collide in the TreeMap.
            if (equals(mt)) {
                return 0;
            }
            int c = MeshBuilder.compare(v[0], mt.v[0], d_verts);
            if (c != 0) {
                return c;
            }
            c = MeshBuilder.compare(v[1], mt.v[1], d_verts);
            if (c != 0) {
                return c;
            }
            return MeshBuilder.compare(v[2], mt.v[2], d_verts);
        }
    }
    
    /**
     * Undirected edge key. low holds the vertex with the smaller point, so (a,b) and (b,a) map to
     * the same key.
     */
    private static class MEdge {
        public final int low;
        public final int high;

        public MEdge(List<Vertex> verts, int e1, int e2) {
            if (MeshBuilder.compare(e1, e2, verts) < 0) {
                this.low = e1;
                this.high = e2;
            } else {
                this.low = e2;
                this.high = e1;
            }
        }

        @Override
        public boolean equals(Object o) {
            MEdge me = (MEdge)o;
            
            return (low == me.low) && (high == me.high);
        }

        @Override
        public int hashCode() {
            // Symmetric in low and high and consistent with equals, since equal keys have equal
            // low and high.
            return low + high;
        }
    }
    
    private static class TriInfo {
        public final ANode node;
        public final Terrain terrain;
        
        public TriInfo(ANode node, Terrain terrain) {
            this.node = node;
            this.terrain = terrain;
        }
    }
    /**
     * Builds a {@code List<Tri>}.
     */
    private void buildTris() {
        d_tris = new ArrayList<>(d_triInfo.size());
        for (Map.Entry<MTri, TriInfo> tri : d_triInfo.entrySet()) {
            MTri key = tri.getKey();
            TriInfo info = tri.getValue();
            Vertex a = d_verts.get(key.v[0]);
            Vertex b = d_verts.get(key.v[1]);
            Vertex c = d_verts.get(key.v[2]);
            // The Tri id is its position in d_tris, which follows the TreeMap iteration order of
            // d_triInfo.
            Tri t = new Tri(d_tris.size(), info.node, info.terrain, a, b, c);
            d_tris.add(t);
        }
    }
    /**
     * Builds the map of {@code Edge} instances.
     */
    private void buildEdges() {
        for (MTri tri : d_triInfo.keySet()) {
            for (int i = 0; i < 3; i++) {
                int v1 = tri.v[i];
                int v2 = tri.v[(i + 1) % 3];
                MEdge me = new MEdge(d_verts, v1, v2);
                // Each shared edge is put once per adjacent tri. Later puts replace the Edge
                // instance, so only the last one survives, and it always runs from the low point
                // to the high point.
                d_edges.put(me, new Edge(d_verts.get(me.low), d_verts.get(me.high)));
            }
        }
    }
    /**
     * Builds the necessary adjacency maps.
     */
    private void buildAdjacencyMaps() {
        buildVertTriAdjMap();
        buildEdgeTriAdjMap();
    }
    /**
     * Builds the vertex to triangle adjacency map.
     */
    private void buildVertTriAdjMap() {
        for (int i = 0; i < d_verts.size(); i++) {
            d_vertTriAdj.put(i, new ArrayList<Tri>());
        }
        int triIndex = 0;
        for (MTri mt : d_triInfo.keySet()) {
            for (int i = 0; i < 3; i++) {
                int v = mt.v[i];
                List<Tri> l = d_vertTriAdj.get(v);
                // Relies on d_tris being built in the same key-set order, so triIndex picks the
                // Tri for this MTri.
                l.add(d_tris.get(triIndex));
            }
            triIndex++;
        }
    }
    /**
     * Builds the edge to triangle adjacency map.
     */
    private void buildEdgeTriAdjMap() {
        int triIndex = 0;
        for (MTri mt : d_triInfo.keySet()) {
            Tri t = d_tris.get(triIndex);
            for (int i = 0; i < 3; i++) {
                MEdge edge = new MEdge(d_verts, mt.v[i], mt.v[(i + 1) % 3]);
                List<Tri> l = d_edgeTriAdj.get(edge);
                if (l == null) {
                    l = new ArrayList<>(2);
                    d_edgeTriAdj.put(edge, l);
                }
                l.add(t);
            }
            triIndex++;
        }
    }
    /**
     * Attempts to get a {@code WingedEdge} from the list of them that have already been built. If none exists with
     * the given properties, a new one is made, stored and then returned.
     *
     * @param tri  The {@code Tri} for the "left" side of the {@code WingedEdge}.
     * @param from The index of the first vertex.
     * @param to   The index of the second vertex.
     * @return     Returns the {@code WingedEdge} instance for the given parameters; if it does not exist it will be added
     *             to the {@code Map} of {@code WingedEdge} instances.
     */
    private WingedEdge getWingedEdge(Tri tri, int from, int to) {
        MEdge key      = new MEdge(d_verts, from, to);
        Edge  baseEdge = d_edges.get(key);
        Vertex start   = d_verts.get(from);
        Vertex end     = d_verts.get(to);
        EdgeData ed = d_edgeData.get(key);
        Tri t2 = findAdjacentTri(tri, key, start, end);
        // With no neighbour, plain or door data becomes a boundary. Exit-door data (type 3) is
        // kept, and so is boundary data. An interior edge with no explicit data uses the shared
        // internal EdgeData.
        if (t2 == null) {
            if ((ed == null) || (ed.type == 1) || (ed.type == 0)) {
                ed = d_boundaryED;
            }
        } else if (ed == null) {
            ed = d_internalED;
        }
        /*
         * Ensure the the "left" Edge is the one with the start vertex as the "from" vertex.
         */
        if (start != baseEdge.n1) {
            Tri tmp = tri;
            tri = t2;
            t2  = tmp;
        }
        // The id is the map size at creation; a duplicate is discarded, so ids of stored edges
        // stay dense from 0.
        WingedEdge wedge = new WingedEdge(d_wingedEdges.size(), ed, baseEdge, tri, t2);
        WEdgeKey   wek   = new WEdgeKey(wedge);
        WingedEdge ret   = d_wingedEdges.get(wek);
        if (ret == null) {
            d_wingedEdges.put(wek, wedge);
            ret = wedge;
        }
        return ret;
    }
    /**
     * Finds the {@code Tri} adjacent to the one given using the given {@code Edge}. If none is found, {@code null} is
     * returned.
     *
     * @param t1   The {@code Tri} adjacent to the edge described by the method's other parameters.
     * @param edge The {@code Edge} shared by the {@code Tri} to find and the one provided in {@code t1}.
     * @param v1   The vertex used to start the search, which must be one of the {@code Edge}'s vertices.
     * @param v2   The vertex used to end the search, which must be the other {@code Edge} vertex.
     * @return     The {@code Tri} to use for the {@code WingedEdge}, or {@code null} if no such {@code Tri} is found.
     */
    private Tri findAdjacentTri(Tri t1, MEdge edge, Vertex v1, Vertex v2) {
        Vector3d d1 = Util3D.vectorN(v1.p, v2.p); // Normalized.
        Vector3d a1  = getTangent(t1, d1);
        double zAngle1 = getZAngle(t1, d1, d1);
        Tri minTri = null;
        double minAngle = Double.MAX_VALUE;
        Vector3d minDir = null;
        for (Tri tri : d_edgeTriAdj.get(edge)) {
            if (tri == t1) {
                continue; // Don't add the original Tri to the output.
            }
            /*
             * Find the adjoining vertices, then build an Edge from which to get the actual direction of a tangent
             * used to calculate the angle. Don't assume that the required Edge will be in the order specified
             * by the parameters to this method.
             */
            Vertex[] vs = findAdjEdge(v1, v2, tri);
            assert(vs != null);
            // d2 follows the neighbour's own winding, which is reversed relative to d1 for a
            // consistently oriented pair.
            Vector3d d2 = Util3D.vectorN(vs[0].p, vs[1].p);
            Vector3d a2 = getTangent(tri, d2);
            /*
             * Get the angle between the two tangents.
             */
            double angle = Util3D.angle0To2PI(a1, a2, d1);
            if (angle < minAngle) {
                minAngle = angle;
                minTri   = tri;
                minDir   = d2;
            }
        }
        if (minTri == null) {
            return null; // No adjacent Tri.
        }
        double zAngle2 = getZAngle(minTri, d1, minDir);
        if (!areAdjacentTris(zAngle1, zAngle2)) {
            return null;
        }
        return minTri;
    }
    /**
     * Returns the angle between the positive z axis and the horizontal perpendicular of {@code a2} projected onto the
     * plane of the given {@code Tri}, measured around the horizontal direction of {@code d2}. Returns {@code 0} if the
     * {@code Tri}'s normal has no z component, if {@code a2} is vertical, or if the projected vector is degenerate.
     *
     * @param tri  The {@code Tri} for which the angle is to be computed.
     * @param d2   The direction of the edge around which the angle is measured.
     * @param a2   The direction of the {@code Edge} wrt the given {@code Tri}.
     * @return     Returns the angle between the {@code Tri} and positive z.
     */
    private static double getZAngle(Tri tri, Vector3d d2, Vector3d a2) {
        if (!theUtil.eq0(tri.normal.z, 1e-09) && (!theUtil.eq0(a2.x, 1e-09) || !theUtil.eq0(a2.y, 1e-09))) {
            Vector3d a = new Vector3d(-a2.y, a2.x, 0.0);
            Util.projectAlongZ(a, tri.plane, a, false);
            if (theUtil.eq0(a.dot(a), 1e-09)) {
                return 0.0;
            }
            Vector3d flatEdge = new Vector3d(d2.x, d2.y, 0.0);
            
            return Util3D.angle0To2PI(GeomConstants.VEC3D_ZPOS, a, flatEdge);
        }
        return 0.0;
    }
    /**
     * Compares the two angles indicating the angle between the {@code Tri} instances adjoining a single {@code Edge} to
     * determine whether they are connected adjacently. Tris are connected adjacently if:
     * <ol>
     * <li>Either one is approximately 0.</li>
     * <li>One is less than π and other is greater than π.</li>
     * <li>Either is approximately 2π.</li>
     * <li>Either is approximately π.</li>
     * </ol>
     *
     * @param a1 The angle to compare
     * @param a2 Other angle to compare
     * @return   Returns {@code true} if the {@code Tri} instances are treated as adjacent, otherwise {@code false}.
     */
    private static boolean areAdjacentTris(double a1, double a2) {
        // Accepts either angle being near 0, π or 2π, or the two lying on opposite sides of π. It
        // rejects only pairs that lie strictly on the same side of π, for example 1.0 and 2.0.
        return theUtil.eq0(a1, 1e-09)   ||
               theUtil.eq0(a2, 1e-09)   ||
               theUtil.eq(a1,  PI2, 1e-09) ||
               theUtil.eq(a2,  PI2, 1e-09) ||
               theUtil.eq(a1,  Math.PI, 1e-09) ||
               theUtil.eq(a2,  Math.PI, 1e-09) ||
               ((a1 < Math.PI) && (a2 > Math.PI)) ||
               ((a1 > Math.PI) && (a2 < Math.PI));
    }
    /**
     * Finds the adjacent {@code Edge} of the {@code Tri} given using it's implied direction by finding the necessary
     * {@code Vertex} values from the parameters. The {@code Vertex} instances are returned in the order in which they
     * appear in the {@code Tri}.
     *
     * @param start The <em>a</em> value of the {@code Edge} other than that handled by the other {@code Tri}.
     * @param end   The <em>b</em> value of the {@code Edge} other than that handled by the other {@code Tri}.
     * @param tri   The {@code Tri} to search for an adjacent {@code Edge}.
     * @return      The two {@code Vertex} instances of the matching {@code Edge} or {@code null} if no adjacent
     *              {@code Edge} is found.
     */
    private Vertex[] findAdjEdge(Vertex start, Vertex end, Tri tri) {
        // Matches by Vertex identity in either direction and returns the pair in the tri's own
        // winding order.
        if (((tri.v[0] == start) && (tri.v[1] == end)) ||
            ((tri.v[0] == end)   && (tri.v[1] == start))) {
            return new Vertex[] { tri.v[0], tri.v[1] };
        }
        if (((tri.v[1] == start) && (tri.v[2] == end)) ||
            ((tri.v[1] == end)   && (tri.v[2] == start))) {
            return new Vertex[] { tri.v[1], tri.v[2] };
        }
        if (((tri.v[2] == start) && (tri.v[0] == end)) ||
            ((tri.v[2] == end)   && (tri.v[0] == start))) {
            return new Vertex[] { tri.v[2], tri.v[0] };
        }
        return null; // XXX: Should never happen.
    }
    /**
     * Given a vector used to find the angle and a {@code Tri} normal, returns a vector representing the tangent.
     * @param t The {@code Tri} for which the normal is to be used for the returned tangent.
     * @param d The vector used to calculate the angle, which is used along with the normal to compute the returned tangent.
     * @return  Returns the cross product of the {@code Tri} normal and {@code d}.
     */
    private Vector3d getTangent(Tri t, Vector3d d) {
        return Util3D.cross(t.normal, d);
    }
    /**
     * Calls the other three adjacency methods, so this is a convenience method to set all possible adjacency
     * relationships.
     */
    private void setAdjacency() {
        setVertAdjacency();
        setTriAdjacency();
        setNodeDoorAdj();
    }
    /**
     * Adds adjacency relationships between all vertices and the {@code Tri} instances that touch them.
     */
    private void setVertAdjacency() {
        for (Map.Entry<Integer, List<Tri>> entry : d_vertTriAdj.entrySet()) {
            int vi = entry.getKey();
            List<Tri> tris = entry.getValue();
            d_verts.get(vi).setAdjacency(tris.toArray(new Tri[tris.size()]));
        }
    }
    /**
     * Adds adjacency relationships for all {@code Tri} instances in the {@code Mesh} (each {@code Tri} has 3
     * {@code WingedEdge} connections).
     */
    private void setTriAdjacency() {
        int triIndex = 0;
        for (MTri key : d_triInfo.keySet()) {
            Tri t = d_tris.get(triIndex);
            WingedEdge e1 = getWingedEdge(t, key.v[0], key.v[1]);
            WingedEdge e2 = getWingedEdge(t, key.v[1], key.v[2]);
            WingedEdge e3 = getWingedEdge(t, key.v[2], key.v[0]);
            t.setAdjacency(e1, e2, e3);
            triIndex++;
        }
    }
    /**
     * Sets adjacency relationships between the {@code WingedEdge} instances and the {@code Node} instances that are
     * adjacent to them using the {@code EdgeData} instances associated with the {@code MEdge} instances.
     */
    private void setNodeDoorAdj() {
        for (WingedEdge e : d_wingedEdges.values()) {
            EdgeData ed = e.data;
            // Bit 1 is set for types 1 and 3, so doors and exit doors qualify. A door can reach
            // this point only when the edge has a neighbour, because getWingedEdge turns a
            // one-sided type 1 into a boundary. ed.node must be non-null here.
            if ((ed.type & 1) > 0) {
                for (Tri a : e.getAdjTris()) {
                    // Registers the door only with tris whose node is the door's node or is
                    // adjacent to it. A tri on both sides of the same node may add the same edge
                    // twice.
                    if ((ed.node == a.node) || ed.node.isAdjacent(a.node)) {
                        a.node.addDoorEdge(e);
                    }
                }
            }
        }
    }
}
