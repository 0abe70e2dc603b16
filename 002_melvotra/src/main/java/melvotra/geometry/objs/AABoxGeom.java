/*
 * Represents a box by its min and max corners plus a swizzle that records which face index serves
 * as the min face for each axis, so a box moved by an axis-aligned transform keeps track of where
 * its original faces went. Aligned transforms produce a new box with a re-derived swizzle; other
 * transforms yield a wrapper or a six-quad mesh. That mesh, built by toMesh, orders its faces
 * through getIndexToNameFaceOrder and also backs exploding, searching and collecting primitives.
 * Picking works on the box directly, reporting ray hits on faces, nearest points on edges and the
 * corner vertices, each gated by the filter.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/**
 * Allows for up to 4 bits per int for swizzle, but only need 3
 */
public class AABoxGeom implements IGeom {

	private static final long serialVersionUID = 1L;

	/**
	 * Face indices: each min face is even and its max face is the next odd number, which
	 * oppositeix relies on.
	 */
	public static final int MIN_X = 0, MAX_X = 1, MIN_Y = 2, MAX_Y = 3, MIN_Z = 4, MAX_Z = 5;
	/**
	 * Packs 0, 2, 4 as 0 | 2<<4 | 4<<8 = 1056; decodeSwzl recovers {0, 2, 4} by masking each 4-bit
	 * slot.
	 */
	private static final short NATURAL_SWIZZLE = encodeSwzl(0, 2, 4);
	private static final int[] NATURAL_ORDER = { 0, 1, 2, 3, 4, 5 };
	public final Point3d min;
	public final Point3d max;
	/**
	 * Three 4-bit slots holding the face index that serves as the min face for x, y and z in turn.
	 */
	public final short swizzle;

	public AABoxGeom(AABox box) {
		this(box.getMin(), box.getMax(), 0);
	}

	public AABoxGeom(Point3d min, Point3d max, int swizzle) {
		this.min = min;
		this.max = max;
		// A swizzle of 0 is read as the natural order, so callers such as the AABox constructor
		// can pass 0.
		this.swizzle = (swizzle == 0 ? NATURAL_SWIZZLE : (short) swizzle);
	}

	private static short encodeSwzl(int minx, int miny, int minz) {
		return (short) (minx | miny << 4 | minz << 8);
	}

