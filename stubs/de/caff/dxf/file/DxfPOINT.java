// Stand-in for the de.caff DXF library (not served by any registry): the POINT entity.
package de.caff.dxf.file;

import java.util.List;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A single point in world coordinates (10).
 */
public class DxfPOINT extends DxfEntity
{
	private final Point3D d_pos = new Point3D();

	public DxfPOINT()
	{
		super("POINT", "AcDbPoint");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 10: d_pos.x = DxfGroupReader.toDouble(value); break;
			case 20: d_pos.y = DxfGroupReader.toDouble(value); break;
			case 30: d_pos.z = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	public Point3D getPosition()
	{
		return new Point3D(d_pos);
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
		pts.add(d_pos);
		emit(t, null, pts, false, false, resolveColor(blockColor, layerColor), sink);
	}
}
