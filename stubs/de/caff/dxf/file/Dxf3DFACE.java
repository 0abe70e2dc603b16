// Stand-in for the de.caff DXF library (not served by any registry): the 3DFACE entity.
package de.caff.dxf.file;

import java.util.Arrays;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A three- or four-sided face with corners in world coordinates; a triangle repeats its third
 * corner.
 */
public class Dxf3DFACE extends DxfCornerEntity
{
	public Dxf3DFACE()
	{
		super("3DFACE", "AcDbFace");
	}

	/** The four corners in world coordinates. */
	public Point3D[] getCorners()
	{
		return copyCorners();
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		Point3D[] c = copyCorners();
		int n = c[3].equals(c[2]) ? 3 : 4;
		emit(t, null, Arrays.asList(c).subList(0, n), true, false, resolveColor(blockColor, layerColor), sink);
	}
}
