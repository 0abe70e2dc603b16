// Stand-in for the de.caff DXF library (not served by any registry): the LWPOLYLINE entity.
package de.caff.dxf.file;

import java.util.ArrayList;
import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A lightweight polyline: 2D vertices (10/20) in the entity's coordinate system at its elevation
 * (38), each with the bulge (42) of the segment that starts at it. Flag 1 (70): closed.
 */
public class DxfLWPOLYLINE extends DxfEntity
{
	/** One vertex: x, y and the bulge to the next vertex. */
	public static class LwVertex
	{
		private final double d_x;
		private double d_y;
		private double d_bulge;

		LwVertex(double x)
		{
			d_x = x;
		}

		public double getX()
		{
			return d_x;
		}

		public double getY()
		{
			return d_y;
		}

		public double getBulge()
		{
			return d_bulge;
		}

		/** The vertex as a point in the polyline's plane (z 0). */
		public Point3D getPosition()
		{
			return new Point3D(d_x, d_y, 0);
		}
	}

	private short d_flags = 0;
	private final List<LwVertex> d_vertices = new ArrayList<LwVertex>();

	public DxfLWPOLYLINE()
	{
		super("LWPOLYLINE", "AcDbPolyline");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 70:
				d_flags = (short)DxfGroupReader.toInt(value);
				break;
			case 10:
				d_vertices.add(new LwVertex(DxfGroupReader.toDouble(value)));
				break;
			case 20:
				if (!d_vertices.isEmpty())
					d_vertices.get(d_vertices.size() - 1).d_y = DxfGroupReader.toDouble(value);
				break;
			case 42:
				if (!d_vertices.isEmpty())
					d_vertices.get(d_vertices.size() - 1).d_bulge = DxfGroupReader.toDouble(value);
				break;
			default:
				super.read(code, value);
		}
	}

	/** The flags (group 70); 1 is closed. */
	public short getType()
	{
		return d_flags;
	}

	public LwVertex[] getVertices()
	{
		return d_vertices.toArray(new LwVertex[d_vertices.size()]);
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		int nv = d_vertices.size();
		if (nv == 0)
			return;
		boolean closed = (d_flags & 1) != 0;
		double z = getElevation();
		List<Point3D> pts = list();
		LwVertex first = d_vertices.get(0);
		pts.add(new Point3D(first.d_x, first.d_y, z));
		for (int i = 0; i + 1 < nv; ++i) {
			LwVertex a = d_vertices.get(i), b = d_vertices.get(i + 1);
			addBulgeSeg(pts, a.d_x, a.d_y, b.d_x, b.d_y, z, a.d_bulge);
		}
		if (closed && nv > 1) {
			LwVertex last = d_vertices.get(nv - 1);
			addBulgeSeg(pts, last.d_x, last.d_y, first.d_x, first.d_y, z, last.d_bulge);
			pts.remove(pts.size() - 1);
		}
		emit(t, getArbitraryAxisTransformationOrUnity(), pts, closed, false, resolveColor(blockColor, layerColor), sink);
	}
}
