/*
 * Holds a shared vertex array plus a flat index list in which each run of 1, 2, 3 or 4 indices
 * forms one point, segment, triangle or quad. Bit flags mark solid and smooth-normal variants. The
 * same index-walking pattern drives exploding into standalone primitives, the find and getAll
 * searches, the closure check and ray picking. Picking is split into vertex, edge and face passes,
 * chosen by primitive type and by the caller's filter. Meshes are never changed in place:
 * optimize, toSolid, toShell, transform, merge and fix build a new Mesh, often sharing this one's
 * arrays, or return this when nothing differs.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;
import melvotra.util.theUtil;

/**
 * In-memory indexed mesh of points, line segments, triangles or quads
 * Flags: Smooth normals, solid
 *
 */
public class Mesh implements IGeom
{
	final static long serialVersionUID = 1;
	
    /// Primitive types:
    public static final byte PT_POINTS = 0, PT_LINESEGS = 1, PT_TRIANGLES = 2, PT_QUADS = 3;
    /**
     * Single-bit masks combined with | into flags; bit 0 is not used by either.
     */
    public static final int FLAG_SMOOTHNORMALS = 1 << 1, FLAG_SOLID = 1 << 2;
    
    public final byte primtype; // specifies the type of prim that the mesh consists of, which is specified by indices
	public final Point3d[] vertices;
    /**
     * Several prims may name the same vertex slot; isValid checks only that every entry lies in
     * [0, vertices.length).
     */
    public final int[] indices; // points to the vertices for each prim
	public final int flags;
	
    public Mesh(Point3d[] vertices, int[] indices, final byte primType)
    {
		this(vertices, indices, primType, 0);
	}
    
    public Mesh(Point3d[] vertices, int[] indices, final byte primType, final int flags)
    {
        // Checked only when assertions are enabled. For example, 7 indices for triangles would
        // fail because 7 % 3 != 0.
        assert (indices.length % getNumVertsPerElement(primType)) == 0;
        this.vertices = vertices;
        this.indices = indices;
		this.flags = flags;
        this.primtype = primType;
    }
	
	@Override
	public Mesh optimize(final HashPool<Point3d> pool)
	{
        // pool.getExisting may substitute an already pooled instance. A reference comparison
        // detects whether any vertex was replaced, and the new mesh keeps the same indices array.
        boolean changed = false;
        final Point3d[] npoints = new Point3d[vertices.length];
        for (int i = 0; i < vertices.length; i++)
        {
            npoints[i] = pool.getExisting(vertices[i]);
            changed |= (npoints[i] != vertices[i]);
        }
        return changed ? new Mesh(npoints, indices, primtype, flags) : this;
	}
	
	public Mesh toSolid()
	{
		if (this.testFlag(FLAG_SOLID)) return this;
		// The new mesh shares the vertex and index arrays and differs only in the solid bit.
		return new Mesh(vertices, indices, primtype, flags | FLAG_SOLID);
	}
	
	public Mesh toShell()
	{
		if (!this.testFlag(FLAG_SOLID)) return this;
		return new Mesh(vertices, indices, primtype, flags & ~FLAG_SOLID);
	}
	
	public boolean testFlag(final int flag)
    {
		// True only when every bit in flag is set, so a combined mask such as FLAG_SOLID |
		// FLAG_SMOOTHNORMALS needs both bits.
		if ((flags & flag) == flag) return true;
        return false;
    }
    
    public int getNumVertsPerPrim()
    {
        switch (primtype)
        {
            case PT_POINTS:
                return 1;
            case PT_LINESEGS:
                return 2;
            case PT_TRIANGLES:
                return 3;
            case PT_QUADS:
                return 4;
            default:
                return -1;
        }
    }
    
	@Override
	public AABox getBoundingBox(final AABox aabb)
	{
		aabb.add(this.vertices);
		return aabb;
	}

