package merlin.legacy.v0009;

import java.awt.Color;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

/**
 * Base of the egress components of model files before version 9: name, visibility and colour.
 * Each is read back and converted to the current component.
 */
public abstract class AEgressComp extends NamedMerlinObj implements Serializable
{
	/**
	 * Kept at 1L so that old model files still deserialize into this class.
	 */
	static final long serialVersionUID = 1L;

	private boolean d_visible = true;
	private Color d_color = null;

	/** @return the current component this one becomes */
	public abstract IEgressComp fromLegacy();

	/** Copies the state kept here onto the new component. */
	protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T comp)
	{
		comp.setVisible(d_visible);
		comp.setColor(d_color);
		return comp;
	}
}
