/*
 * Legacy egress stair used for conversion: every topology, connection and geometry override here
 * is a no-op returning null, false or nothing. fromLegacy builds the current
 * merlin.data.egress.geom.EgressStair from the stored edges, location, width, rise and run, and
 * flattens each 3D attached edge into a plain LineSeg. It fills missing door widths with the
 * corridor default before copying visibility and color.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.DisplayGeom;
import merlin.geom.IDisplayProps;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitDouble;

public class EgressStair extends AEgressComp implements Serializable {
  static final long serialVersionUID = 1;
  
  @Override
  public boolean updateTopo() { return false;  }
  
  @Override
  public Collection<? extends IEgressObj> getConnections() { return null; }
  @Override
  public void connectTo(IEgressObj o) {  }
  @Override
  public void disconnectFrom(IEgressObj o) {  }  
  @Override
  public boolean hasOpenSpots(Class<? extends IEgressObj> t) { return false; }
  @Override
  public void getConnectors(Collection<? super IEgressConnector> to) { }
  @Override
  public Class<? extends IEgressObj>[] getTopoTypes() { return null; }
  @Override
  public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException { }
  @Override
  public void writeTopology(ObjectOutputStream oos) throws IOException { }
  
  /**
   * Private and given an empty name, so no outside code can construct one.
   */
  private EgressStair() { super(""); }
  public merlin.data.egress.geom.EgressStair fromLegacy() {
    final merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(
      getName(), null, null, convert(d_attachedEdge1), convert(d_attachedEdge2), d_tloc, d_width,
      d_rise, d_run
    );
    // Each door width is checked separately; a null in the stored data falls back to
    // EgressCorridor.DOOR_STAIR_WIDTH, so one door can keep its stored width while the other gets
    // the default.
    stair.setDoor1Width(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
    stair.setDoor2Width(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
    stair.setVisible(isVisible());
    stair.setColor(getColor());
    return stair;
  }

  @Override
  public IGeom getInfernoGeom(double layerHeight) { return null; }
  @Override
  public IGeom getGeom() { return null; }
  @Override
  public void setGeom(IGeom geom) { }
  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) { return null; }

  /**
   * Passes both 3D endpoints straight to LineSeg; a null edge throws NullPointerException here,
   * which aborts fromLegacy.
   */
  private static LineSeg convert(LineSeg3D l) { return new LineSeg(l.p1, l.p2); }
  private LineSeg3D d_attachedEdge1, d_attachedEdge2;
  private double d_tloc;
  private UnitDouble d_width, d_door1Width, d_door2Width, d_rise, d_run;

}
