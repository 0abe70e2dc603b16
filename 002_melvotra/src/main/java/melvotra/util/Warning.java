package melvotra.util;

/**
 * A sample {@link IWarning} implementation.
 */
public class Warning implements IWarning {
    /** The index of the static <code>String</code> return value from {@link Warning#getWarningInfo(int)} which contains
     *  an appropriate warning string for an instance of this class. */
    public static final int WARNINGINFO_MESSAGE = 0;
    /** The index of the static <code>String</code> return value from {@link Warning#getWarningInfo(int)} which contains
     *  the warning action taken string for an instance of this class. */
    public static final int WARNINGINFO_ACTION_TAKEN = 1;
    
    /**
     * Both fields are returned as-is by getWarningInfo, so WarningReport uses them as sort keys
     * and report cell text.
     */
    private final String d_warning;
    private final String d_actionTaken;
    
    /**
     * Creates a new warning.
     * @param warning The reason why this warning occured. Not null.
     * @param actionTaken  The action taken as a result of this warning. Not null.
     */
    public Warning(final String warning, final String actionTaken) {
        d_warning = warning;
        d_actionTaken = actionTaken;
    }
    
    /**
     * Returns the warning string for this instance.
     * @return A non-null warning string.
     */
    public String getWarning() {
        return d_warning;
    }
    
    /**
     * Returns the action taken string for this instance.
     * @return A non-null action taken string.
     */
    public String getActionTaken() {
        return d_actionTaken;
    }
    
    /**
     * See {@link IWarning#getWarningInfoTypes()} for description.
     * 
     * This implementation returns a two element <code>int</code> array of
     * {@link #WARNINGINFO_MESSAGE} and {@link #WARNINGINFO_ACTION_TAKEN}.
     * @return As per {@link IWarning#getWarningInfoTypes()}.
     */
    public static int[] getWarningInfoTypes() {
        // Order must match getWarningInfoDescriptions(), because WarningReport pairs info types
        // with descriptions by array position.
        return new int[] { WARNINGINFO_MESSAGE, WARNINGINFO_ACTION_TAKEN };
    }
    
    /**
     * See {@link IWarning#getWarningInfoDescriptions()} for description.
     * 
     * This implementation returns a two element <code>String</code> array of
     * <code>[ "Warning", "Action Taken" ]</code>.
     * @return As per {@link IWarning#getWarningInfoDescriptions()}.
     */
    public static String[] getWarningInfoDescriptions() {
        // Element i describes element i of getWarningInfoTypes(). These strings are also the
        // report's column headers.
        return new String[] { "Warning", "Action Taken" };
    }
    
    /**
     * See {@link IWarning#getWarningInfo(int)} for description.
     * 
     * This implementation handles {@link #WARNINGINFO_MESSAGE} and {@link #WARNINGINFO_ACTION_TAKEN}
     * only. For all other values of <code>warningInfoType</code>, an assertion error is raised and
     * <code>null</code> will be returned.
     * @return As per {@link IWarning#getWarningInfo(int)}.
     */
    public Comparable getWarningInfo(final int warningInfoType) {
        switch (warningInfoType) {
            case WARNINGINFO_MESSAGE :
                return d_warning;
            case WARNINGINFO_ACTION_TAKEN:
                return d_actionTaken;
        }
        // Reached only for an unknown info type. With assertions disabled this returns null, so
        // callers that call toString() or compareTo on the result must pass only the two types
        // above.
        assert false;
        return null;
    }
}
