package merlin.legacy.v0013.data.geom;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PolyLine;

/**
 * Old open chain of line segments through points in model space.
 */
public class PolyLine3d extends Geom3D
{
	static final long serialVersionUID = 1L;

	/**
	 * The points are passed on as they are, already in model space.
	 */
	@Override
	protected IGeom convertGeom()
	{ return new PolyLine(d_points); }
}
