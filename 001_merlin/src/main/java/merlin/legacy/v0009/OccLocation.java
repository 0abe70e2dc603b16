/*
 * Holds a legacy occupant point and converts it by passing that point to the current location
 * type.
 */
package merlin.legacy.v0009;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class OccLocation implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public Point3d point;
	
	public merlin.data.egress.agents.OccLocation fromLegacy()
	{ return new merlin.data.egress.agents.OccLocation(point); }
}
