package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

/**
 * The colour of one element of an old mesh.
 */
public class FaceProp implements Serializable
{
	/**
	 * Kept at 1L so that old files still deserialize.
	 */
	static final long serialVersionUID = 1L;

	public Color color;
}
