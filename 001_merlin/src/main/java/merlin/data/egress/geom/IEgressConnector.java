package merlin.data.egress.geom;

import java.util.Collection;

import melvotra.geometry.IParametric3D;
import melvotra.units.UnitDouble;

public interface IEgressConnector extends IEgressComp {
	IEgressOccupiable[] getConnectedComps();
	
	boolean isExit();
	
	UnitDouble getUDWidth();
	
	/**
	 * Returns geometry for this connector that is not already part of the geometry of the given
	 * occupiable component.
	 */
	EgressRoom getExtraGeom(IEgressOccupiable c);// gets geom not included in other comp geom
	
	/**
	 * Edges, treated as a polyline, to which division segments may be anchored.
	 */
	Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable c);
	// a collection of edges (assumed polyline) that div. segs may be anchored to
}
