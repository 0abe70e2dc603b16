// Stand-in for the de.caff DXF library (not served by any registry): the VERTEX entity of a POLYLINE.
package de.caff.dxf.file;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * One vertex of a POLYLINE: position (10), bulge to the next vertex (42), flags (70: 32 3D
 * polyline vertex, 64 mesh vertex, 128 polyface vertex or face record) and, for polyface face
 * records, 1-based vertex references (71..74, negative for invisible edges). The position of a
 * vertex of a 2D polyline is kept in world coordinates, at the polyline's elevation.
 */
public class DxfVERTEX extends DxfEntity
{
	private final Point3D d_pos = new Point3D();
	private double d_bulge = 0;
	private short d_flags = 0;
	private final int[] d_refs = new int[4];

	public DxfVERTEX()
	{
		super("VERTEX", "AcDbVertex");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 10: d_pos.x = DxfGroupReader.toDouble(value); break;
			case 20: d_pos.y = DxfGroupReader.toDouble(value); break;
			case 30: d_pos.z = DxfGroupReader.toDouble(value); break;
			case 42: d_bulge = DxfGroupReader.toDouble(value); break;
			case 70: d_flags = (short)DxfGroupReader.toInt(value); break;
			case 71: d_refs[0] = DxfGroupReader.toInt(value); break;
			case 72: d_refs[1] = DxfGroupReader.toInt(value); break;
			case 73: d_refs[2] = DxfGroupReader.toInt(value); break;
			case 74: d_refs[3] = DxfGroupReader.toInt(value); break;
			default: super.read(code, value);
		}
	}

	/** Moves a 2D polyline's vertex from the polyline's plane to world coordinates. */
	void toWorld(Transformation3D ocs, double elevation)
	{
		d_pos.z = elevation;
		ocs.transform(d_pos);
	}

	public Point3D getPosition()
	{
		return new Point3D(d_pos);
	}

	public double getBulge()
	{
		return d_bulge;
	}

	/** The vertex flags (group 70). */
	public short getType()
	{
		return d_flags;
	}

	/** The four face references of a polyface face record, 0 where unused. */
	public int[] getReferences()
	{
		return d_refs.clone();
	}

	/** Vertices are converted as part of their polyline, never on their own. */
	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
	}

	/** Vertices are drawn as part of their polyline. */
	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
	}
}
