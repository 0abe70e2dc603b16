/*
 * Pairs a GeomDisplay of a goto waypoint with a text label showing the waypoint's 1-based position
 * in its parent Behavior. update refreshes the geometry, moves the label to the waypoint location
 * and recomputes its number. Selection affects only the geometry, while visibility applies to
 * both.
 */
package merlin.mv.displays;

import merlin.MerlinApp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.IDisplayProps;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;

/**
 * Builds up displays for a goto waypoint.
 */
public class GotoDisplay implements IMerlinDisplay {

  private final GotoWaypoint d_waypoint;
  private final GeomDisplay d_geom;
  private final StringRenderer d_number;

  public GotoDisplay( final IDisplayProps props,
      final GotoWaypoint gw, final TextRenderer text) {
    d_waypoint = gw;
    d_geom = new GeomDisplay( props, gw);
    d_number = new StringRenderer();
    d_number.setRenderer( text);
    update();
  }

  public IDisplayable[] getDisplayObjs() {
    return new IDisplayable[]{ d_geom, d_number};
  }

  public void setSelected(final boolean selected) {
    d_geom.setSelected( selected);
  }

  public void setVisible(final boolean vis) {
    d_geom.setVisible( vis);
    d_number.setVisible( vis);
  }

  public void setVisSel(final boolean vis, final boolean sel) {
    d_geom.setVisSel( vis, sel);
    d_number.setVisible( vis);
  }

  public void update() {
    d_geom.update();
    d_number.setLocation( d_waypoint.getLocation(), null);

    final int index = getIndex();
    // Example: the third GotoWaypoint of its Behavior has index 2 and is labelled "3"; a waypoint
    // with no Behavior parent gets an empty label.
    final String number = index >= 0 ? Integer.toString( index + 1) : "";
    d_number.setString( number);
  }

  /**
   * Finds the waypoint by identity among the parent's GotoWaypoint members, counting only that
   * type. Returns -1 when the parent is not a Behavior or the waypoint is not among its members.
   */
  private int getIndex() {
    final Object par = MerlinApp.getApp().getData().hierarchy.getParent( d_waypoint);
    if( par instanceof Behavior) {
      int ii = 0;
      for( final GotoWaypoint gw : ((Behavior)par).getMembers( GotoWaypoint.class)) {
        if( gw == d_waypoint) {
          return ii;
        }
        ii++;
      }
    }
    return -1;
  }
}
