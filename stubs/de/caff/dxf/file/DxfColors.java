// Stand-in for the de.caff DXF library (not served by any registry): the DXF colour palette.
package de.caff.dxf.file;

/**
 * The 256 entries of the DXF colour index as red, green and blue components 0..255. Index 0 (by
 * block) and 256 (by layer) are resolved by the user; 0 is black here. 1..9 are the named colours,
 * 10..249 a hue wheel of 24 hues in steps of 15 degrees, each with five brightness levels at full
 * and at half saturation, 250..255 greys.
 */
public class DxfColors
{
	public static final int[] red = new int[256];
	public static final int[] green = new int[256];
	public static final int[] blue = new int[256];

	private static final int[][] NAMED = {
		{ 0, 0, 0 }, { 255, 0, 0 }, { 255, 255, 0 }, { 0, 255, 0 }, { 0, 255, 255 },
		{ 0, 0, 255 }, { 255, 0, 255 }, { 255, 255, 255 }, { 128, 128, 128 }, { 192, 192, 192 } };

	private static final double[] BRIGHTNESS = { 1.0, 0.8, 0.6, 0.5, 0.3 };

	private static final int[] GREYS = { 51, 91, 132, 173, 214, 255 };

	static {
		for (int i = 0; i < 10; ++i)
			set(i, NAMED[i][0], NAMED[i][1], NAMED[i][2]);
		for (int i = 10; i < 250; ++i) {
			double hue = ((i - 10) / 10) * 15.0;
			int level = i % 10;
			double v = BRIGHTNESS[level / 2];
			double s = (level % 2 == 0) ? 1.0 : 0.5;
			setHsv(i, hue, s, v);
		}
		for (int i = 250; i < 256; ++i)
			set(i, GREYS[i - 250], GREYS[i - 250], GREYS[i - 250]);
	}

	private DxfColors()
	{
	}

	private static void set(int i, int r, int g, int b)
	{
		red[i] = r;
		green[i] = g;
		blue[i] = b;
	}

	private static void setHsv(int i, double hue, double s, double v)
	{
		double c = v * s;
		double h = hue / 60.0;
		double x = c * (1 - Math.abs(h % 2 - 1));
		double r = 0, g = 0, b = 0;
		if (h < 1) { r = c; g = x; }
		else if (h < 2) { r = x; g = c; }
		else if (h < 3) { g = c; b = x; }
		else if (h < 4) { g = x; b = c; }
		else if (h < 5) { r = x; b = c; }
		else { r = c; b = x; }
		double m = v - c;
		set(i, (int)Math.round((r + m) * 255), (int)Math.round((g + m) * 255), (int)Math.round((b + m) * 255));
	}
}
