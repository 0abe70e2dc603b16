/*
 * Keeps one NavMeshTriDisplay in the scene, hidden at first, and regenerates it lazily. Change
 * events set a dirty flag, and update rebuilds only when the display is dirty and visible. When
 * hidden, update just clears the actor and leaves the flag set, so the next setVisible(true)
 * regenerates before showing.
 */
package merlin.mv.displays;

import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;
import melvotra.util.Sets;

public class NavMeshTriDispMgr implements IMerlinDispMgr {

  private final MerlinData d_data;
  private final NavMeshTriDisplay d_display;

  private boolean d_visible = false;
  private boolean d_dirty = true;

  public NavMeshTriDispMgr(final MerlinData data, final ModelScene scene) {
    d_data = data;
    d_display = new NavMeshTriDisplay();
    d_display.setVisible( d_visible);
    scene.addRenderableObjects( new IRenderable[]{ d_display});
  }

  public void setVisSel(final boolean vis, final boolean sel) {
    setVisible( vis);
    setSelected( sel);
  }

  public void setVisible(final boolean vis) {
    if( vis == d_visible) { return; }
    d_visible = vis;
    // update runs before the actor is shown, so it appears with current data.
    update();
    d_display.setVisible( d_visible);
  }

  public void setSelected(final boolean sel) {
    // noop
  }
  
  public Object getSelectionObj() {
    return null;
  }

  /**
   * Marks dirty on MESH_CHANGED for MerlinData, on any egress component added or removed, or on
   * component changes other than selection. Example: a component that was only selected or
   * deselected leaves the display untouched.
   */
  public void update(final Events changed) {
    for( final EventChannel compEvts : (Set<EventChannel>)(Set) changed.getAffectedChannels( MerlinData.class)) {
      if( compEvts.containsChange( MerlinData.MESH_CHANGED)) {
        d_dirty = true;
        break;
      }
    }
    for( final EventChannel compEvts : (Set<EventChannel>)(Set) changed.getAffectedChannels( IEgressComp.class)) {
      if( compEvts.getAddedObjs().isEmpty() && compEvts.getRemovedObjs().isEmpty()) {
        final IdentityHashSet ignorable = Sets.fromArrayIHS( MerlinData.SELECTION_CHANGED);
        if( !compEvts.areChangesExclusiveTo( new Set[]{ ignorable})) {
          d_dirty = true;
        }
        // otherwise selection.
      } else {
        d_dirty = true;
      }
    }
    update();
  }

  public void updateAll() {
    d_dirty = true;
    update();
  }

  public void update() {
    if( !d_dirty) {
      return;
    }
    if( d_visible) {
      regenerateDisplay();
    } else {
      d_display.resetData();
    }
  }

  private void regenerateDisplay() {
    d_display.regenerateDisplay( d_data);
    // The flag clears only after a real rebuild.
    d_dirty = false;
  }

}
