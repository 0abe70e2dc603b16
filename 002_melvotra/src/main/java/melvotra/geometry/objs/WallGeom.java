/*
 * A straight wall: the 2D segment a to b, offset sideways by thickness along its perpendicular and
 * extruded from bottom to top, giving an eight-vertex box. transform folds matrices that pass the
 * s_desiredDOG check back into a new WallGeom and otherwise returns a wrapper or a mesh. Picking,
 * searching and exploding all go through toMesh, which builds a fresh mesh on each call.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/** 2D profile + height.
 */
public class WallGeom implements IGeom {
	private static final long serialVersionUID = 1L;
	public final Point2d a, b;
	/**
	 * Positive thickness offsets to the left of a to b and negative to the right; toMesh reverses
	 * the quad winding for the negative case.
	 */
	public final double bottom, top, thickness; // thickness can be negative
	public static final byte FACE_AB = 0, FACE_ABP = 1, FACE_A = 2, FACE_B = 3, FACE_BOTTOM=4, FACE_TOP=5;
	public WallGeom(Point2d a, Point2d b, double bottom, double top, double thickness) {
		this.a = a;
		this.b = b;
		this.bottom = bottom;
		this.top = top;
		this.thickness = thickness;
	}
	
	@Override
	public WallGeom optimize(HashPool<Point3d> pool) {
		return this;
	}
	
	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(generateVerts());
		return aabb;
	}
	
	/**
	 * Allows rotation only for axis 2; transform uses it to decide whether a matrix can be folded
	 * into the wall's own fields.
	 */
	private static final IDOG s_desiredDOG = new IDOG() {
		@Override
		public int getAllowedRotation(int axis) {
			return axis == 2 ? 2 : 0;
		}
	};
	
	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform, boolean quick) {
		if (GeomUtil.obeysDOG(xform, s_desiredDOG)) {
			Vector2d thickness2d = getThicknessVector(thickness);
			Vector3d thickness3d = new Vector3d(thickness2d.x, thickness2d.y, 0.0);
			// Only a at bottom and top and b at bottom are needed, because a foldable matrix keeps
			// the wall vertical.
			Point3d a3d = new Point3d(a.x, a.y, bottom);
			Point3d b3d = new Point3d(b.x, b.y, bottom);
			Point3d c3d = new Point3d(a.x, a.y, top);
			xform.transform(a3d);
			xform.transform(c3d);
			double newbottom = a3d.z;
			double newtop = c3d.z;
			// A matrix that maps top below bottom stays a wrapper, since the fields require bottom
			// not above top.
			if (newbottom > newtop) return new TransformedGeom(xform, this); // bottom/top Z-values flipped: would be a problem
			xform.transform(b3d);
			thickness3d = Util3D.xform(xform, thickness3d);
			Point2d newa = new Point2d(a3d.x, a3d.y);
			Point2d newb = new Point2d(b3d.x, b3d.y);
			double newthickness = thickness3d.length();
			Vector3d normal = new Vector3d();
			normal.cross(new Vector3d(newb.x-newa.x, newb.y-newa.y, 0), GeomConstants.VEC3D_ZPOS);
			// The sign is recovered from the side: for a=(0,0), b=(1,0) the normal (b-a) x Z is
			// (0,-1,0), and a thickness vector of (0,2) gives dot -2, so thickness stays +2.
			if (normal.dot(thickness3d) >= 0d) newthickness = -newthickness;
			return new WallGeom(newa, newb, newbottom, newtop, newthickness);
		}

		// quick keeps a cheap wrapper; otherwise the wall becomes a mesh with the matrix baked
		// into its vertices.
		if (quick) return new TransformedGeom(xform, this);
		return toMesh(xform);
	}

	public Mesh toMesh(Matrix4d xform) {
		// Vertices 0 to 3 are the bottom ring a, a+t, b+t, b and 4 to 7 the same ring at top; the
		// six quads follow below in the FACE_ constant order: the a-b face, the offset face, the a
		// end, the b end, bottom and top.
		Point3d [] points = generateVerts();
		// A null matrix leaves the vertices in wall coordinates.
		if (xform != null) for (Point3d p : points) xform.transform(p);
		int [] indices = new int[24];
		indices[0+0] = 3;
		indices[0+1] = 7;
		indices[0+2] = 4;
		indices[0+3] = 0;
		
		indices[4+0] = 1;
		indices[4+1] = 5;
		indices[4+2] = 6;
		indices[4+3] = 2;
		
		indices[8 +0] = 0;
		indices[8 +1] = 4;
		indices[8 +2] = 5;
		indices[8 +3] = 1;
		
		indices[12+0] = 2;
		indices[12+1] = 6;
		indices[12+2] = 7;
		indices[12+3] = 3;

		indices[16+0] = 0;
		indices[16+1] = 1;
		indices[16+2] = 2;
		indices[16+3] = 3;

		indices[20+0] = 4;
		indices[20+1] = 7;
		indices[20+2] = 6;
		indices[20+3] = 5;
		
		// Negative thickness mirrors the box, so each quad's winding is flipped to keep the same
		// facing as the positive case.
		if (thickness < 0d) {	// swap the first and third index of each quad to reverse the winding
			for (int m = 0 ; m < 24 ; m += 4) {
				int temp = indices[m];
				indices[m] = indices[m+2];
				indices[m+2] = temp;
			}
		}
		return new Mesh(points, indices, (byte) 3);
	}

	/**
	 * Get the basis vectors in W, D, H order
	 */
	public Vector3d [] generateBasisVectors() {
		Vector2d thickness2d = getThicknessVector(thickness);
		return new Vector3d [] {
				new Vector3d(b.x-a.x, b.y-a.y, 0d),
				new Vector3d(thickness2d.x, thickness2d.y, 0d),
				new Vector3d(0d, 0d, top-bottom)
		};
	}
	
	/**
	 * Matches a unit vector against each entry of GeomUtil.AXIS_VECS, with a per-component
	 * tolerance of 1e-6.
	 */
	private static boolean isAxisVec(Vector3d vec) {
		for (Vector3d axisVec : GeomUtil.AXIS_VECS) {
			if (vec.epsilonEquals(axisVec, 1.0e-6)) return true;
		}
		return false;
	}
	
	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		for (Vector3d vec : generateBasisVectors()) {
			// Matrix4d.transform on a vector ignores translation, so only orientation and scale
			// are checked; the basis vectors are fresh, so changing them in place is harmless.
			if (parentXform != null) parentXform.transform(vec);
			// Zero-length directions, such as zero thickness or height, are skipped instead of
			// normalized.
			if (vec.lengthSquared() > 0d) {
				vec.normalize();
				if (!isAxisVec(vec)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isShell() {
		return Boolean.FALSE;
	}

	public Point3d [] generateVerts() {
		Vector2d thick = getThicknessVector(thickness);
		return new Point3d [] {
				new Point3d(a.x, a.y, bottom),
				new Point3d(a.x + thick.x, a.y + thick.y, bottom),
				new Point3d(b.x + thick.x, b.y + thick.y, bottom),
				new Point3d(b.x, b.y, bottom),

				new Point3d(a.x, a.y, top),
				new Point3d(a.x + thick.x, a.y + thick.y, top),
				new Point3d(b.x + thick.x, b.y + thick.y, top),
				new Point3d(b.x, b.y, top),
		};
	}
	

	@Override
	public boolean canExplode() {
		return true;
	}
	
	@Override
	public int getNumPrims(int types) {
		// Reports the six quads of toMesh when bit 0 of types is set.
		return (types & 1) != 0 ? 6 : 0;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		// Adds one untransformed mesh rather than separate faces.
		prims.add(toMesh(null));
		return prims;
	}
	
	/**
	 * Returns the left perpendicular of a to b, made unit length and scaled: a=(0,0), b=(3,0),
	 * thickness 2 gives (0,2). The parameter hides the field.
	 */
	private Vector2d getThicknessVector(double thickness) {
		double d_errTol = 1e-15;
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		Vector2d thick;
		// edge case.  Wall's start and end points are coincident.
		if (Math.abs(dx) < d_errTol && Math.abs(dy) < d_errTol) {		
			thick = new Vector2d(1d, 0d);
		} else {
			thick = new Vector2d(-dy, dx);
			thick.normalize();
		}
		thick.scale(thickness);
		return thick;
	}
	
	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return true;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		// The mesh is rebuilt on each pick, so picking cost includes mesh construction.
		final Mesh mesh = toMesh(null);
		mesh.pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) throws HaltException {
		final Mesh mesh = toMesh(null);
		mesh.find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) throws HaltException {
		final Mesh mesh = toMesh(null);
		mesh.getAll(result);
	}
}
