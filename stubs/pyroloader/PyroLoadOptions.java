// Stand-in for the fire-model loader (pyroloader, the maker's own library): load options.
package pyroloader;

import java.awt.Component;

/**
 * How a file is loaded: whether holes are cut out of the obstructions they cross, which geometry
 * types the caller can take, and who is loading (for messages).
 */
public class PyroLoadOptions
{
	private String d_appName = "";
	private String d_installDir = "";
	private Component d_parent = null;
	private boolean d_cutHoles = false;
	private int[] d_geomTypes = { 1, 2, 3, 4, 5 };

	public PyroLoadOptions()
	{
	}

	public void setApplicationData(String appName, String installDir, Component parent)
	{
		d_appName = appName;
		d_installDir = installDir;
		d_parent = parent;
	}

	/** The loading program's name, for messages; empty when not set. */
	String getAppName()
	{
		return d_appName == null ? "" : d_appName;
	}

	/** With true, obstructions come with the holes that cross them cut out. */
	public void setCutHoles(boolean cut)
	{
		d_cutHoles = cut;
	}

	public boolean getCutHoles()
	{
		return d_cutHoles;
	}

	/** The IPyroGeom types the caller converts. */
	public void setSupportedGeomTypes(int[] types)
	{
		d_geomTypes = types.clone();
	}

	public boolean isSupportedGeomType(int type)
	{
		for (int t : d_geomTypes) {
			if (t == type)
				return true;
		}
		return false;
	}
}
