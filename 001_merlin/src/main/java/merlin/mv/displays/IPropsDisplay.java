package merlin.mv.displays;

/**
 * A display that draws what a props object (a builder or manip) is working on. The props are set
 * each time its tool becomes active.
 */
public interface IPropsDisplay<T> {
    /**
     * @return the display to add to the scene while the tool is active, or null if it is shown
     *         some other way
     */
    IMerlinDisplay getDisplay();

    /**
     * Receives the builder or manip whose work this display draws.
     */
    void setProps(T props);
}
