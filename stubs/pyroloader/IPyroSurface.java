// Stand-in for the fire-model loader (pyroloader, the maker's own library): a surface.
package pyroloader;

import java.awt.Color;

/**
 * A surface (&SURF) that covers geometry: its name (ID) and display colour.
 */
public interface IPyroSurface
{
	public String getName();

	public Color getColor();
}
