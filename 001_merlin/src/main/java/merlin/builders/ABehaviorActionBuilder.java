/*
 * Lets a builder add a new action to a behavior chosen through the selection. It is registered
 * with the selection observer, so each selection change runs update, which works out the target
 * behavior and the action to insert after. Subclasses supply create, reset and isValid. commit
 * creates the action on the caller's thread and queues a worker op that inserts it inside one undo
 * step.
 */
package merlin.builders;

import java.util.Iterator;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public abstract class ABehaviorActionBuilder extends MerlinProps implements IEventObserver {
   public static final Object BEHAVIOR_CHANGED = "ABehaviorActionBuilder.BEHAVIOR_CHANGED"; //$NON-NLS-1$
   public static final Object COMMITTED = "ABehaviorActionBuilder.COMMITTED"; //$NON-NLS-1$
   public static final Object CANCELLED = "ABehaviorActionBuilder.CANCELLED"; //$NON-NLS-1$
   public static final Object VALIDITY = "ABehaviorActionBuilder.VALID"; //$NON-NLS-1$

   private final MerlinData d_data;

   private Behavior d_currentBehavior;
   private IBehaviorAction d_insertAfterAction;

   public ABehaviorActionBuilder(MerlinData data) {
      d_data = data;
      // Subscribes to selection changes of both Behavior and IBehaviorAction, so update runs when
      // either kind changes.
      SelectionObserver.add(this, Behavior.class, IBehaviorAction.class);
   }

   protected abstract IBehaviorAction create();

   protected abstract void reset();

   /**
    * A selected action makes its parent the target, with the new action placed after it. A mixed
    * or empty selection passes nulls and clears the target.
    */
   public void update(Events events) {
      Behavior newBehavior = null;
      IBehaviorAction newAction = null;
      if (d_data.selection.isExclusive(Behavior.class)) {
         newBehavior = (Behavior) d_data.selection.getSelected(Behavior.class).iterator().next();
      } else if (d_data.selection.isExclusive(IBehaviorAction.class)) {
         newAction = (IBehaviorAction) d_data.selection.getSelected(IBehaviorAction.class).iterator().next();
         newBehavior = (Behavior) d_data.hierarchy.getParent(newAction);
      }
      setCurrentBehavior(newBehavior, newAction);
   }

   /**
    * When lock() fails the call does nothing and no BEHAVIOR_CHANGED is fired.
    */
   protected void setCurrentBehavior(Behavior b, IBehaviorAction insertAfterAction) {
      if (!lock()) {
         return;
      }
      d_currentBehavior = b;
      d_insertAfterAction = insertAfterAction;
      firePropChanged(BEHAVIOR_CHANGED);
      release();
   }

   public Behavior getCurrentBehavior() {
      return d_currentBehavior;
   }

   public IBehaviorAction getInsertAfterAction() {
      return d_insertAfterAction;
   }

   public void cancel() {
      reset();
      firePropChanged(CANCELLED);
   }

   public abstract boolean isValid();

   /**
    * Callers must set a current behavior first. An invalid builder returns silently and fires
    * nothing.
    */
   public void commit() {
      assert d_currentBehavior != null;
      if (!isValid()) {
         return;
      }
      // The action is built now, and the target and anchor are copied to finals, so a selection
      // change before the queued op runs cannot move the insertion.
      final IBehaviorAction action = create();
      final Behavior behavior = d_currentBehavior;
      final IBehaviorAction after = d_insertAfterAction;
      d_data.pushWorkerOp(new Runnable() {
         public void run() {
            d_data.beginWrite();
            try {
               Undo.begin(Intl.__("Add Action")); //$NON-NLS-1$
               // With no anchor the action is appended after all members.
               int index = behavior.getMembers().size();
               if (after != null) {
                  index = 0;
                  // Counts only action members up to and including the anchor. With actions A, B,
                  // C and anchor B, index ends at 2, just after B. An anchor that is not found
                  // gives the number of actions.
                  for (Iterator it = behavior.getMembers(IBehaviorAction.class).iterator(); it.hasNext();) {
                     IBehaviorAction a = (IBehaviorAction) it.next();
                     index++;
                     if (a == after) {
                        break;
                     }
                  }
               }
               AddObject.add(d_data, behavior, index, new IBehaviorAction[]{action});
               Undo.end(d_data);
            } finally {
               d_data.endWrite();
            }
            // Runs on the worker after the write has ended, so the builder is cleared only once
            // the insert has been attempted.
            reset();
         }
      });
      // Fired once the op is pushed, not when the insert completes.
      firePropChanged(COMMITTED);
   }
}
