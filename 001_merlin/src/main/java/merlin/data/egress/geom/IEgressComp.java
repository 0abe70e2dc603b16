/*
 * Declares what egress components share: a settable color, connectors gathered into a
 * caller-supplied collection, and geometry for a given alpha.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;

import merlin.data.egress.IEgressObj;

import melvotra.geometry.objs.IGeom;

public interface IEgressComp extends IEgressObj {
	public static final int MODELID_NON_BOUNDARY=0;
	public static final int MODELID_BOUNDARY=1;
	
	Color getColor();
	void setColor(Color c);
	
	void getConnectors(Collection<? super IEgressConnector> c);
	
	IGeom getInfernoGeom(double alpha);
}
