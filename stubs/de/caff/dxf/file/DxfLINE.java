// Stand-in for the de.caff DXF library (not served by any registry): the LINE entity.
package de.caff.dxf.file;

import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A straight line between two points in world coordinates (10, 11).
 */
public class DxfLINE extends DxfEntity
{
	private final Point3D d_start = new Point3D();
	private final Point3D d_end = new Point3D();

	public DxfLINE()
	{
		super("LINE", "AcDbLine");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 10: d_start.x = DxfGroupReader.toDouble(value); break;
			case 20: d_start.y = DxfGroupReader.toDouble(value); break;
			case 30: d_start.z = DxfGroupReader.toDouble(value); break;
			case 11: d_end.x = DxfGroupReader.toDouble(value); break;
			case 21: d_end.y = DxfGroupReader.toDouble(value); break;
			case 31: d_end.z = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	public Point3D getStartPoint()
	{
		return new Point3D(d_start);
	}

	public Point3D getEndPoint()
	{
		return new Point3D(d_end);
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
		pts.add(d_start);
		pts.add(d_end);
		emit(t, null, pts, false, false, resolveColor(blockColor, layerColor), sink);
	}
}
