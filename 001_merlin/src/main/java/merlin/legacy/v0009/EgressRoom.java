/*
 * Reads a legacy room from an object stream and converts it into the current room type from its
 * name and model. For streams whose version is below 6, the stored imported geometry is exploded
 * into faces. Those faces are added to a fresh model, and the imported geometry is then dropped,
 * so only the model is carried forward.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import merlin.data.ImportedGeom;
import merlin.io.MerlinOIS;

import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;

public class EgressRoom extends AEgressComp implements Serializable
{
	static final long serialVersionUID = 1L;
	private ImportedGeom d_area;
	private Model d_geometry;
	
	public merlin.data.egress.geom.EgressRoom fromLegacy()
	{
		return super.fromLegacy(new merlin.data.egress.geom.EgressRoom(getName(), d_geometry));
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// older files stored the room as imported geometry; rebuild it as a model
		if (MerlinOIS.getVersion(in) < 6)
		{
			d_geometry = new Model();
			for (IFace f : (List<IFace>)(List)GeomUtil.explode(d_area.getGeom(), new Class[] { IFace.class }))
				merlin.geom.GeomUtil.addFaceToModel(f, d_geometry, 0);
			// Every edge of the rebuilt model gets the same one-element array holding group 1, and
			// that array instance is shared by all edges.
			int[] groups = new int[]{1};
			for (Object ue : d_geometry.getEdges())
				((Edge)ue).groups = groups;
			d_area = null;
		}
	}
}
