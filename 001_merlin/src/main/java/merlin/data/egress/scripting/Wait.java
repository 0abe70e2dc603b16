/*
 * Holds the delay of one scripted behavior step as a unit-bearing time and exposes it through the
 * generic property interface as TIME and NAME. The name is never stored: it is rebuilt from the
 * delay in the application's current time unit on each call. Undo support works in pairs:
 * getRestoreObj snapshots a clone, and restoreFrom later copies the time back while change events
 * are paused.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Sets;

public class Wait extends AMerlinObj implements IBehaviorAction {

   public static final Object TIME = "Wait.TIME";

   public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(NamedMerlinObj.NAME, TIME);

   private UnitDouble d_time;

   public Wait(UnitDouble time) {
      d_time = time;
   }

   /**
    * Equality is identity, so two waits with the same delay are still distinct objects.
    */
   public boolean equals(Object o) {
      return o == this;
   }

   public Object getRestoreObj() {
      try {
         return clone();
      } catch (Throwable t) {
         // Rethrows whatever clone raised, including the checked CloneNotSupportedException,
         // without declaring it.
         throw sneakyThrow(t);
      }
   }

   public void restoreFrom(Object obj) {
      Wait s = null;
      
      // A snapshot of any other type is silently ignored.
      if (!(obj instanceof Wait))
          return;
      
      s = (Wait) obj;

      pauseUpdates();
      setWaitTime(s.d_time);
      resumeUpdates();
   }

   public String getName() {
      // Formats the delay with one decimal in the unit the app is currently using, so the name
      // changes when the unit system does.
      Unit<?> unit = MerlinApp.getApp().getUnitSystem().getTime();
      String timeStr = String.format("%.1f %s", d_time.getValue(unit), unit);
      return String.format(Intl.__("Wait (%s)"), timeStr);
   }

   /**
    * The name is always derived from the wait time, so a NAME value passed in here has no effect.
    */
   public void setName(String name) {
   }

   public UnitDouble getWaitTime() {
      return d_time;
   }

   public void setWaitTime(UnitDouble time) {
      // Calls equals on the current value, so d_time must be non-null; the TIME event fires only
      // when the value actually differs.
      if (!d_time.equals(time)) {
         d_time = time;
         changedEvt(TIME);
      }
   }

   public Set<Object> getPropTypes(boolean readOnlyToo) {
      return PROP_TYPES;
   }

   public Object getProperty(Object propType) {
      // Keys are compared by reference, so only the exact constant objects match.
      if (propType == TIME) {
         return getWaitTime();
      } else if (propType == NamedMerlinObj.NAME) {
         return getName();
      } else { 
         return ICompElement.NOT_SUPPORTED;
      }
   }

   public <T> void setProperty(Object propType, T val) {
      if (propType == TIME) {
         setWaitTime((UnitDouble) val);
      } else if (propType == NamedMerlinObj.NAME) {
         setName((String) val);
      }
   }

   // rethrows any throwable without having to declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
