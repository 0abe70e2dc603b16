// Stand-in for the de.caff DXF library (not served by any registry): one entry of the LAYER table.
package de.caff.dxf.file;

/**
 * A layer: its name, colour (palette index, negative when the layer is off), line type and flags
 * (1 frozen).
 */
public class DxfLayer
{
	private final String d_name;
	private short d_color = 7;
	private String d_lineType = "CONTINUOUS";
	private int d_flags = 0;

	public DxfLayer(String name)
	{
		d_name = name;
	}

	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 62:
				d_color = (short)DxfGroupReader.toInt(value);
				break;
			case 6:
				d_lineType = value;
				break;
			case 70:
				d_flags = DxfGroupReader.toInt(value);
				break;
			default:
				break;
		}
	}

	public String getName()
	{
		return d_name;
	}

	public short getColor()
	{
		return d_color;
	}

	public String getLineTypeName()
	{
		return d_lineType;
	}

	/** Off (negative colour) or frozen layers are not drawn. */
	public boolean isVisible()
	{
		return d_color >= 0 && (d_flags & 1) == 0;
	}
}
