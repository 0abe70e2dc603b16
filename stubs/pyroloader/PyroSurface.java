// Stand-in for the fire-model loader (pyroloader, the maker's own library): a surface read from &SURF.
package pyroloader;

import java.awt.Color;

/**
 * A named surface and its colour.
 */
class PyroSurface implements IPyroSurface
{
	private final String d_name;
	private Color d_color;

	PyroSurface(String name, Color color)
	{
		d_name = name;
		d_color = color;
	}

	public String getName()
	{
		return d_name;
	}

	public Color getColor()
	{
		return d_color;
	}

	void setColor(Color c)
	{
		d_color = c;
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
