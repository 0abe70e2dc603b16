// Stand-in for the de.caff DXF library (not served by any registry): a list of entities.
package de.caff.dxf.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;

/**
 * An ordered list of entities, converted and measured together.
 */
public class DxfEntitySet
{
	private final List<DxfEntity> d_entities = new ArrayList<DxfEntity>();

	public DxfEntitySet()
	{
	}

	void add(DxfEntity e)
	{
		d_entities.add(e);
	}

	public int getNrOfEntities()
	{
		return d_entities.size();
	}

	/** The entities, in file order (not modifiable). */
	public List<DxfEntity> getEntities()
	{
		return Collections.unmodifiableList(d_entities);
	}

	/** Hands each entity, in order, to the converter. */
	public void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params)
	{
		for (DxfEntity e : d_entities)
			e.convert(cvt, file, params);
	}

	/**
	 * Sends the outlines of the entities the sink accepts, in world coordinates, to the sink;
	 * blocks are followed into their INSERTs.
	 */
	public void outline(DxfFile file, DxfOutlineSink sink)
	{
		Transformation3D t = new Transformation3D();
		for (DxfEntity e : d_entities) {
			if (sink.accepts(e))
				e.outline(file, t, 7, 0, sink, 0);
		}
	}

	/** The box around all entities, blocks inserted; empty when there are none. */
	public BoundingBox getBoundingBox(DxfFile file)
	{
		final BoundingBox bb = new BoundingBox();
		outline(file, new DxfOutlineSink() {
			public void add(Point3D[] points, boolean closed, boolean filled, int color)
			{
				for (Point3D p : points)
					bb.add(p);
			}
		});
		return bb;
	}
}
