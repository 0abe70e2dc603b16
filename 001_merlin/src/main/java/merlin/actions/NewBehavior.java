/*
 * Adds a behavior, named in a dialog and optionally based on another, to the model's behaviors and
 * selects it. The action is enabled only while the selection is exclusive to BehaviorRoot.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.gui.NewBehaviorDlg;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/** New behavior within the selected BehaviorRoot. */
public class NewBehavior extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new NewBehavior( ), Intl.__("Add a Behavior..."));  
  
  public NewBehavior( ) {
    SelectionObserver.add(this, BehaviorRoot.class);
    update(null);
  }

  public void update( Events arg0 ) {
    MerlinData data = MerlinApp.getApp( ).getData( );
    setEnabled(data.selection.isExclusive(BehaviorRoot.class));
  }

  public void run( MerlinApp app, MerlinData data ) {
    Object restoreObj = null;
    
    // The dialog runs under a read lock only; cancelling returns with nothing changed.
    data.beginRead( );
    Behavior behavior;
    try {
      NewBehaviorDlg dlg = new NewBehaviorDlg(app.getActiveFrame( ), data);
      if (dlg.doModal( ) != 1) {
        return;
      }
      String finalName = dlg.getName( );
      Behavior base = dlg.getBaseBehavior();

      if (base != null) {
        behavior = new Behavior(finalName, base);
      } else {
        behavior = new Behavior(finalName);
      }
    } finally {
      data.endRead( );
    }
    
    // A separate write lock covers the change itself, wrapped in one undo step.
    data.beginWrite( );
    try {
      Undo.begin(Intl.__("New Behavior"));
      // The undo entry deletes the behavior from data.behaviors again when undone.
      Undo.insertUndoEntry_delete(data, data.behaviors, behavior);
      data.behaviors.add(behavior);
      data.selection.clear( );
      data.selection.select(behavior);
      Undo.end(data);
    } finally {
      data.endWrite( );
    }
  } 
}
