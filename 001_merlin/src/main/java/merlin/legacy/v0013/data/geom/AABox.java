/*
 * Converts a legacy axis-aligned box into box geometry, with display properties for each side.
 * Without meta data it uses the base properties. Otherwise six keys look up a Tuple4f color for
 * each side, and a side without one falls back to the general meta color. Each face property is
 * pooled through HashPool.getExisting before it goes into a builder.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple4f;

import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.util.HashPool;

public class AABox extends AGeom
{
	static final long serialVersionUID = 1L;
	
	// serialized names
	public static final Integer COLOR_MINX = Integer.valueOf(100);
	public static final Integer COLOR_MAXX = Integer.valueOf(101);
	public static final Integer COLOR_MINY = Integer.valueOf(102);
	public static final Integer COLOR_MAXY = Integer.valueOf(103);
	public static final Integer COLOR_MINZ = Integer.valueOf(104);
	public static final Integer COLOR_MAXZ = Integer.valueOf(105);
	
	/**
	 * This order, min x, max x, min y, max y, min z, max z, is the order in which the six face
	 * properties are added to the builder.
	 */
	private static final Serializable[] s_colorKeys = new Serializable[] { COLOR_MINX, COLOR_MAXX,
		COLOR_MINY, COLOR_MAXY, COLOR_MINZ, COLOR_MAXZ };
	
	public melvotra.geometry.AABox d_box;
	public Point3d center;
	
	@Override
	protected melvotra.geometry.objs.IGeom convertGeom()
	{ return new AABoxGeom(this.d_box); }
	
	@Override
	protected IPropsSrc convertProps(HashPool<IPrimProps> props, melvotra.geometry.objs.IGeom geom)
	{
		// This override reads d_meta directly; without meta data the base version gives the
		// default properties.
		if (d_meta == null)
			return super.convertProps(props, geom);
		Color def = (Color)d_meta.get(GeomMeta.COLOR);
		IPropsSrc.Builder ret = new IPropsSrc.Builder();
		for (int i = 0; i < s_colorKeys.length; ++i)
		{
			Tuple4f c = (Tuple4f)d_meta.get(s_colorKeys[i]);
			// The float Color constructor needs each component between 0 and 1; a value outside
			// that range throws IllegalArgumentException.
			Color col_i = c != null ? new Color(c.x, c.y, c.z, c.w) : def;
			ret.add((IPrimProps)props.getExisting(new IPrimProps.Face(col_i, false)));
		}
		return ret.finalizeProps();
	}
}
