/*
 * Converts a legacy mesh made of face sets that share one point array, each set with its own
 * primitive type and indices. convertGeom builds one current mesh per face set and groups them.
 * convertProps walks the face sets in the same order and adds one pooled property per element, so
 * the properties line up with the primitives. An element uses its own color where one is stored
 * and the meta default otherwise.
 */
package merlin.legacy.v0013.data.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;

import melvotra.geometry.objs.GeomUtil;
import melvotra.util.HashPool;

public class Mesh extends Geom3D
{
	static final long serialVersionUID = 1L;
	
	public static final byte POLYTYPE_POINTS = (byte)0;
	public static final byte POLYTYPE_LINESEGS = (byte)1;
	public static final byte POLYTYPE_TRIANGLES = (byte)2;
	public static final byte POLYTYPE_QUADS = (byte)3;
	
	public FaceSet[] d_faceSets;
	
	@Override
	protected melvotra.geometry.objs.IGeom convertGeom()
	{
		List<melvotra.geometry.objs.IGeom> geoms =
			new ArrayList<melvotra.geometry.objs.IGeom>(d_faceSets.length);
		for (FaceSet fs : d_faceSets)
		{
			int type;
			// Any face type code other than line segments, triangles or quads is treated as
			// points, just as getNumElements and getProps do.
			switch (fs.d_faceType)
			{
				case Mesh.POLYTYPE_LINESEGS:
					type = Mesh.POLYTYPE_LINESEGS;
					break;
				case Mesh.POLYTYPE_TRIANGLES:
					type = Mesh.POLYTYPE_TRIANGLES;
					break;
				case Mesh.POLYTYPE_QUADS:
					type = Mesh.POLYTYPE_QUADS;
					break;
				default:
					type = Mesh.POLYTYPE_POINTS;
					break;
			}
			geoms.add(new melvotra.geometry.objs.Mesh(d_points, fs.d_indices, (byte)type));
		}
		return GeomUtil.group(geoms);
	}
	
	@Override
	protected IPropsSrc convertProps(HashPool<IPrimProps> props, melvotra.geometry.objs.IGeom geom)
	{
		// The default is chosen from the type mask of the whole grouped geometry; a mesh with
		// triangles and line segments gives mask 3 and therefore generic defaults.
		IPrimProps defprops = convertMeta(props, Geom3D.getPrimTypes(geom), false);
		IPropsSrc.Builder ret = new IPropsSrc.Builder();
		for (FaceSet fs : d_faceSets)
		{
			int n = fs.getNumElements();
			for (int i = 0; i < n; ++i)
				ret.add((IPrimProps)props.getExisting(fs.getProps(i, defprops)));
		}
		return ret.finalizeProps();
	}
	
	public static class FaceSet implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		public byte d_faceType;
		public int[] d_indices;
		public FaceProp[] d_faceProps;
		
		/**
		 * Counts elements as indices per primitive: 12 indices give 4 triangles, 3 quads or 6
		 * segments, and points use one per index.
		 */
		private int getNumElements()
		{
			switch (d_faceType)
			{
				case Mesh.POLYTYPE_LINESEGS:
					return d_indices.length / 2;
				case Mesh.POLYTYPE_TRIANGLES:
					return d_indices.length / 3;
				case Mesh.POLYTYPE_QUADS:
					return d_indices.length / 4;
				default:
					return d_indices.length;
			}
		}
		
		private IPrimProps getProps(int i, IPrimProps defprops)
		{
			// When present, d_faceProps is indexed by element number, so it needs at least
			// getNumElements entries.
			if (d_faceProps == null) return defprops;
			FaceProp fp = d_faceProps[i];
			if (fp == null) return defprops;
			int primtype;
			switch (d_faceType)
			{
				case Mesh.POLYTYPE_LINESEGS:
					primtype = 2; // edges
					break;
				
				case Mesh.POLYTYPE_TRIANGLES:
				case Mesh.POLYTYPE_QUADS:
					primtype = 1; // faces
					break;
				default:
					primtype = 4; // vertices
					break;
			}
			// Only the color comes from the element's own property; cull, edge width and point
			// size come from the defaults. optimize gets the primitive bit used by getPrimTypes.
			return new IPrimProps.GenericProps(fp.color, defprops.getCullFace(),
				defprops.getEdgeWidth(), defprops.getPointSize()).optimize(primtype);
		}
	}
}
