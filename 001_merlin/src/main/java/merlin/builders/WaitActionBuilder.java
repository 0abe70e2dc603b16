/*
 * Builds a wait action for the current behavior from a time that setTime changes under the
 * builder's lock, firing TIME_CHANGED and then VALIDITY.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * Builds a wait action, of a set time, for the selected behavior.
 */
public class WaitActionBuilder extends ABehaviorActionBuilder {
   public static final Object TIME_CHANGED = "WaitActionBuilder.TIME_CHANGED"; //$NON-NLS-1$

   private UnitDouble d_time = new UnitDouble(10.0, SI.SECOND);

   public WaitActionBuilder(MerlinData data) {
      super(data);
   }

   @Override
   protected IBehaviorAction create() {
      return new Wait(d_time);
   }

   /** The time is kept for the next wait. */
   @Override
   protected void reset() {
   }

   @Override
   public boolean isValid() {
      // Zero seconds is accepted; a null or negative time, or no current behavior, is not.
      return getCurrentBehavior() != null && d_time != null && d_time.getValueNoUnit() >= 0;
   }

   public UnitDouble getTime() {
      return d_time;
   }

   public void setTime(UnitDouble time) {
      // If the lock is not taken, the time stays as it was and no events fire.
      if (!lock())
         return;
      d_time = time;
      firePropChanged(TIME_CHANGED);
      // Fired because a negative time makes isValid false.
      firePropChanged(VALIDITY);
      release();
   }
}
