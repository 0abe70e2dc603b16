// Stand-in for the de.caff DXF library (not served by any registry): the converter base class.
package de.caff.dxf.file;

/**
 * Receives the entities of a set, one method per entity type; entities call the method for
 * their own type (DxfEntity.convert). params is handed through unchanged.
 */
public abstract class AbstractBasicDxf14Converter
{
	protected AbstractBasicDxf14Converter()
	{
	}

	/** Converts every entity of the set in order. */
	public void convert(DxfEntitySet set, DxfFile file, Object params)
	{
		set.convert(this, file, params);
	}

	public abstract void convert(DxfLINE e, DxfFile file, Object params);

	public abstract void convert(DxfPOINT e, DxfFile file, Object params);

	public abstract void convert(DxfCIRCLE e, DxfFile file, Object params);

	public abstract void convert(DxfARC e, DxfFile file, Object params);

	public abstract void convert(DxfELLIPSE e, DxfFile file, Object params);

	public abstract void convert(DxfPOLYLINE e, DxfFile file, Object params);

	public abstract void convert(DxfLWPOLYLINE e, DxfFile file, Object params);

	public abstract void convert(Dxf3DFACE e, DxfFile file, Object params);

	public abstract void convert(DxfSOLID e, DxfFile file, Object params);

	public abstract void convert(DxfTRACE e, DxfFile file, Object params);

	public abstract void convert(DxfINSERT e, DxfFile file, Object params);

	public abstract void convert(DxfBLOCK e, DxfFile file, Object params);

	public abstract void convert(DxfSPLINE e, DxfFile file, Object params);
}
