// Stand-in for the de.caff DXF library (not served by any registry): the ELLIPSE entity.
package de.caff.dxf.file;

import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

/**
 * An ellipse: centre (10) and end of the major axis relative to it (11), both in world
 * coordinates, ratio of minor to major axis (40), start and end parameters in radians (41, 42).
 */
public class DxfELLIPSE extends DxfEntity
{
	private final Point3D d_center = new Point3D();
	private final Vector3D d_axis = new Vector3D(1, 0, 0);
	private double d_ratio = 1;
	private double d_start = 0;
	private double d_end = 2 * Math.PI;

	public DxfELLIPSE()
	{
		super("ELLIPSE", "AcDbEllipse");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 10: d_center.x = DxfGroupReader.toDouble(value); break;
			case 20: d_center.y = DxfGroupReader.toDouble(value); break;
			case 30: d_center.z = DxfGroupReader.toDouble(value); break;
			case 11: d_axis.x = DxfGroupReader.toDouble(value); break;
			case 21: d_axis.y = DxfGroupReader.toDouble(value); break;
			case 31: d_axis.z = DxfGroupReader.toDouble(value); break;
			case 40: d_ratio = DxfGroupReader.toDouble(value); break;
			case 41: d_start = DxfGroupReader.toDouble(value); break;
			case 42: d_end = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	/** The centre in world coordinates. */
	public Point3D getCenter()
	{
		return new Point3D(d_center);
	}

	/** The semi-major axis, from the centre to the end of the major axis, in world coordinates. */
	public Vector3D getAxisDir()
	{
		return new Vector3D(d_axis);
	}

	public double getAspectRatio()
	{
		return d_ratio;
	}

	/** Start parameter in radians. */
	public double getStartAngle()
	{
		return d_start;
	}

	/** End parameter in radians. */
	public double getEndAngle()
	{
		return d_end;
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		// the minor axis lies in the ellipse's plane, at right angles to the major axis
		Vector3D n = getUpwardDirection().normalize();
		Vector3D minor = n.cross(d_axis);
		minor.x *= d_ratio;
		minor.y *= d_ratio;
		minor.z *= d_ratio;
		double a1 = d_end;
		while (a1 <= d_start)
			a1 += 2 * Math.PI;
		boolean full = Math.abs(a1 - d_start - 2 * Math.PI) < 1e-9;
		int steps = Math.max(1, (int)Math.ceil((a1 - d_start) / ARC_STEP));
		List<Point3D> pts = list();
		for (int i = 0; i <= steps; ++i) {
			if (full && i == steps)
				break;
			double a = d_start + (a1 - d_start) * i / steps;
			double c = Math.cos(a), s = Math.sin(a);
			pts.add(new Point3D(d_center.x + c * d_axis.x + s * minor.x,
				d_center.y + c * d_axis.y + s * minor.y,
				d_center.z + c * d_axis.z + s * minor.z));
		}
		emit(t, null, pts, full, false, resolveColor(blockColor, layerColor), sink);
	}
}
