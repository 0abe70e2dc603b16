// Stand-in for the de.caff DXF library (not served by any registry): a BLOCK definition.
package de.caff.dxf.file;

import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * A named group of entities (BLOCK ... ENDBLK) drawn where INSERTs place it; its base point (10)
 * lands on the insertion point.
 */
public class DxfBLOCK extends DxfEntity
{
	private String d_name = "";
	private final Point3D d_base = new Point3D();
	private final DxfEntitySet d_entities = new DxfEntitySet();

	public DxfBLOCK()
	{
		super("BLOCK", "AcDbBlockBegin");
	}

	@Override
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 2: d_name = value; break;
			case 3: if (d_name.isEmpty()) d_name = value; break;
			case 10: d_base.x = DxfGroupReader.toDouble(value); break;
			case 20: d_base.y = DxfGroupReader.toDouble(value); break;
			case 30: d_base.z = DxfGroupReader.toDouble(value); break;
			default: super.read(code, value);
		}
	}

	@Override
	void finish(DxfFile file)
	{
		super.finish(file);
		for (DxfEntity e : d_entities.getEntities())
			e.finish(file);
	}

	void add(DxfEntity e)
	{
		d_entities.add(e);
	}

	public String getBlockName()
	{
		return d_name;
	}

	public Point3D getBasePoint()
	{
		return new Point3D(d_base);
	}

	public DxfEntitySet getEntities()
	{
		return d_entities;
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}

	@Override
	void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth)
	{
		Transformation3D m = t.mult(Transformation3D.translation(-d_base.x, -d_base.y, -d_base.z));
		for (DxfEntity e : d_entities.getEntities()) {
			if (sink.accepts(e))
				e.outline(file, m, blockColor, layerColor, sink, depth);
		}
	}
}
