/*
 * Reads a legacy stair from an object stream and converts it into the current stair type. Its two
 * 3D edge segments are turned into plain segments and passed with the location, width, rise and
 * run. A door width that is null falls back to the corridor's stair door default. For streams
 * whose version is below 5, both edges are reversed on load and the location is mirrored.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.egress.geom.EgressCorridor;
import merlin.io.MerlinOIS;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitDouble;

public class EgressStair extends AEgressComp implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc;
	private UnitDouble d_width;
	private UnitDouble d_door1Width;
	private UnitDouble d_door2Width;
	
	private UnitDouble d_rise;
	private UnitDouble d_run;
	
	public merlin.data.egress.geom.EgressStair fromLegacy()
	{
		merlin.data.egress.geom.EgressStair ret =
			new merlin.data.egress.geom.EgressStair(getName(), null, null,
				convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width, d_rise, d_run);
		// Each door is checked on its own, so one stored width and one default can end up mixed.
		ret.setDoor1Width(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
		ret.setDoor2Width(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
		return super.fromLegacy(ret);
	}
	
	/**
	 * Copies the two endpoints into a new LineSeg; a null segment throws NullPointerException
	 * here.
	 */
	private static LineSeg convert(LineSeg3D seg)
	{ return new LineSeg(seg.p1, seg.p2); }
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (MerlinOIS.getVersion(in) < 5)
		{
			d_attachedEdge1 = (LineSeg3D)d_attachedEdge1.reverse();
			d_attachedEdge2 = (LineSeg3D)d_attachedEdge2.reverse();
			// Unlike the door, there is no shared-edge check, so each edge is reversed on its own;
			// for example 0.3 becomes 0.7.
			d_tloc = 1.0 - d_tloc;
		}
	}
}
