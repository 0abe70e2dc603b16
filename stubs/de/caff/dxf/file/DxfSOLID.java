// Stand-in for the de.caff DXF library (not served by any registry): the SOLID entity.
package de.caff.dxf.file;

import java.util.Arrays;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A filled triangle or quadrilateral. The file gives its corners in the entity's coordinate
 * system in zigzag order (the fourth corner is across from the first); getCorners answers them in
 * world coordinates, in the same order.
 */
public class DxfSOLID extends DxfCornerEntity
{
	public DxfSOLID()
	{
		this("SOLID");
	}

	DxfSOLID(String type)
	{
		super(type, "AcDbTrace");
	}

	/** The four corners in world coordinates, in the file's order. */
	public Point3D[] getCorners()
	{
		Transformation3D ocs = getArbitraryAxisTransformationOrUnity();
		Point3D[] c = copyCorners();
		for (Point3D p : c) {
			p.z += getElevation();
			ocs.transform(p);
		}
		return c;
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		Point3D[] c = getCorners();
		Point3D[] ring = c[3].equals(c[2]) ? new Point3D[] { c[0], c[1], c[2] } : new Point3D[] { c[0], c[1], c[3], c[2] };
		emit(t, null, Arrays.asList(ring), true, true, resolveColor(blockColor, layerColor), sink);
	}
}
