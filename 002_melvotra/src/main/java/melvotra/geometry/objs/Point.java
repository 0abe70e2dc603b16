/*
 * A single 3D location treated as a primitive, equal to another Point exactly when their locations
 * are equal. Box tests and picking see it only as a vertex, and transform and pooling build a new
 * Point only when the location changes.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

public class Point extends APrimitive implements IPrimitive {
	private static final long serialVersionUID = 1L;

	public final Point3d loc;
	
	public Point(Point3d location) {
		this.loc = location;
	}
	
	public Point optimize(HashPool<Point3d> pool) {
		Point3d nloc = pool.getExisting(loc);
		
		// Returns this when the pool gives back the same instance.
		return nloc == loc ? this : new Point(nloc);
	}
	
	@Override
	public int hashCode() {
		// Hashes only the location, which matches equals comparing only the location.
		return 65087 + loc.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		if (!(o instanceof Point)) {
			return false;
		}
		
		Point p = (Point)o;
		// Point3d equality compares coordinates exactly, without tolerance.
		if (!p.loc.equals(loc)) {
			return false;
		}
		
		return true;		
	}

    @Override
	public AABox getBoundingBox(AABox aabb) {
    	aabb.add(loc);
    	return aabb;
    }

    @Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}	

	@Override
	public Point transform(Matrix4d xform, boolean quick) {
		return new Point(Util3D.xform(xform, loc));
	}
	
	@Override
	protected int getPrimType() {
		return 4;
	}

	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		// True only when the filter accepts vertices and the box contains the location.
		return (!filter.acceptGeomType(GeomType.VERTEX) || !box.contains(loc)) ? 
				false : 
				true;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter,
			Object source, Point3d rayBegin, Point3d rayEnd, 
			Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		if (filter.acceptGeomType(GeomType.VERTEX)) {
			// The location is reported whenever vertices are accepted; this method makes no
			// distance test against the ray.
			isects.add(source, loc, GeomType.VERTEX);
		}
	}
}