	private static int[] decodeSwzl(short s) {
		return new int[] { (s & 0x000f), (s & 0x00f0) >> 4, (s & 0x0f00) >> 8 };
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so equal boxes hash alike.
		return 4739 + min.hashCode() + max.hashCode() + swizzle;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != this) {
			if (!(obj instanceof AABoxGeom) || !((AABoxGeom) obj).min.equals(min) || !((AABoxGeom) obj).max.equals(max) || ((AABoxGeom) obj).swizzle != swizzle) {
				return false;
			}
		}
		return true;
	}

	public boolean isNaturallyOrdered() {
		if (swizzle == NATURAL_SWIZZLE) {
			return true;
		}
		return false;
	}

	/**
	 * Maps each face slot 0..5 of the mesh to a face index, pairing each decoded min face with its
	 * opposite; for swizzle slots {3, 0, 4} the result is {3, 2, 0, 1, 4, 5}.
	 */
	public int[] getIndexToNameFaceOrder() {
		if (isNaturallyOrdered()) {
			// The shared NATURAL_ORDER array is returned as is, so callers must not modify the
			// result.
			return NATURAL_ORDER;
		}
		int[] minixes = decodeSwzl(swizzle);
		int xmin = minixes[0];
		int xmax = oppositeix(xmin);
		int ymin = minixes[1];
		int ymax = oppositeix(ymin);
		int zmin = minixes[2];
		int zmax = oppositeix(zmin);
		int[] result = { xmin, xmax, ymin, ymax, zmin, zmax };
		return result;
	}

	/**
	 * Inverse of getIndexToNameFaceOrder: for slots {3, 0, 4} it writes result[3]=0, result[2]=1,
	 * result[0]=2, result[1]=3, result[4]=4, result[5]=5, giving {2, 3, 1, 0, 4, 5}.
	 */
	public int[] getNameToIndexFaceOrder() {
		if (isNaturallyOrdered()) {
			return NATURAL_ORDER;
		}
		int[] minixes = decodeSwzl(swizzle);
		int xmin = minixes[0];
		int xmax = oppositeix(xmin);
		int ymin = minixes[1];
		int ymax = oppositeix(ymin);
		int zmin = minixes[2];
		int zmax = oppositeix(zmin);
		int[] result = new int[6];
		result[xmin] = 0;
		result[xmax] = 1;
		result[ymin] = 2;
		result[ymax] = 3;
		result[zmin] = 4;
		result[zmax] = 5;
		return result;
	}

	/**
	 * Swaps the corners for pooled equal instances so many boxes share points, and returns this
	 * when the pool hands back these exact objects.
	 */
	public AABoxGeom optimize(HashPool<Point3d> pool) {
		Point3d newMin = pool.getExisting(min);
		Point3d newMax = pool.getExisting(max);
		return (newMin == this.min && newMax == this.max ? this : new AABoxGeom(newMin, newMax, this.swizzle));
	}

	public AABox getBoundingBox(AABox aabb) {
		aabb.addForMin(min);
		aabb.addForMax(max);
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public IGeom transform(Matrix4d xform, boolean quick) {
		if (GeomUtil.obeysDOG(xform, IDOG.ALIGNED)) {
			Point3d newMin = Util3D.xform(xform, min);
			Point3d newMax = Util3D.xform(xform, max);
			// An aligned transform can mirror or swap axes, so the transformed corners need not be
			// min and max any more; rectify is applied to the pair before they are stored as such.
			Util3D.rectify(newMin, newMax);
			// Each current min-face direction is transformed and snapped to the nearest axis, and
			// that axis's index becomes the new min face for the slot.
			Vector3d[] swizzleVecs = getMinVecs();
			for (int m = 0; m < swizzleVecs.length; m++) {
				swizzleVecs[m] = Util3D.xform(xform, swizzleVecs[m]);
				// Zero-length results are left alone because normalizing them would divide by
				// zero.
				if (swizzleVecs[m].lengthSquared() != 0) {
					swizzleVecs[m].normalize();
				}
			}
			int axisx = getAxis(swizzleVecs[0]);
			int axisy = getAxis(swizzleVecs[1]);
			int axisz = getAxis(swizzleVecs[2]);
			short newSwizzle = encodeSwzl(axisx, axisy, axisz);
			return new AABoxGeom(newMin, newMax, newSwizzle);
		} else {
			// quick defers the work to a wrapper; otherwise the box becomes an explicit mesh with
			// the transform baked into its vertices.
			if (quick) {
				return new TransformedGeom(xform, this);
			} else {
				return toMesh(xform);
			}
		}
	}

	/**
	 * Returns the position of the snapped axis in GeomUtil.AXIS_VECS, the same indexing getMinVecs
	 * uses, or 0 if no entry matches.
	 */
	private int getAxis(Vector3d vec) {
		Vector3d closestAxis = GeomUtil.getClosestAxis(vec);
		for (int m = 0; m < GeomUtil.AXIS_VECS.length; m++) {
			if (closestAxis.equals(GeomUtil.AXIS_VECS[m])) {
				return m;
			}
		}
		return 0;
	}

	/**
	 * Looks up the axis vector for each decoded min-face index, for x, y and z in turn.
	 */
	private Vector3d[] getMinVecs() {
		int[] ivecs = decodeSwzl(this.swizzle);
		Vector3d[] vecs = new Vector3d[3];
		for (int m = 0; m < 3; m++) {
			vecs[m] = GeomUtil.AXIS_VECS[ivecs[m]];
		}
		return vecs;
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		if (parentXform == null || GeomConstants.IDENTITY4d.equals(parentXform)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isShell() {
		return false;
	}

	public boolean canExplode() {
		return true;
	}

	/**
	 * Only bit 1 of the mask is tested; when set, the six quads toMesh builds are counted.
	 */
	public int getNumPrims(int types) {
		return ((types & 1) != 0 ? 6 : 0);
	}

	public Collection<IGeom> explode(Collection<IGeom> prims) {
		prims.add(toMesh(null));
		return prims;
	}

	private Mesh toMesh(Matrix4d parentXform) {
		// Vertex index encodes the corner: bit 2 picks max x, bit 1 max y, bit 0 max z, so 0 is
		// min and 7 is max.
		Point3d[] verts = { min, new Point3d(min.x, min.y, max.z), new Point3d(min.x, max.y, min.z), new Point3d(min.x, max.y, max.z), new Point3d(max.x, min.y, min.z), new Point3d(max.x, min.y, max.z),
				new Point3d(max.x, max.y, min.z), max };
		if (parentXform != null) {
			// Slots 0 and 7 are the min and max fields themselves, so only the fresh points 1..6
			// are transformed in place; the other two are replaced by Util3D.xform results rather
			// than written into this box.
			for (int m = 1; m < 7; m++) {
				parentXform.transform(verts[m]);
			}
			verts[0] = Util3D.xform(parentXform, verts[0]);
			verts[7] = Util3D.xform(parentXform, verts[7]);
		}
		int[] faceOrder = getIndexToNameFaceOrder();
		int[] ixes = new int[24];
		// Mesh face m gets the quad of face index faceOrder[m], four vertex indices per face in
		// ixes.
		for (int m = 0; m < 6; m++) {
			setFaces(ixes, m, s_faces[faceOrder[m]]);
		}
		return new Mesh(verts, ixes, (byte) 3);
	}

	private static int oppositeix(int ix) {
		if (ix % 2 == 0) {
			return ix + 1;
		} else {
			return ix - 1;
		}
	}

	private static void setFaces(int[] dstIxes, int foffset, int[] srcIxes) {
		int offset = foffset * 4;
		dstIxes[offset + 0] = srcIxes[0];
		dstIxes[offset + 1] = srcIxes[1];
		dstIxes[offset + 2] = srcIxes[2];
		dstIxes[offset + 3] = srcIxes[3];
	}

	/**
	 * Quads per face index 0..5, built from the vertex bit layout in toMesh; for example MIN_X
	 * uses vertices 0 to 3, whose x bit is clear.
	 */
	private static final int[][] s_faces = { { 2, 0, 1, 3 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 6, 2, 3, 7 }, { 0, 2, 6, 4 }, { 5, 7, 3, 1 }, };

	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return true;
	}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		boolean faces = filter.acceptGeomType(GeomType.FACE);
		boolean fedges = filter.acceptGeomType(GeomType.FACE_EDGE);
		boolean fverts = filter.acceptGeomType(GeomType.FACE_VERTEX);
		// Nothing is requested, so the vertex array is not even built.
		if (!faces && !fedges && !fverts) {
			return;
		}
		Point3d[] verts = new AABox(min, max).getVerts();
		if (faces) {
			getFaceIsects(isects, source, rayBegin, rayEnd, rayDirN);
		}
		if (fedges) {
			getEdgeIsects(isects, source, verts, rayBegin, rayEnd, rayDirN);
		}
		if (fverts) {
			getFaceIsects(isects, source, verts);
		}
	}

	/**
	 * Reports every corner of the box as a FACE_VERTEX hit, without testing the ray.
	 */
	private void getFaceIsects(IIsectCollector isects, Object source, Point3d[] verts) throws HaltException {
		for (Point3d p : verts) {
			isects.add(source, p, GeomType.FACE_VERTEX);
		}
	}

	private void getEdgeIsects(IIsectCollector isects, Object source, Point3d[] verts, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) throws HaltException {
		final Point3d[] boxVerts = verts;
		Point3d isect = new Point3d();
		for (int m = 0; m < s_edgeTests.length; m++) {
			int[] i = s_edgeTests[m];
			int ix1 = i[0];
			int ix2 = i[1];
			// The same isect buffer is reused across all twelve edges.
			edgeIsect(isects, source, rayBegin, rayDirN, isect, boxVerts[ix1], boxVerts[ix2]);
		}
	}

	private void edgeIsect(IIsectCollector isects, Object source, Point3d rayBegin, Vector3d rayDirN, Point3d isect, Point3d p1, Point3d p2) throws HaltException {
		boolean nonParallel = Inter3D.lineLineSegProximity(null, isect, rayBegin, rayDirN, p1, p2);
		if (nonParallel) {
			// Copied because isect is overwritten by the next edge test.
			isects.add(source, new Point3d(isect), GeomType.FACE_EDGE);
		}
	}

	/**
	 * Twelve index pairs into the array returned by AABox.getVerts.
	 */
	private final static int[][] s_edgeTests = { { 0, 1, }, { 1, 2, }, { 2, 3, }, { 3, 0, }, { 4, 5, }, { 5, 6, }, { 6, 7, }, { 7, 4, }, { 0, 4, }, { 1, 5, }, { 2, 6, }, { 3, 7, }, };

	private void getFaceIsects(IIsectCollector isects, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) throws HaltException {
		// Hits come back as distances along the normalized ray direction; null means the line
		// misses the box.
		double[] isectst = Inter3D.lineAABoxIsect(rayBegin, rayDirN, min, max, 1e-6);
		if (isectst == null) {
			return;
		}
		double maxtsq = rayBegin.distanceSquared(rayEnd);
		for (double isect : isectst) {
			// Keeps hits between rayBegin and rayEnd by comparing squared distance with squared
			// ray length, avoiding a square root; the sign test comes first because squaring drops
			// it. E.g. ray length 5 gives maxtsq 25, so t = 6 (36) is skipped.
			if (isect < 0 || isect * isect > maxtsq) {
				continue;
			}
			Point3d p = Util3D.linePoint(rayBegin, rayDirN, isect);
			isects.add(source, p, GeomType.FACE);
		}
	}

	/**
	 * Builds a new mesh on each call and lets it search its faces.
	 */
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) throws HaltException {
		toMesh(null).find(test, result);
	}

	public void getAll(IResult<? super IPrimitive> result) throws HaltException {
		toMesh(null).getAll(result);
	}

}