	@Override
	public IDOG getDOG()
	{
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(final Matrix4d xform, final boolean quick)
	{
		return new Mesh(GeomUtil.xformVerts(vertices, xform), indices, primtype, flags);
	}

	@Override
	public boolean isAxisAlignedBlock(final Matrix4d parentXform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return !this.testFlag(FLAG_SOLID);
	}
	
	/**
	 * Same counts as getNumVertsPerPrim, but returns 0 rather than -1 for an unrecognized type.
	 */
	private static int getNumVertsPerElement(final byte type)
	{
		switch (type)
        {
            case PT_POINTS:     return 1;
            case PT_LINESEGS:   return 2;
            case PT_TRIANGLES:  return 3;
            case PT_QUADS:      return 4;
            default:            return 0;
        }
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
    public int getNumPrims(final int types)
	{
        // types is a bitmask: 1 selects faces, 2 segments, 4 points, and 7 selects all. A mesh has
        // one primtype, so at most one branch can apply. For example, 12 quad indices with types 1
        // gives 3.
        if (((types & 1) != 0) && (primtype == PT_TRIANGLES || primtype == PT_QUADS))
            return indices.length / getNumVertsPerElement(primtype);
        else if (((types & 2) != 0) && primtype == PT_LINESEGS)
            return indices.length / 2;
        else if (((types & 4) != 0) && primtype == PT_POINTS)
            return indices.length;
		else
			return 0;
	}

	@Override
    public Collection<IGeom> explode(final Collection<IGeom> prims)
	{
        Point3d p1, p2, p3, p4;
        final Point3d[] verts = vertices;
        switch (primtype)
        {
            case PT_POINTS:
                // The index is advanced inside the body, reading one, two, three or four entries
                // per prim.
                for (int ix = 0; ix < indices.length;)
                {
                    p1 = verts[indices[ix++]];
                    prims.add(new Point(p1));
                }
            break;
            case PT_LINESEGS:
                for (int ix = 0; ix < indices.length;)
                {
                    p1 = verts[indices[ix++]];
                    p2 = verts[indices[ix++]];
                    prims.add(new LineSeg(p1, p2));
                }
            break;
            case PT_TRIANGLES:
                for (int ix = 0; ix < indices.length;)
                {
                    p1 = verts[indices[ix++]];
                    p2 = verts[indices[ix++]];
                    p3 = verts[indices[ix++]];
                    prims.add(new Triangle(p1, p2, p3));
                }
            break;
            case PT_QUADS:
                for (int ix = 0; ix < indices.length;)
                {
                    p1 = verts[indices[ix++]];
                    p2 = verts[indices[ix++]];
                    p3 = verts[indices[ix++]];
                    p4 = verts[indices[ix++]];
                    prims.add(new Quad(p1, p2, p3, p4));
                }
            break;
        }
		return prims;
	}
    
    /**
     * Note: meshes that make use of shared vertex indices is Valid. Just means every index is in [0, vertices.length)
     */
    public boolean isValid()
    {
        for (final int i : indices)
            if ((i >= vertices.length) || (i < 0))
                return false;
        return true;
    }
    
    /**
     * @return True if triangles or quads and every edge is shared by more than one prim; false otherwise 
     */
    public boolean isClosed()
    {
        // Only face meshes can enclose a volume, so points and segments are never closed.
        if (primtype != PT_TRIANGLES && primtype != PT_QUADS)
            return false;
        
        // If only 1 prim, its obviously not closed
        final int elCount = (primtype == PT_TRIANGLES) ? 3 : 4;
        if (indices.length == elCount)
            return false;
        
        // Need to check if each edge is used twice, which needs hashing
        final Map<EdgeHash, Integer> edgeCounts = new HashMap<>();
        for (int base = 0; base < indices.length; base += elCount)
        {
            for (int k = 0; k < elCount; k++)
            {
                int e1 = indices[base + k];
                // The modulo wraps the last corner back to the first. For a triangle (4,7,9) this
                // gives edges 4-7, 7-9 and 9-4.
                int e2 = indices[base + ((k + 1) % elCount)];
                EdgeHash edge = new EdgeHash(e1, e2);
                Integer count = edgeCounts.get(edge);
                if (count == null)
                    count = 1;
                else
                    count++;
                edgeCounts.put(edge, count);
            }
        }
        
        for (Integer adjCount : edgeCounts.values())
            if (adjCount <= 1)
                return false;
        return true;
    }
    
    /** Hashes an unordered pair of ints */
    private static class EdgeHash
    {
        /**
         * Holds an unordered pair of vertex indices; the no-arg constructor and set allow an
         * instance to be reused.
         */
        private int e1, e2;
        
        public EdgeHash() {}
        public EdgeHash(int e1, int e2)
        {
            this.e1 = e1;
            this.e2 = e2;
        }
        
        public void set(int e1, int e2)
        {
            this.e1 = e1;
            this.e2 = e2;
        }
        
        @Override
        public int hashCode()
        {
            // The sum is the same for (3,5) and (5,3), so reversed edges hash alike, which equals
            // requires.
            return (e1 + e2);
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof EdgeHash))
                return false;
            final EdgeHash eh = (EdgeHash)obj;
            // The second test matches the pair in reversed order, so an edge walked one way by one
            // prim and the other way by its neighbour counts as the same edge.
            if ((obj instanceof EdgeHash && eh.e1 == e1 && eh.e2 == e2) ||
                (eh.e1 == e2 && eh.e2 == e1))
                return true;
            return false;
        }
    }
    
