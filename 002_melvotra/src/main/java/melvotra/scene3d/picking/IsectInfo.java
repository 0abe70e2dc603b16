/*
 * Records one pick intersection: the geometry type, the object hit, a copy of the point, and the
 * proximity used for sorting.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

public class IsectInfo {
	public IsectInfo(final GeomType searchType, final Object obj, 
			final Point3d isectPoint, final RayPointProx prox) {
		this.searchType = searchType;
		this.obj = obj;
		// A copy, so later changes to the caller's point do not alter this record.
		this.isectPoint = new Point3d(isectPoint);
		this.prox = prox;
	}

	@Override
	public String toString() {
		return "Intersection: " + obj + " @ " + isectPoint;
	}

	public final Object obj;
	public final GeomType searchType;
	public final Point3d isectPoint;
	public final RayPointProx prox;
}
