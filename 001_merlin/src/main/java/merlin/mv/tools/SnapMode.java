package merlin.mv.tools;

public enum SnapMode {
    /** There are no snapping targets in this phase of the mode */
    NONE(false),
    
    /** Any point on any object is a candidate snapping target */
    ANY(false),
    
    /** Similar to ANY, but acceptance can be decided by an IIsectFilter */
    FILTERED_ONE_PASS(true),

    /** Similar to FILTERED_ONE_PASS, but picking is done in two passes */
    FILTERED_TWO_PASS(true);
    
    /**
     * True when the mode needs an IIsectFilter. NONE and ANY are paired with a null filter.
     */
    public final boolean requiresFilter;
    
    SnapMode(boolean requiresFilter) {
        this.requiresFilter = requiresFilter;
    }
}