    /**
     * Combines all inputs and returns a mesh that has coincident verts merged and references
     * indexed accordingly.
     */
    public static Mesh merge(final Mesh... meshes)
    {
        // With no input, returns an empty point mesh. Otherwise all inputs must share the first
        // mesh's primtype, and that is checked only by the assertion below.
        if (meshes.length == 0)
            return new Mesh(new Point3d[0], new int[0], PT_POINTS);
        final byte type = meshes[0].primtype;
        // Keyed by Point3d value equality. Insertion order is kept, so the key order at the end
        // matches the indices handed out by pmap.size().
        final Map<Point3d, Integer> pmap = new LinkedHashMap<>();
        final List<Integer> ixes = new ArrayList<>();
        for (final Mesh mesh : meshes)
        {
            assert (mesh.primtype == type);
            // Fill bucket indices and add all coincident verts into one
            final int[] vixes = new int[mesh.vertices.length];
            for (int vi = 0; vi < mesh.vertices.length; vi++)
            {
                final Point3d p = mesh.vertices[vi];
                Integer ix = pmap.get(p);
                if (ix == null)
                {
                    // Example: mesh A has vertices [a,b] and mesh B has [b,c]. Then a becomes 0, b
                    // becomes 1 and c becomes 2, so B's local slots map to [1,2] and its prims now
                    // share b with A.
                    ix = pmap.size();
                    pmap.put(p, ix);
                }
                vixes[vi] = ix;
            }
            // Use existing index to vertex for each prim
            for (final int ii : mesh.indices)
                ixes.add(vixes[ii]);
        }
        return new Mesh(pmap.keySet().toArray(new Point3d[pmap.size()]), theUtil.toIntArray(ixes), type);
    }

    @Override
    public boolean intersectsBox(final IIsectFilter filter, final Box3d box)
    {
        return true;
    }

