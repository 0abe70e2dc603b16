/*
 * Shows a goto waypoint preview for a GotoActionBuilder. constructGeom builds a GotoWaypoint from
 * the builder's destination, room, room normal and arrive radius, but only when the builder is of
 * WAYPOINT type and valid; otherwise it returns null.
 */
package merlin.mv.displays;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.mv.ModelView;

public class GotoBuilderDisplay extends APropsDisplay<GotoActionBuilder> {

  public GotoBuilderDisplay(final ModelView mv) {
    super( mv);
  }
  
  @Override
  protected Object[] getInterestingChanges() {
    // Destination, arrive-radius and validity changes are the ones reported as relevant.
    return new Object[] { 
        GotoActionBuilder.DEST_CHANGED, 
        GotoActionBuilder.ARRIVE_RADIUS_CHANGED,
        GotoActionBuilder.VALIDITY
    };
  }

  @Override
  protected IGeomSource constructGeom(
      final GotoActionBuilder ob) {
    IGeomSource gg;
    if( ob.getType() != GotoActionBuilder.Type.WAYPOINT || !ob.isValid()) {
      gg = null;
    } else {
      gg = new GotoWaypoint( "",
          ob.getDestLoc().getPoint3dValue( Geometry.LENGTH_UNIT),
          ob.getRoom(), ob.getRoomNormal(),
          ob.getArriveRadius());
    }
    return gg;
  }

}
