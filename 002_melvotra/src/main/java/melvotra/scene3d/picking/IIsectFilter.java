package melvotra.scene3d.picking;

import melvotra.geometry.search.HaltException;

/**
 * Decides which objects, geometry kinds and hits a pick takes. Throwing HaltException from
 * acceptIntersection ends the search.
 */
public interface IIsectFilter {
	public boolean acceptGeomType(GeomType type);

	/**
	 * Takes a class, so a kind of object can be refused without looking at each one.
	 */
	public boolean acceptPickObjType(Class type);

	public boolean acceptPickObject(Object obj);

	public boolean acceptIntersection(IsectInfo info) throws HaltException;
}
