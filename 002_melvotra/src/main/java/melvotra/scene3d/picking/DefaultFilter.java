/*
 * Accepts pick objects whose class is assignable to one of a list of classes, and geometry types
 * found in an optional list. It accepts every intersection it is offered. The constructors default
 * the class list to just Object and the type list to null, and null accepts any type.
 */
package melvotra.scene3d.picking;

import melvotra.geometry.search.HaltException;

public class DefaultFilter implements IIsectFilter {

	public DefaultFilter() {
		this(new Class[] {Object.class}, null);
	}

	public DefaultFilter(final Class...pickTypes) {
		this(pickTypes, null);
	}

	public DefaultFilter(final GeomType...geomTypes) {
		this(new Class[] {Object.class}, geomTypes);
	}

	public DefaultFilter(final Class pickType, final GeomType geomType) {
		this(new Class[] {pickType}, new GeomType[] {geomType});
	}

	public DefaultFilter(final Class[] pickTypes, final GeomType[] geomTypes) {
		d_acceptPickTypes = pickTypes;
		d_acceptGeomTypes = geomTypes;
	}

	@Override
	public boolean acceptGeomType(final GeomType type) {
		// A null list places no limit on geometry types, while an empty array rejects every type.
		if (d_acceptGeomTypes == null) return true;

		for (final GeomType acceptType : d_acceptGeomTypes) {
			if (acceptType == type) return true;
		}

		return false;
	}

	@Override
	public boolean acceptPickObjType(final Class type) {
		// Subclasses match too, so the default list of just Object accepts every class.
		for (final Class clazz : d_acceptPickTypes) {
			if (clazz.isAssignableFrom(type)) return true;
		}
		return false;
	}

	@Override
	public boolean acceptPickObject(final Object obj) {
		// obj must be non-null, since its runtime class is what gets tested.
		return acceptPickObjType(obj.getClass());
	}

	@Override
	public boolean acceptIntersection(final IsectInfo info) throws HaltException {
		return true;
	}

	public final Class[] d_acceptPickTypes;
	public final GeomType[] d_acceptGeomTypes;
}
