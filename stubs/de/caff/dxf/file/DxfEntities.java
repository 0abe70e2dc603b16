// Stand-in for the de.caff DXF library (not served by any registry): the ENTITIES section.
package de.caff.dxf.file;

import de.caff.geom.BoundingBox;

/**
 * The entities of the ENTITIES section; those in paper space (group 67) are kept apart.
 */
public class DxfEntities
{
	private final DxfEntitySet d_model = new DxfEntitySet();
	private final DxfEntitySet d_paper = new DxfEntitySet();

	void add(DxfEntity e)
	{
		if (e.isInPaperSpace())
			d_paper.add(e);
		else
			d_model.add(e);
	}

	public DxfEntitySet getModelSpaceEntitySet()
	{
		return d_model;
	}

	/** The box around the model space, inserted blocks included; empty for an empty model. */
	public BoundingBox getModelBoundingBox(DxfFile file)
	{
		return d_model.getBoundingBox(file);
	}

	void finish(DxfFile file)
	{
		for (DxfEntity e : d_model.getEntities())
			e.finish(file);
		for (DxfEntity e : d_paper.getEntities())
			e.finish(file);
	}
}
