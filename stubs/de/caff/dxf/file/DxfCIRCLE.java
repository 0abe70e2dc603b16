// Stand-in for the de.caff DXF library (not served by any registry): the CIRCLE entity.
package de.caff.dxf.file;

import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A circle: centre (10) in the entity's coordinate system and radius (40).
 */
public class DxfCIRCLE extends DxfEntity
{
	final Point3D d_center = new Point3D();
	double d_radius = 0;

	public DxfCIRCLE()
	{
		this("CIRCLE", "AcDbCircle");
	}

	DxfCIRCLE(String type, String className)
	{
		super(type, className);
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 10: d_center.x = DxfGroupReader.toDouble(value); break;
			case 20: d_center.y = DxfGroupReader.toDouble(value); break;
			case 30: d_center.z = DxfGroupReader.toDouble(value); break;
			case 40: d_radius = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	/** The centre in the entity's coordinate system. */
	public Point3D getCenter()
	{
		return new Point3D(d_center);
	}

	public double getRadius()
	{
		return d_radius;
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
		addArc(pts, d_center.x, d_center.y, d_center.z + getElevation(), d_radius, d_radius, 0, 2 * Math.PI);
		pts.remove(pts.size() - 1);
		emit(t, getArbitraryAxisTransformationOrUnity(), pts, true, false, resolveColor(blockColor, layerColor), sink);
	}
}
