// Stand-in for the fire-model loader (pyroloader, the maker's own library): one object of the loaded model.
package pyroloader;

import java.awt.Color;
import java.util.List;

/**
 * One object of a loaded model. getType: 1 group (getChildren), 2 vent, 3 obstruction, 4 hole, 5
 * grid (mesh). Colours and surfaces go by the primitives of the geometry in order; when there are
 * fewer than primitives, the last one holds for the rest. getColors is null when the object sets
 * no colour of its own.
 */
public interface IPyroGeomSrc
{
	public int getType();

	public String getName();

	public IPyroGeom getGeom();

	public IPyroSurface[] getSurfaces();

	public Color[] getColors();

	public List<IPyroGeomSrc> getChildren();
}
