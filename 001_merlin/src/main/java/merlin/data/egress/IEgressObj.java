package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.geom.IGeomSource;

/**
 * An object of the egress network, placed in the model's geometry: rooms, doors, stairs, occupants
 * and waypoints, linked to each other by the {@link EgressTopology}.
 */
public interface IEgressObj extends ICompElement, IGeomSource, IRestorable
{
	/**
	 * Recomputes this object's own links from the geometry around it.
	 * 
	 * @return true if the links were recomputed, false if this object's links are kept by the
	 *         objects linking to it
	 */
	public boolean updateTopo();

	/** @return the objects this one is linked to */
	public Collection<? extends IEgressObj> getConnections();

	/** Records a link from another object to this one. */
	public void connectTo(IEgressObj other);

	/** Drops the link between another object and this one. */
	public void disconnectFrom(IEgressObj other);

	/** @return whether another object of the given type can still be linked to this one */
	public boolean hasOpenSpots(Class<? extends IEgressObj> type);

	/** @return the types of objects this one links to */
	public Class<? extends IEgressObj>[] getTopoTypes();

	/** Writes the links, which are not part of the default serialized form. */
	public void writeTopology(ObjectOutputStream stream) throws IOException;

	/** Reads the links written by writeTopology. */
	public void readTopology(ObjectInputStream stream) throws IOException, ClassNotFoundException;
}
