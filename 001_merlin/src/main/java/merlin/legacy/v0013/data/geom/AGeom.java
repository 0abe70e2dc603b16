/*
 * Base for legacy geometry objects that convert into ImportedGeom. fromLegacy first asks the
 * subclass for geometry through convertGeom and then derives properties from it through
 * convertProps. It wraps both under the object's name, applies the stored local-to-world transform
 * and copies visibility. Properties come from the meta color, line width and point size, pooled
 * through HashPool so equal ones can share an instance. Without meta, a shared white default is
 * used.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.NamedMerlinObj;
import merlin.geom.DisplayGeom;
import merlin.geom.IGeomSource;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import melvotra.geometry.GeomConstants;
import melvotra.util.HashPool;
import melvotra.util.Meta;

public abstract class AGeom extends NamedMerlinObj implements IGeom, Serializable
{
	static final long serialVersionUID = 1L;
	
	public boolean d_visible = true;
	public Matrix4d d_localToWorldXform = null;
	public Meta d_meta;
	
	protected abstract melvotra.geometry.objs.IGeom convertGeom();
	
	protected IPropsSrc convertProps(HashPool<IPrimProps> props, melvotra.geometry.objs.IGeom geom)
	{
		int types = getPrimTypes(geom);
		// Geometry with no faces, curves or points gets the empty display properties instead of a
		// meta lookup.
		if (types == 0) return DisplayGeom.EMPTY.props;
		return convertMetaToSrc(props, types);
	}
	
	public ICompElement fromLegacy(HashPool<IPrimProps> props)
	{
		melvotra.geometry.objs.IGeom geom = convertGeom();
		IPropsSrc pslist = convertProps(props, geom);
		return fromLegacy(new ImportedGeom(getName(), geom, pslist));
	}
	
	/**
	 * Skips the transform when it is null or equal to the identity; otherwise the geometry is
	 * replaced by its transformed result. The same object is returned to the caller.
	 */
	protected <T extends IGeomSource> T fromLegacy(T newobj)
	{
		if (d_localToWorldXform != null && !d_localToWorldXform.equals(GeomConstants.IDENTITY4d))
			newobj.setGeom(newobj.getGeom().transform(d_localToWorldXform, false));
		newobj.setVisible(d_visible);
		return newobj;
	}
	
	protected IPrimProps convertMeta(HashPool<IPrimProps> props, int type, boolean cull)
	{
		// Without meta every type gets the shared white default, with edge width 1.0 and point
		// size 1.0.
		if (d_meta == null) return s_defProps;
		
		Color color = (Color)d_meta.get(GeomMeta.COLOR);
		Double edgeWidth = (Double)d_meta.get(GeomMeta.LINE_WIDTH);
		Double ptSize = (Double)d_meta.get(GeomMeta.POINT_SIZE);
		
		IPrimProps.AProps instance;
		// type is compared with single bits, so a mask with more than one bit falls to generic
		// properties; for example 3, faces plus curves, carries color, width and point size
		// together.
		switch (type)
		{
			case 1: // faces
				instance = new IPrimProps.Face(color, cull);
				break;
			case 2: // curves
				instance = new IPrimProps.Edge(color, edgeWidth);
				break;
			case 4: // points
				instance = new IPrimProps.Vertex(color, ptSize);
				break;
			default:
				instance = new IPrimProps.GenericProps(color, false, edgeWidth, ptSize);
				break;
		}
		
		// instantiate - check if this prim props instance already exists
		return (IPrimProps)props.getExisting(instance);
	}
	
	protected IPropsSrc convertMetaToSrc(HashPool<IPrimProps> props, int type)
	{
		if (d_meta == null) return s_defPropsSrc;
		IPrimProps x = convertMeta(props, type, false);
		// One property set applies uniformly to every primitive of the geometry.
		return new IPropsSrc.Uniform(x);
	}
	
	private static final IPrimProps s_defProps = new IPrimProps.GenericProps(Color.WHITE, false,
		1.0, 1.0);
	private static final IPropsSrc s_defPropsSrc = new IPropsSrc.Uniform(s_defProps);
	
	// bit mask of the primitive kinds present: 1 = faces, 2 = curves, 4 = points
	protected static int getPrimTypes(melvotra.geometry.objs.IGeom geom)
	{
		// Example: geometry with faces and points gives 1 | 4 = 5.
		int ret = 0;
		for (int t : new int[] { 1, 2, 4 })
			if (geom.getNumPrims(t) > 0) ret |= t;
		return ret;
	}
}