    @Override
    public void pickPoints(final IIsectCollector isects, final IIsectFilter filter,
            final Object source,
            final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN,
            final ITest<AABox> tester) throws HaltException
    {
        // Face meshes report vertices, edges and faces as face-owned types, while point and
        // segment meshes use the plain VERTEX and EDGE types. An unknown primtype leaves all three
        // null and picks nothing.
        GeomType vType = null, eType = null, fType = null;
        switch (this.primtype)
        {
            case PT_POINTS:
                vType = GeomType.VERTEX;
            break;
            case PT_LINESEGS:
                vType = GeomType.VERTEX;
                eType = GeomType.EDGE;
            break;
            case PT_QUADS:
            case PT_TRIANGLES:
                vType = GeomType.FACE_VERTEX;
                eType = GeomType.FACE_EDGE;
                fType = GeomType.FACE;
            break;
        }
        if (vType != null && filter.acceptGeomType(vType))
            pickVerts(isects, source, vType);
        if (eType != null && filter.acceptGeomType(eType))
            pickEdges(isects, source, rayBegin, rayEnd, rayDirN, tester);
        if (fType != null && filter.acceptGeomType(fType))
            pickFaces(isects, source, rayBegin, rayEnd, rayDirN, tester);
    }
    
    private void pickVerts(final IIsectCollector isects, final Object source, final GeomType vType) throws HaltException
    {
        for (final Point3d p : this.vertices)
            isects.add(source, p, vType);
    }
    
