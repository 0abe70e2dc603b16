/*
 * Offers two toggle actions, SI and English, that choose the unit system of the app's data and
 * save the choice as a preference. Selecting an action sets the data's unit system, and a static
 * observer watches for unit-system change events on the data and selects the matching action in
 * turn. Both directions share a one-permit semaphore, so an update started on one side is not
 * echoed back by the other.
 */
package merlin.actions;

import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class UnitsAction extends AMerlinBoolAction 
{
   public static final Icon ICON_EN = UIHook.loadIcon("merlin/icons/en16.png");
   public static final Icon ICON_SI = UIHook.loadIcon("merlin/icons/si16.png");
   
   public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(), Intl.__("SI"), ICON_SI);
   public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.__("English"), ICON_EN);

   public UnitsAction(UnitSystem unitSys, String name, Icon icon) 
   {
      // Starts selected only when the data's current unit system is this exact instance.
      super(true, name, MerlinApp.getApp().getData().getUnitSystem() == unitSys, icon);
      putValue(SHORT_DESCRIPTION, String.format(Intl.__("Show values in %s units"), unitSys.getSystemName()));

      d_unitSys = unitSys;
   }

   @Override
   protected void work(MerlinData data, boolean setting) 
   {
      // Only selection acts; being deselected when the other action is chosen does nothing.
      if (setting) 
      {
         MerlinApp.getApp().getData().setUnitSystem(d_unitSys);
         MerlinApp.getApp().setPreference("KEY_UNITSYSTEM_PROP", d_unitSys.getSystemName());
      }
   }
   
   @Override
   protected void stateChanged()
   {
      // If the observer already holds the permit, the state change came from the data, so it is
      // not passed on.
      if (!d_lock.tryAcquire()) {
         return;
      }
      
      super.stateChanged();
      
      d_lock.release();
   }
   
   /** a semaphore to ensure we dont get infinite updates between data and actions */
   private static Semaphore d_lock = new Semaphore(1);
   
   public UnitSystem d_unitSys;
   
   // keeps the actions in sync after the data's unit system changes
   private final static IEventObserver s_actionUpdator = new IEventObserver()
   {
      @Override
      public void update(Events event)
      {
         search_chans:
         for (EventChannel chan : (Set<EventChannel>) (Set) event.getAffectedChannels(MerlinData.class))
         {
            if (!chan.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) continue search_chans;
            
            // If stateChanged holds the permit, the event was caused by an action, so no
            // reselection is done.
            if (!UnitsAction.d_lock.tryAcquire()) return;
            
            // Any unit system other than the SI instance selects the English action.
            if (MerlinApp.getApp().getUnitSystem() == SIUS.getInstance())
            {
               UnitsAction.SI_ACTION.setSelected(true);
            }
            else 
            {
               UnitsAction.ENGLISH_ACTION.setSelected(true);
            }
            
            UnitsAction.d_lock.release();
            // One matching channel is enough.
            break search_chans;
         }
      }
   };

   static
   {
      // Registers the observer when the class initializes, which requires the app's data to exist
      // by then.
      MerlinApp.getApp().getData().getEvents().addObserver(s_actionUpdator);
   }
}
