// Stand-in for the de.caff DXF library (not served by any registry): receives drawn outlines.
package de.caff.dxf.file;

import de.caff.trafo.Point3D;

/**
 * Receives the outline of entities in world coordinates, for bounding boxes and 2D drawing.
 */
public interface DxfOutlineSink
{
	/**
	 * One polyline (a single point for a POINT).
	 *
	 * @param points   world coordinates
	 * @param closed   the last point joins the first
	 * @param filled   the closed area is filled (SOLID, TRACE)
	 * @param color    palette index 1..255 the entity resolves to
	 */
	void add(Point3D[] points, boolean closed, boolean filled, int color);

	/** Whether the entity is to be sent at all, also inside blocks; all by default. */
	default boolean accepts(DxfEntity e)
	{
		return true;
	}
}
