// Stand-in for the de.caff DXF library (not served by any registry): the INSERT entity.
package de.caff.dxf.file;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A reference to a BLOCK (2) at an insertion point (10, in the entity's coordinate system), with
 * scale (41..43), rotation (50, degrees in the file) and an array of rows (71) and columns (70)
 * spaced by 45 and 44.
 */
public class DxfINSERT extends DxfEntity
{
	private String d_blockName = "";
	private final Point3D d_ip = new Point3D();
	private double d_sx = 1, d_sy = 1, d_sz = 1;
	private double d_rot = 0;
	private int d_cols = 1, d_rows = 1;
	private double d_colDist = 0, d_rowDist = 0;

	/** Deepest nesting of inserts that is drawn; deeper ones are taken as a loop. */
	private static final int MAX_DEPTH = 32;

	public DxfINSERT()
	{
		super("INSERT", "AcDbBlockReference");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 2: d_blockName = value; break;
			case 10: d_ip.x = DxfGroupReader.toDouble(value); break;
			case 20: d_ip.y = DxfGroupReader.toDouble(value); break;
			case 30: d_ip.z = DxfGroupReader.toDouble(value); break;
			case 41: d_sx = DxfGroupReader.toDouble(value); break;
			case 42: d_sy = DxfGroupReader.toDouble(value); break;
			case 43: d_sz = DxfGroupReader.toDouble(value); break;
			case 50: d_rot = DxfGroupReader.toDouble(value); break;
			case 70: d_cols = Math.max(1, DxfGroupReader.toInt(value)); break;
			case 71: d_rows = Math.max(1, DxfGroupReader.toInt(value)); break;
			case 44: d_colDist = DxfGroupReader.toDouble(value); break;
			case 45: d_rowDist = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	public String getBlockName()
	{
		return d_blockName;
	}

	/** The insertion point in the entity's coordinate system. */
	public Point3D getInsertPoint()
	{
		return new Point3D(d_ip);
	}

	public double getScaleX()
	{
		return d_sx;
	}

	public double getScaleY()
	{
		return d_sy;
	}

	public double getScaleZ()
	{
		return d_sz;
	}

	/** Rotation about the entity's z axis, in radians. */
	public double getRotation()
	{
		return Math.toRadians(d_rot);
	}

	public int getRows()
	{
		return d_rows;
	}

	public int getColumns()
	{
		return d_cols;
	}

	public double getRowDistance()
	{
		return d_rowDist;
	}

	public double getColumnDistance()
	{
		return d_colDist;
	}

	/** A set holding the inserted BLOCK, or an empty set when the file has no such block. */
	public DxfEntitySet getSubEntities(DxfFile file)
	{
		DxfEntitySet set = new DxfEntitySet();
		DxfBLOCK block = file.getBlock(d_blockName);
		if (block != null)
			set.add(block);
		return set;
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		DxfBLOCK block = file.getBlock(d_blockName);
		if (block == null || depth >= MAX_DEPTH)
			return;
		int color = resolveColor(blockColor, layerColor);
		// what BYLAYER resolves to for the block's entities on layer 0: this insert's layer
		int layer0Color = (layerColor != 0 && "0".equals(getLayerName())) ? layerColor : Math.abs(getLayer().getColor());
		Transformation3D base = t.mult(getArbitraryAxisTransformationOrUnity())
			.mult(Transformation3D.translation(d_ip.x, d_ip.y, d_ip.z + getElevation()))
			.mult(Transformation3D.rotationZ(getRotation()));
		Transformation3D scale = Transformation3D.scaling(d_sx, d_sy, d_sz);
		for (int r = 0; r < d_rows; ++r) {
			for (int c = 0; c < d_cols; ++c) {
				Transformation3D cell = base.mult(Transformation3D.translation(c * d_colDist, r * d_rowDist, 0)).mult(scale);
				block.outline(file, cell, color, layer0Color, sink, depth + 1);
			}
		}
	}
}
