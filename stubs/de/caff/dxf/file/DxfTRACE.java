// Stand-in for the de.caff DXF library (not served by any registry): the TRACE entity.
package de.caff.dxf.file;

/**
 * A filled quadrilateral, stored like a SOLID.
 */
public class DxfTRACE extends DxfSOLID
{
	public DxfTRACE()
	{
		super("TRACE");
	}

	@Override
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		cvt.convert(this, file, params);
	}
}
