/*
 * Draws manipulation handles for selected objects, keeping one GenericActor per IManipulatable in
 * an identity map and adding actors to or removing them from the scene as selection changes. It
 * observes the HandleManip: Events in its change list drive actor creation, removal and refresh. A
 * change of the selected handle redraws the objects owning the old and the new handle, so the
 * highlight moves. Each handle is a point, yellow when it is the selected handle and blue
 * otherwise.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.manip.HandleCache;
import merlin.manip.HandleManip;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;

public class HandleDispMgr implements Observer {

  private final ModelScene d_scene;
  private final Map<IManipulatable, GenericActor> d_manipActorMap;
  private final HandleManip d_props;

  private IHandle d_selHandle = null;

  public HandleDispMgr( final ModelScene scene, final HandleManip props) {
    d_scene = scene;
    d_manipActorMap = new IdentityHashMap<IManipulatable, GenericActor>();
    d_props = props;
    d_props.addWeakObserver( this);
  }

  public void update(final Observable observable, final Object event) {
    // Only the first Events object in the change list is processed.
    for( final Object obj : d_props.getChanges()) {
      if( obj instanceof Events) {
        update( (Events)obj);
        break;
      }
    }

    // The old handle's object is redrawn after d_props already reports the new selection, so its
    // handles turn blue; d_selHandle is then replaced and the new owner is redrawn with its yellow
    // handle.
    if( d_props.aPropChanged( HandleManip.HANDLE_SELECTED)) {
      if( d_selHandle != null) {
        updateDisplay( d_selHandle.getAttachedObj());
      }

      d_selHandle = d_props.getSelectedHandle();

      if( d_selHandle != null) {
        updateDisplay( d_selHandle.getAttachedObj());
      }
    }
  }
  
  /**
   * Sorts affected objects into added, removed and changed lists before touching the scene. Added
   * objects are shown only if selected. A selection change adds or removes an actor depending on
   * whether one exists. Removed objects drop their actor, and other changes refresh only objects
   * already drawn.
   */
  public void update( final Events events) {
    final MerlinSelectionModel selMdl = MerlinApp.getApp().getData().selection;
    final ArrayList<IManipulatable> added = new ArrayList<IManipulatable>();
    final ArrayList<IManipulatable> removed = new ArrayList<IManipulatable>();
    final ArrayList<IManipulatable> changed = new ArrayList<IManipulatable>();
    for( final EventChannel chan : (Set<EventChannel>)(Set) events.getAffectedChannels( IManipulatable.class)) {
      for( final IManipulatable manip : (Set<IManipulatable>)(Set) chan.getAddedObjs()) {
        if( selMdl.isSelected( manip)) {
          added.add( manip);
        }
      }
      for( final IManipulatable manip : (Set<IManipulatable>)(Set) chan.getChangedObjs( new Object[] { MerlinData.SELECTION_CHANGED})) {
        final boolean shouldDisplay = selMdl.isSelected( manip);
        final boolean displaying = d_manipActorMap.containsKey( manip);
        if( shouldDisplay && !displaying) {
          added.add( manip);
        } else if( !shouldDisplay && displaying) {
          removed.add( manip);
        }
      }
      for( final IManipulatable manip : (Set<IManipulatable>)(Set) chan.getRemovedObjs()) {
        if( d_manipActorMap.containsKey( manip)) {
          removed.add( manip);
        }
      }
      for( final IManipulatable manip : (Set<IManipulatable>)(Set) chan.getChangedNotOfType( new Object[] { MerlinData.SELECTION_CHANGED})) {
        if( d_manipActorMap.containsKey( manip)) {
          changed.add( manip);
        }
      }
    }

    for( final IManipulatable obj : added) {
      final GenericActor actor = new GenericActor();
      actor.setPointSize( 7.0);
      d_manipActorMap.put( obj, actor);
      updateDisplay( obj, actor);
      d_scene.addRenderableObjects( new IRenderable[]{actor});
    }

    for( final IManipulatable obj : removed) {
      final GenericActor actor = d_manipActorMap.remove( obj);
      assert actor != null;
      d_scene.removeRenderableObjects( new IRenderable[]{actor});
    }

    for( final IManipulatable obj : changed) {
      updateDisplay( obj);
    }
  }

  private void updateDisplay( final IManipulatable obj) {
    final GenericActor actor = d_manipActorMap.get( obj);
    if( actor == null) {
      return;
    }
    updateDisplay( obj, actor);
  }

  /**
   * Rebuilds the actor from scratch: clears it, adds one coloured point per handle from the
   * manip's cache, then finalizes. A cache is expected for every displayed object.
   */
  private void updateDisplay( final IManipulatable obj, final GenericActor actor) {
    final HandleCache cache = d_props.getHandles( obj);
    assert cache != null;
    actor.resetData();

    for( final IHandle hand : cache.getHandles()) {
      final Color col = hand == d_props.getSelectedHandle() ? Color.YELLOW : Color.BLUE;
      actor.addPoint( hand.getLocation(), col);
    }
    actor.finalizeData();
  }
  
}
