/*
 * Root container of behaviors that always ends up holding at least the default "Goto Any Exit"
 * behavior, after construction, after restoring from an empty root, and after reset.
 */
package merlin.data.egress.scripting;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

public class BehaviorRoot extends GeomComposite<Behavior> {
   private static final long serialVersionUID = 0x1L;

   public BehaviorRoot() {
      super(Intl.__("Behaviors"));
      addDefault();
   }

   public void addDefault() {
      add(new Behavior(Intl.__("Goto Any Exit")));
   }

   public void restoreFrom(BehaviorRoot that) {
      super.restoreFrom(that);
      if (isEmpty())
         addDefault();
   }

   public boolean accept(ICompElement elem) {
      return elem instanceof Behavior;
   }

   public Composite newGroup(String name) {
      return null;
   }

   /**
    * Updates are paused so listeners see one change instead of a cleared root followed by an
    * addition.
    */
   public void reset() {
      pauseUpdates();
      clear();
      addDefault();
      resumeUpdates();
   }
}
