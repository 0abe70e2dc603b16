/*
 * Legacy top-level model that is converted into the current merlin.data.MerlinData. fromLegacy
 * rebuilds the scene tree as nested GeomComposites and carries the selection, simulation
 * parameters, occupant and room name generators and agents over by reference. It places each
 * navigation mesh component on a Floor chosen by height: a stair's bottom-edge start z, or
 * otherwise the lowest z of its bounds. Floors are looked up by height and created when none is
 * found.
 */
package merlin.legacy.valpha;

import java.io.Serializable;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.ImportedGeom;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import melvotra.gui.Mediator;
import melvotra.units.UnitDouble;

public class MerlinData extends Mediator implements Serializable, IMerlinObj {
  public static final long serialVersionUID = 1;
  @Override public boolean changedEvt(Object... objs) { return false; }
  
  public Composite<ImportedGeom> sceneGeom;
  
  public MerlinSelectionModel selection;
  public SimParams simParams;
  
  public INameGenerator roomNameGen;
  public INameGenerator doorNameGen;
  public IOccNameGen occNameGen;

  public EgressAgentComp agents;
  public Composite<IEgressComp> navMesh;
  
  @Override public Collection<? extends IMerlinObj> getChildren() { return null; }
  @Override public void setDomain(merlin.data.MerlinData md, IMerlinObj imo) { }
  @Override public merlin.data.MerlinData getDomain() { return null; }
  @Override public void setDomain(merlin.data.MerlinData top) { }

  
  /**
   * Wraps a raw height in Geometry.LENGTH_UNIT before the lookup.
   */
  private Floor getFloor(merlin.data.MerlinData domain, double zheight) {
    return getFloor(domain, new UnitDouble(zheight, Geometry.LENGTH_UNIT));
  }
  
  /**
   * Returns the floor that domain.floors.getFloor finds at this height, or creates one and
   * registers it, so later components at that height can reuse it.
   */
  private Floor getFloor(merlin.data.MerlinData domain, UnitDouble zheight) {
    Floor floor = domain.floors.getFloor(zheight);
    if (floor == null) {
      floor = new Floor(zheight);
      domain.floors.add(floor);
    }
    return floor;
  }

  
  @SuppressWarnings("unchecked")
  private GeomComposite convertToGeomComp(Composite<? extends ICompElement> comp) {
    final GeomComposite gc = new GeomComposite(comp.getName());
    for (ICompElement ice : comp.getMembers()) {
      if (ice instanceof Composite) { gc.add(convertToGeomComp((Composite) ice)); }
      else { gc.add(ice); }
    }
    return gc;
  }
  
  public merlin.data.MerlinData fromLegacy() {
    final merlin.data.MerlinData md = new merlin.data.MerlinData();
    md.sceneGeom = convertToGeomComp(sceneGeom);
    md.selection = selection;
    md.simParams = simParams;
    md.occNameGen = occNameGen;
    md.roomNameGen = roomNameGen;
    md.agents = agents;
    // getDeepMembers collects IEgressComp objects at any depth of the mesh, and each one is added
    // to exactly one floor.
    for (IEgressComp iec : navMesh.getDeepMembers(IEgressComp.class)) {
      if (iec instanceof EgressStair) {
        // Stairs are placed by the z of their bottom edge's first point rather than by their
        // bounds.
        getFloor(md, ((EgressStair) iec).getBottomEdge().p1.z).add(iec);
      } else {
        // Non-stairs use the bottom of their bounds, so a room spanning z 3.0 to 6.0 lands on the
        // floor at 3.0.
        getFloor(md, iec.getBounds().getMinZ()).add(iec);
      }
    }
    return md;
  }
  
}
