/*
 * Wraps another geometry with a 4x4 matrix that maps its local coordinates into the outer space.
 * Queries either push the matrix down into the wrapped geometry (transform, explode, find) or pull
 * the query into local space with the inverse matrix (intersectsBox, pickPoints) and map each hit
 * back out. collapse multiplies a chain of nested wrappers into one matrix over the innermost
 * non-wrapper geometry, so that work is done once rather than per level. The matrix is stored by
 * reference, and the methods here copy it before multiplying or inverting.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

/**
 * A geom + a transformation matrix.
 */
public class TransformedGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	public final Matrix4d xform;
	public final IGeom geom;
	
	public TransformedGeom(Matrix4d xform, IGeom geom) {
		this.xform = xform;
		this.geom = geom;
	}
	
	public IGeom getBase() {
		return geom;
	}
	
	/**
	 * Walks down nested wrappers, post-multiplying each inner matrix, so outer translate T around
	 * inner scale S yields T*S and a point is scaled first, then translated; returns this when the
	 * wrapped geometry is not itself a wrapper.
	 */
	public TransformedGeom collapse() {
		Matrix4d lxform = xform;
		IGeom g = geom;
		while (g instanceof TransformedGeom) {
			TransformedGeom tg = (TransformedGeom)g;
			g = tg.geom;
			// Copy on the first multiply only, so the wrapper's own matrix is never modified in
			// place.
			if (lxform == xform) lxform = new Matrix4d(xform);
			lxform.mul(tg.xform);
		}
		return g == geom ? this : new TransformedGeom(lxform, g);
	}

	@Override
	public TransformedGeom optimize(HashPool<Point3d> pool) {
		IGeom ngeom = geom.optimize(pool);
		return ngeom == geom ? this : new TransformedGeom(xform, ngeom);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		AABox bb = new AABox();
		geom.getBoundingBox(bb);
		Point3d [] verts = bb.getVerts();
		for (Point3d vert : verts) {
			xform.transform(vert);
		}
		aabb.add(verts);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform, boolean quick) {
		Matrix4d newXform = new Matrix4d(xform);
		newXform.mul(this.xform);
		return geom.transform(newXform, quick);
	}

    @Override
    public boolean isAxisAlignedBlock(Matrix4d parentXform) {
        // Combines the parent matrix with this one before asking the wrapped geometry, matching
        // the order used in transform.
        parentXform = transform(parentXform, xform);
        return geom.isAxisAlignedBlock(parentXform);
    }

    @Override
    public boolean isShell() {
        return geom.isShell();
    }

    @Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		return geom.getNumPrims(types);
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
        // combine as many transforms as possible into a single offset to avoid unnecessary containers / unnecessary xforming of primitives
	    final TransformedGeom collapsed = collapse();
		// quick is false, which for WallGeom means a mesh instead of another wrapper when the
		// matrix cannot be folded in.
		final IGeom xformed = collapsed.geom.transform(collapsed.xform, false);
		return xformed.explode(prims);
	}

	/**
	 * A null parent counts as identity and returns xform itself, not a copy; otherwise a new
	 * product parent * xform is returned.
	 */
	private static Matrix4d transform(Matrix4d parentXform, Matrix4d xform) {
		if (parentXform == null) {
			return xform;
		} else {
			parentXform = new Matrix4d(parentXform);
			parentXform.mul(xform);
			return parentXform;
		}
	}

	public static TransformedGeom collapse(TransformedGeom geom) { 
		return geom.collapse(); 
	}

	//=========================== Intersections ==============================

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		// Moves the box into local space instead of moving the geometry out.
		final Matrix4d ixform = getInverseXform();
		box = box.transform(ixform);
		return geom.intersectsBox(filter, box);
	}

	/**
	 * Intersect with the ray, adjusting the data as we go.
	 */
	@Override
	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source, final Point3d rayBegin, final Point3d rayEnd, final Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		// (slightly expensive) get a local space pick ray
		final Matrix4d ixform = getInverseXform();
		final Point3d lrayBegin = Util3D.xform(ixform, rayBegin);
		final Point3d lrayEnd = Util3D.xform(ixform, rayEnd);
		// The direction is renormalized because a scaling matrix changes its length.
		Vector3d lrayDirN = Util3D.xform(ixform, rayDirN);
		lrayDirN.normalize();
		
		// transform results back to world space during collection
		final IIsectCollector xformCollector = new IIsectCollector() {
			@Override
			public void add(Object obj, Point3d p, GeomType type) throws HaltException {
				// Hits are found in local space and converted back with the forward matrix before
				// reaching the caller's collector.
				p = Util3D.xform(xform, p);
				isects.add(obj, p, type);
			}
		};
		
		// transform tester to local space as well
		tester = new XformTester(tester, xform);
		// The local ray and the wrapped collector and tester together keep the wrapped geometry
		// unaware of this matrix.
		geom.pickPoints(xformCollector, filter, source, lrayBegin, lrayEnd, lrayDirN, tester);
	}
	
	/**
	 * Builds a fresh inverted copy on each call; javax.vecmath throws SingularMatrixException if
	 * the matrix cannot be inverted.
	 */
	public Matrix4d getInverseXform() {
		Matrix4d wlxform = new Matrix4d(xform);
		wlxform.invert();
		return wlxform;
	}

	/**
	 * Maps local boxes into the outer space so a tester written for that space can judge them; the
	 * box is copied so the caller's box is left unchanged.
	 */
	private static class XformTester implements ITest<AABox> {
		private final ITest<AABox> base;
		private final Matrix4d xform;
		public XformTester(ITest<AABox> base, Matrix4d xform) {
			this.base = base;
			this.xform = xform;
		}
		@Override
		public Containment test(AABox bb) {
			AABox xformbb = new AABox(bb);
			xformbb.transformEq(xform);
			return base.test(xformbb);
		}
	}
	
	/**
	 * Each primitive found in local space is transformed out before being marked, and the result
	 * is cast back to IPrimitive.
	 */
	private static class XformResult implements IResult<IPrimitive> {
		private final Matrix4d xform;
		private final IResult<? super IPrimitive> base;
		public XformResult(IResult<? super IPrimitive> base, Matrix4d xform) {
			this.xform = xform;
			this.base = base;
		}
		@Override
		public void mark(IPrimitive obj, Containment ctmt) throws HaltException {
			obj = (IPrimitive) obj.transform(xform, false);
			base.mark(obj, ctmt);
		}
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) throws HaltException {
		// Collapsing first means a single tester and result layer, however deeply wrappers are
		// nested.
		final TransformedGeom collapsed = collapse();
		test = new XformTester(test, collapsed.xform);
		result = new XformResult(result, collapsed.xform);
		collapsed.geom.find(test, result);
	}

	@Override
	public void getAll(final IResult<? super IPrimitive> result) throws HaltException {
		// Explosion yields already transformed pieces, so each can report its primitives directly.
		for (IGeom subGeom : explode(new ArrayList<IGeom>())) {
			subGeom.getAll(result);
		}
	}
}
