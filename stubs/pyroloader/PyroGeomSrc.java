// Stand-in for the fire-model loader (pyroloader, the maker's own library): one object read from the file.
package pyroloader;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/**
 * One mesh, obstruction, hole or vent read from the file.
 */
class PyroGeomSrc implements IPyroGeomSrc
{
	private final int d_type;
	private final String d_name;
	private final IPyroGeom d_geom;
	private final IPyroSurface[] d_surfs;
	private final Color[] d_colors;

	PyroGeomSrc(int type, String name, IPyroGeom geom, IPyroSurface[] surfs, Color[] colors)
	{
		d_type = type;
		d_name = name;
		d_geom = geom;
		d_surfs = surfs;
		d_colors = colors;
	}

	public int getType()
	{
		return d_type;
	}

	public String getName()
	{
		return d_name;
	}

	public IPyroGeom getGeom()
	{
		return d_geom;
	}

	public IPyroSurface[] getSurfaces()
	{
		return d_surfs == null ? null : d_surfs.clone();
	}

	public Color[] getColors()
	{
		return d_colors == null ? null : d_colors.clone();
	}

	/** Only groups have children; the reader makes none. */
	public List<IPyroGeomSrc> getChildren()
	{
		return Collections.emptyList();
	}
}
