// Stand-in for the de.caff DXF library (not served by any registry): the ARC entity.
package de.caff.dxf.file;

import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A circular arc: a circle with start (50) and end (51) angles, given in degrees in the file,
 * counter-clockwise.
 */
public class DxfARC extends DxfCIRCLE
{
	private double d_start = 0;
	private double d_end = 360;

	public DxfARC()
	{
		super("ARC", "AcDbArc");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 50: d_start = DxfGroupReader.toDouble(value); break;
			case 51: d_end = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	/** Start angle in radians. */
	public double getStartAngle()
	{
		return Math.toRadians(d_start);
	}

	/** End angle in radians. */
	public double getEndAngle()
	{
		return Math.toRadians(d_end);
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		List<Point3D> pts = list();
		addArc(pts, d_center.x, d_center.y, d_center.z + getElevation(), d_radius, d_radius, getStartAngle(), getEndAngle());
		emit(t, getArbitraryAxisTransformationOrUnity(), pts, false, false, resolveColor(blockColor, layerColor), sink);
	}
}
