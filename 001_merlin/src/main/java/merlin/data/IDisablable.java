package merlin.data;

/**
 * interface for objects which can be enabled or disabled
 */
public interface IDisablable
{
   /**
    * Enable or disable element.
    */
   public void setEnabled(boolean val);

   /**
    * Reports the state last set through setEnabled.
    */
   boolean isEnabled();
}