    private void pickEdges(final IIsectCollector isects, final Object source,
            final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN,
            final ITest<AABox> tester) throws HaltException
    {
        // A single box is reset and refilled for each edge instead of allocating one per edge.
        final AABox testBounds = new AABox();
        if (this.primtype == PT_LINESEGS)
        {
            for (int i = 0; i < indices.length;)
            {
                final Point3d p1 = vertices[indices[i++]];
                final Point3d p2 = vertices[indices[i++]];
                testBounds.reset();
                testBounds.add(p1, p2);
                // The cheap box test filters edges before the costlier closest-approach test
                // between the ray and the edge.
                if (tester.test(testBounds).positive)
                {
                    final double[] isect = Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2, 1e-6);
                    if (isect != null)
                    {
                        isects.add(
                            source,
                            Util3D.linesegPoint(p1, p2, isect[1]),
                            GeomType.EDGE);
                    }
                }
            }
        }
        else
        {
            final int vPerPrim = getNumVertsPerPrim();
            // Walks each prim's closed outline. An edge shared by two faces is tested once for
            // each face, so it can be reported twice.
            for (int base = 0; base < indices.length; base += vPerPrim)
            for (int k = 0; k < vPerPrim; k++)
            {
                final int i1 = indices[base + k];
                final int i2 = indices[base + ((k + 1) % vPerPrim)];
                final Point3d p1 = vertices[i1];
                final Point3d p2 = vertices[i2];
                testBounds.reset();
                testBounds.add(p1, p2);
                if (tester.test(testBounds).positive)
                {
                    final double[] isect = Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2, 1e-6);
                    if (isect != null)
                    {
                        isects.add(
                            source,
                            Util3D.linesegPoint(p1, p2, isect[1]),
                            GeomType.FACE_EDGE);
                    }
                }
            }
        }
    }
    
    private void pickFaces(final IIsectCollector isects, final Object source,
            final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN,
            final ITest<AABox> tester) throws HaltException
    {
        // The plane and corner array are reused for every prim; parr is overwritten before each
        // use.
        final Plane3d plane = new Plane3d();
        final int vPerPrim = getNumVertsPerPrim();
        final Point3d[] parr = new Point3d[vPerPrim];
        for (int base = 0; base < indices.length; base += vPerPrim)
        {
            for (int k = 0; k < vPerPrim; k++)
                parr[k] = vertices[indices[base + k]];
            // Degenerate corners can leave the plane invalid; such prims are skipped rather than
            // intersected.
            plane.set(1e-6, parr);
            if (plane.isValid())
            {
                final Point3d isect = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, plane, 1e-6);
                // The ray must cross the face's plane within 1e-6, and the crossing point must lie
                // inside the polygon formed by its corners.
                if (isect != null && Inter3D.pointInPoly(1e-6, isect, parr))
                    isects.add(source, isect, GeomType.FACE);
            }
        }
    }
    
	@Override
	public void find(final ITest<AABox> test, final IResult<? super IPrimitive> result)
            throws HaltException
    {
		// Builds standalone primitives first and then tests each one's bounding box.
		// getNumPrims(7) only sizes the list up front.
		final AABox testBox = new AABox();
		for (final IGeom prim : explode(new ArrayList<IGeom>(getNumPrims(7))))
        {
			testBox.reset();
			prim.getBoundingBox(testBox);
			final Containment ctmt = test.test(testBox);
			if (ctmt.positive)
				result.mark((IPrimitive) prim, ctmt);
		}
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) throws HaltException
    {
		// Every exploded primitive is reported as INSIDE, with no test applied.
		for (final IGeom prim : explode(new ArrayList<IGeom>(getNumPrims(7))))
			result.mark((IPrimitive) prim, Containment.INSIDE);
	}
    
    /**
     * If any quad is degenerate (coincident consecutive corners) or non-planar, converts this quad mesh to triangles:
     * degenerate quads become a single triangle, all other quads are split along the first-third corner diagonal.
     * Returns 'this' for non-quad meshes or when nothing needs fixing.
     */
    public Mesh fix()
    {
        // Only quad meshes are examined; every other primitive type is returned unchanged.
        if (primtype != PT_QUADS)
            return this;
        
        // Find out if there's anything to fix first
        {
            // A first pass stops at the first bad quad, so a clean mesh costs no new arrays.
            boolean needsFix = false;
            for (int i = 0; i < indices.length;)
            {
                final Point3d p1 = vertices[indices[i++]];
                final Point3d p2 = vertices[indices[i++]];
                final Point3d p3 = vertices[indices[i++]];
                final Point3d p4 = vertices[indices[i++]];
                
                // Any repeated consecutive corner, or four corners off one plane within 1e-6,
                // marks the mesh for conversion.
                if (p1.equals(p2) || p2.equals(p3) || p3.equals(p4) || p4.equals(p1) ||
                    !Util3D.areCoplanar(1e-6, p1, p2, p3, p4))
                {
                    needsFix = true;
                    break;
                }
            }
            if (!needsFix)
                return this;
        }
        
        // Fix the issues
        int maxNumTris = (indices.length / 4) * 2;
        int[] newIndices = new int[maxNumTris * 3];
        int newIxCount = 0;
        for (int pos = 0; pos < indices.length;)
        {
            final int i1 = indices[pos++];
            final int i2 = indices[pos++];
            final int i3 = indices[pos++];
            final int i4 = indices[pos++];
            // A degenerate quad drops the repeated corner and keeps the other three, in their
            // original order, as one triangle.
            final Point3d p1 = vertices[i1];
            final Point3d p2 = vertices[i2];
            final Point3d p3 = vertices[i3];
            final Point3d p4 = vertices[i4];
            
            // Found deg, add tri
            if (p1.equals(p2))
                newIxCount = addTri(newIndices, newIxCount, i1, i3, i4);
            else if (p2.equals(p3))
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i4);
            else if (p3.equals(p4))
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i3);
            else if (p4.equals(p1))
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i3);
            // Add valid quad
            else
            {
                // Every other quad, planar or not, is split along the i1-i3 diagonal into
                // (i1,i2,i3) and (i1,i3,i4).
                newIxCount = addTri(newIndices, newIxCount, i1, i2, i3);
                newIxCount = addTri(newIndices, newIxCount, i1, i3, i4);
            }
        }
        
        // Shave
        if (newIxCount < newIndices.length)
            newIndices = Arrays.copyOf(newIndices, newIxCount);

        // The vertex array is shared with this mesh; only the index list and primitive type
        // change.
        return new Mesh(vertices, newIndices, PT_TRIANGLES, flags);
    }
    
    /**
     * Writes three indices starting at start and returns the next free position, which callers use
     * as their running count.
     */
    private static int addTri(int[] ixes, int start, int i1, int i2, int i3)
    {
        ixes[start++] = i1;
        ixes[start++] = i2;
        ixes[start++] = i3;
        return start;
    }
}
