package merlin.dxf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes small ASCII DXF files for the tests: each argument pair is one group code and value.
 */
class DxfTestFiles
{
	static String pairs(Object... p)
	{
		// One token per line, a group code and then its value, as ASCII DXF lays them out.
		StringBuilder sb = new StringBuilder();
		for (Object o : p)
			sb.append(o).append('\n');
		return sb.toString();
	}

	static String line(String layer, double x0, double y0, double x1, double y1)
	{
		// Start point in 10/20/30, end in 11/21/31, both at z 0.
		return pairs(0, "LINE", 8, layer, 10, x0, 20, y0, 30, 0, 11, x1, 21, y1, 31, 0);
	}

	/**
	 * Layers WALLS (red) and FURN; block DESK (a 50 long line, base point (10,0)); in model space
	 * two lines and a closed square LWPOLYLINE on WALLS, a 3DFACE at z 100 on FACES and DESK
	 * inserted twice on FURN, at (100,0) and (300,0).
	 */
	static String sample()
	{
		// Layer colours go in code 62, and FACES has no LAYER entry. The block's line runs 10..60
		// from base point 10, so each insert holds a 50 long line from its insert point: 100..150
		// and 300..350.
		return pairs(0, "SECTION", 2, "TABLES", 0, "TABLE", 2, "LAYER",
				0, "LAYER", 2, "WALLS", 70, 0, 62, 1, 6, "CONTINUOUS",
				0, "LAYER", 2, "FURN", 70, 0, 62, 3, 6, "CONTINUOUS",
				0, "ENDTAB", 0, "ENDSEC",
				0, "SECTION", 2, "BLOCKS",
				0, "BLOCK", 8, "0", 2, "DESK", 70, 0, 10, 10, 20, 0, 30, 0)
			+ line("0", 10, 0, 60, 0)
			+ pairs(0, "ENDBLK", 8, "0", 0, "ENDSEC", 0, "SECTION", 2, "ENTITIES")
			+ line("WALLS", 0, 0, 1000, 0)
			+ line("WALLS", 0, 0, 0, 500)
			+ pairs(0, "LWPOLYLINE", 8, "WALLS", 90, 4, 70, 1,
				10, 0, 20, 0, 10, 200, 20, 0, 10, 200, 20, 200, 10, 0, 20, 200)
			+ pairs(0, "3DFACE", 8, "FACES", 10, 0, 20, 0, 30, 100, 11, 100, 21, 0, 31, 100,
				12, 100, 22, 100, 32, 100, 13, 0, 23, 100, 33, 100)
			+ pairs(0, "INSERT", 8, "FURN", 2, "DESK", 10, 100, 20, 0, 30, 0)
			+ pairs(0, "INSERT", 8, "FURN", 2, "DESK", 10, 300, 20, 0, 30, 0)
			+ pairs(0, "ENDSEC", 0, "EOF");
	}

	static File write(String content) throws IOException
	{
		File f = File.createTempFile("dxftest", ".dxf");
		f.deleteOnExit();
		// ISO-8859-1 writes each character as one byte.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1)) {
			w.write(content);
		}
		return f;
	}
}
