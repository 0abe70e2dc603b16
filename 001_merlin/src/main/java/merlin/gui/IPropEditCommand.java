package merlin.gui;

/**
 * An interface for hooking class editors into the Properties dialog
 */
public interface IPropEditCommand
{
    /**
     * Called after all property modifications are complete.
     *
     * @param isAutoFiring true if the trigger is an automatic event (like changing a model selection)
     * as opposed to a user-driven event (like a button press)
     */
    public void updateProp(boolean isAutoFiring);
}
