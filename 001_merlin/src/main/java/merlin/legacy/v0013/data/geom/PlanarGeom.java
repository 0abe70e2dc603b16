package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Area;

import javax.vecmath.Matrix4d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.ShapeGeom;

/**
 * Old 2D geometry drawn in the plane z = 0 of its own frame; the frame is placed in the model by
 * the local-to-world transform.
 */
public abstract class PlanarGeom extends AGeom
{
	static final long serialVersionUID = 1L;

	/** @return the 2D shape of this geometry */
	protected abstract Shape getShape2d();

	/** @return true if the shape is a filled area, false if it is only its outline */
	protected boolean isFilled()
	{ return false; }

	@Override
	protected IGeom convertGeom()
	{
		// A filled shape becomes one face (an Area); any other shape becomes its curves.
		Shape shape = getShape2d();
		// Area closes an open outline. A FilledShape of a Circle becomes one disc; a Circle alone
		// becomes its curve.
		return new ShapeGeom(isFilled() ? new Area(shape) : shape, new Matrix4d(GeomConstants.IDENTITY4d));
	}
}
