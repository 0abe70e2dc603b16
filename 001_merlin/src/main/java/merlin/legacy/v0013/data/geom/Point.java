/*
 * Converts an old point geometry into new point objects, one for each stored point.
 */
package merlin.legacy.v0013.data.geom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;

/**
 * Old point geometry: one or more points in model space.
 */
public class Point extends Geom3D
{
	static final long serialVersionUID = 1L;

	@Override
	protected IGeom convertGeom()
	{
		List<IGeom> points = new ArrayList<IGeom>(d_points.length);
		for (Point3d p : d_points)
			points.add(new melvotra.geometry.objs.Point(p));
		// Exactly one point is returned on its own; any other count, zero included, is passed to
		// GeomUtil.group.
		return points.size() == 1 ? points.get(0) : GeomUtil.group(points);
	}
}
