// Stand-in for the de.caff DXF library (not served by any registry): reads ASCII DXF group pairs.
package de.caff.dxf.file;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the pairs of an ASCII DXF file: a line with the group code, then a line with its value.
 * One pair can be pushed back.
 */
class DxfGroupReader
{
	private final BufferedReader d_in;
	private int d_line = 0;
	private boolean d_pushed = false;

	int code;
	String value;

	DxfGroupReader(BufferedReader in)
	{
		d_in = in;
	}

	/**
	 * Reads the next pair into code and value; false at the end of the input.
	 */
	boolean next() throws DxfException
	{
		if (d_pushed) {
			d_pushed = false;
			return true;
		}
		try {
			String c = d_in.readLine();
			while (c != null && c.trim().isEmpty())
				c = d_in.readLine();
			if (c == null)
				return false;
			String v = d_in.readLine();
			d_line += 2;
			if (v == null)
				throw new DxfException("Unexpected end of DXF file after group code at line " + (d_line - 1) + ".");
			try {
				code = Integer.parseInt(c.trim());
			} catch (NumberFormatException e) {
				throw new DxfException("Invalid DXF group code '" + c.trim() + "' at line " + (d_line - 1) + ".");
			}
			value = v.trim();
			// comments (999) may stand anywhere and carry nothing
			if (code == 999)
				return next();
			return true;
		} catch (IOException e) {
			throw new DxfException("Error reading DXF file: " + e.getMessage(), e);
		}
	}

	/** The pair just read is read again by the next call to next. */
	void pushBack()
	{
		d_pushed = true;
	}

	/** Line number of the current value, for messages. */
	int getLine()
	{
		return d_line;
	}

	/** Skips pairs up to the next code 0 pair, which is pushed back. */
	void skipToNextObject() throws DxfException
	{
		while (next()) {
			if (code == 0) {
				pushBack();
				return;
			}
		}
	}

	static double toDouble(String v) throws DxfException
	{
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			throw new DxfException("Invalid DXF number '" + v + "'.");
		}
	}

	static int toInt(String v) throws DxfException
	{
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return (int)toDouble(v);
		}
	}
}
