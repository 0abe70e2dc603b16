package melvotra.gui;

/**
 * A view of the Application's Document, shown in a guiFrame; the Application tracks the active one.
 */
public interface View
{
}
