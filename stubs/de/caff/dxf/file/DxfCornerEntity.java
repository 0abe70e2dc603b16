// Stand-in for the de.caff DXF library (not served by any registry): the corners shared by 3DFACE, SOLID and TRACE.
package de.caff.dxf.file;

import de.caff.trafo.Point3D;

/**
 * An entity with up to four corners (10..13); a fourth corner not given equals the third.
 */
abstract class DxfCornerEntity extends DxfEntity
{
	final Point3D[] d_corners = { new Point3D(), new Point3D(), new Point3D(), null };

	DxfCornerEntity(String type, String className)
	{
		super(type, className);
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		int axis = code / 10;
		int corner = code % 10;
		if (axis >= 1 && axis <= 3 && corner <= 3) {
			if (d_corners[corner] == null)
				d_corners[corner] = new Point3D(d_corners[2]);
			double v = DxfGroupReader.toDouble(value);
			if (axis == 1)
				d_corners[corner].x = v;
			else if (axis == 2)
				d_corners[corner].y = v;
			else
				d_corners[corner].z = v;
		} else {
			super.read(code, value);
		}
	}

	@Override
	void finish(DxfFile file)
	{
		super.finish(file);
		if (d_corners[3] == null)
			d_corners[3] = new Point3D(d_corners[2]);
	}

	Point3D[] copyCorners()
	{
		Point3D[] c = new Point3D[4];
		for (int i = 0; i < 4; ++i)
			c[i] = new Point3D(d_corners[i]);
		return c;
	}
}
