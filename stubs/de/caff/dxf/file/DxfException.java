// Stand-in for the de.caff DXF library (not served by any registry): a DXF file that cannot be read.
package de.caff.dxf.file;

/**
 * Raised when a DXF file cannot be read: missing, binary, or broken.
 */
public class DxfException extends Exception
{
	public DxfException(String message)
	{
		super(message);
	}

	public DxfException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
