/*
 * Reads a legacy door from an object stream and converts it into the current door type. The
 * conversion passes the name, exit flag, both attached edges, the location and the width, with two
 * null arguments. For streams whose version is below 5, both edges are reversed on load and the
 * location is mirrored.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.io.MerlinOIS;

import melvotra.geometry.LineSeg3D;

public class EgressDoor extends AEgressComp implements Serializable
{
	static final long serialVersionUID = 1L;
	private boolean d_forceAsExit;
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc, d_width;
	
	public merlin.data.egress.geom.EgressDoor fromLegacy()
	{
		return super.fromLegacy(new merlin.data.egress.geom.EgressDoor(getName(),
			d_forceAsExit, null, null, d_attachedEdge1, d_attachedEdge2, d_tloc, d_width));
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (MerlinOIS.getVersion(in) < 5)
		{
			// When both fields point to one segment object, it is reversed only once and the
			// result goes into both fields, so they still share one object.
			if (d_attachedEdge1 != d_attachedEdge2)
			{
				d_attachedEdge1 = (LineSeg3D)d_attachedEdge1.reverse();
				d_attachedEdge2 = (LineSeg3D)d_attachedEdge2.reverse();
			}
			else
			{
				d_attachedEdge1 = (LineSeg3D)d_attachedEdge1.reverse();
				d_attachedEdge2 = d_attachedEdge1;
			}
			// Mirrors the location along the edge; for example 0.25 becomes 0.75.
			d_tloc = 1.0 - d_tloc;
		}
	}
}
