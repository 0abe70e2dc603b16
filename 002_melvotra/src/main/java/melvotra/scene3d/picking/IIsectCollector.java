package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.search.HaltException;

/**
 * Receives the points where a pick ray meets an object, with the kind of geometry hit there.
 */
public interface IIsectCollector {
	/**
	 * Throwing HaltException ends the search.
	 */
	public void add(Object obj, Point3d p, GeomType type) throws HaltException;
}
