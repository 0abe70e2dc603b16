package melvotra.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Provides functions for reporting general warnings back to the user.
 * 
 * Sub classes can decide which warning details should be placed in what columns.
 */

/**
 * Stores and reports various engineering warnings back to the user.
 * 
 * Clients must implement the {@link IWarning} interface and which details of that warning to report back.
 * 
 * Note that <code>T</code> cannot be an anonymous implementation of {@link IWarning} because it's type is needed for
 * efficient array resizing and manipulation.
 * 
 *
 * @param <T>
 */
public class WarningReport<T extends IWarning> {
    /** Flag to disable sorting altogether. */
    public static final int SORT_NONE = 0;
    /** Flag to specify forward ordered sorting. */
    public static final int SORT_ASCENDING = 1;
    /** Flag to specify reverse ordered sorting. */
    public static final int SORT_DESCENDING = 2;
    
    private Collection<T> d_allWarnings = new ArrayList<T>();

    private final Class<T> d_warningType;
    /**
     * Cached sorted copy of d_allWarnings. Null means stale: every add, remove or sort change
     * resets it, and the next sort rebuilds it.
     */
    private Collection<T> d_sortedWarnings;
    
    private final int[] d_warningInfoTypes;
    private final String[] d_warningInfoDescs;

    private int d_sortType;
    private int d_sortOrder = SORT_NONE;
    
    /**
     * Creates a new engineering warning report.
     * @param warningType Type information of all the warnings. This object will not hold any
     *                    {@link #addWarning(IWarning) added} warning instances unless they are of this type.
     *                    Not null.
     * @param warningInfoTypes This must be a constant <code>int[]</code> return argument from the implementation
     *   of {@link IWarning#getWarningInfoTypes()} for the type parameter <code>T</code>. Not NULL or empty.
     * @param warningInfoDescs This must be a <code>String[]</code> return argument for the appropriate strings which
     *   describe each element of the return argument to
     *   the <code>String[]</code> return argument from the implementation of
     *   {@link IWarning#getWarningInfoDescriptions()} for the type parameter <code>T</code>. Not NULL or empty.
     * @param defaultInfoSort The initial warning info type used for sorting. Must be a value returned from
     *   <code>warningInfoTypes</code>. See {@link #setSortInfoType(int, boolean)}.
     * @see #addWarning(IWarning)
     */
    public WarningReport(final Class<T> warningType, final int[] warningInfoTypes,
                         final String[] warningInfoDescs, final int defaultInfoSort) {
        // Types and descriptions are paired by index, so both arrays must be the same length. Only
        // checked when assertions are enabled.
        assert warningInfoTypes.length == warningInfoDescs.length;
        
        d_warningType = warningType;
        d_warningInfoTypes = warningInfoTypes;
        d_warningInfoDescs = warningInfoDescs;
        
        // d_sortOrder starts at SORT_NONE, so this default type has no effect until a sort order
        // is set.
        d_sortType = defaultInfoSort;
    }
    
        
    /**
     * Access the type this instance accepts via {@link #addWarning(IWarning)}. This is the same as the
     * type parameter <code>T</code>. This function is more useful for sub classes but it costs nothing so
     * it's here anyway.
     * @return Not null.
     */
    public Class<T> getType() {
        return d_warningType;
    }
    
    /**
     * Adds an ongoing engineering warning to this list.
     * 
     * If the <code>warning</code> issue is resolved (or dismissed for other reasons), it should
     * be {@link #removeWarning(IWarning) removed}.
     * @param warning Warning instance to add.
     */
    public void addWarning(final T warning) {
        d_allWarnings.add(warning);
        d_sortedWarnings = null;
    }
    
    /**
     * Removes an engineering warning from this list.
     * 
     * @param warning Warning to remove.
     */
    public void removeWarning(final T warning) {
        d_allWarnings.remove(warning);
        d_sortedWarnings = null;
    }
    
    /**
     * Access the subscribed warning info types which any warning added via {@link #addWarning(IWarning)}
     * will provide. This value is constant for this list/report.
     */
    public int[] getInfoTypes() {
        return d_warningInfoTypes;
    }
    
    /**
     * Access string descriptions of {@link #getInfoTypes()}.
     */
    public String[] getInfoDescriptions() {
        return d_warningInfoDescs;
    }
    
    /**
     * Access a collection of all warnings that have been added for this report.
     * Iteration order is not guaranteed. Empty if this object contains no warnings.
     * @return Not null.
     */
    public Collection<T> getWarnings() {
        // Unsorted, this returns the live backing list itself. Sorted, it returns a fixed-size
        // list view of a snapshot array.
        if (d_sortOrder == SORT_NONE) {
            return d_allWarnings;
        }
        
        sortWarnings(d_sortOrder);
        return d_sortedWarnings;
    }
    
    /**
     * Reports if this list contains any warnings.
     * @return True if this instance of {@link #getWarnings()} has any elements.
     */
    public boolean isEmpty() {
        return d_allWarnings.isEmpty();
    }

    /**
     * Changes the active sort type for this instance.
     * 
     * @param sortType
     *            Assumed to have been returned from {@link #getInfoTypes()}.
     * @param resort
     *            True to immediately make the sort take effect (if it is
     *            enabled) or false to defer the resort until some time later
     *            (for example, next time {@link #getWarnings()} is called)
     */
    public void setSortInfoType(final int sortType, final boolean resort) {
        d_sortType = sortType;
        d_sortedWarnings = null;
        
        if (resort) {
            // With SORT_NONE active, the resort does nothing until a sort order is set.
            sortWarnings(d_sortOrder);
        }
    }
    
    /**
     * Sorts the current lists of the current warnings based on the most recent or initial sort type.
     * See {@link #setSortInfoType(int, boolean)}
     * and {@link #WarningReport(Class, int[], String[], int)}.
     * @param order This must be one of {@link #SORT_NONE},
     *              {@link #SORT_ASCENDING} or {@link #SORT_DESCENDING}.
     */
    public void sortWarnings(final int order) {
        sortWarnings(d_sortType, order);
    }
    
    /**
     * Sorts the current lists of the current warnings.
     * @param sortType This must be one of the warning class information types.
     *                 See {@link #setSortInfoType(int, boolean)}
     *                 and {@link #WarningReport(Class, int[], String[], int)}.
     * @param sortOrder This must be one of {@link #SORT_NONE},
     *              {@link #SORT_ASCENDING} or {@link #SORT_DESCENDING}.
     */
    @SuppressWarnings("unchecked")
    public void sortWarnings(final int sortType, final int sortOrder) {
        if (sortType != d_sortType || sortOrder != d_sortOrder) {
            d_sortedWarnings = null;
            
            d_sortType = sortType;
            d_sortOrder = sortOrder;
        }
        
        // A cached result is reused. SORT_NONE never builds a sorted copy.
        if (d_sortedWarnings != null || d_sortOrder == SORT_NONE) {
            return;
        }
        
        // Do the sort on a temporary array of warnings
        final T[] arr = (T[]) Array.newInstance(d_warningType, d_allWarnings.size());
        d_allWarnings.toArray(arr);
        
        // Any order other than SORT_ASCENDING reverses the comparison.
        final int mult = (d_sortOrder == SORT_ASCENDING ? 1 : -1);
        final Comparator<T> comp = new Comparator<T>() {
            
            @SuppressWarnings("unchecked")
            public int compare(final T o1, final T o2) {
                final Comparable c0 = o1.getWarningInfo(d_sortType);
                final Comparable c1 = o2.getWarningInfo(d_sortType);
                
                if (c0 instanceof String) {
                    // String keys compare case-insensitively, and other Comparable keys by natural
                    // order. Both keys come from the same info type, so they are assumed to be the
                    // same class.
                    return ((String) c0).compareToIgnoreCase((String) c1) * mult;
                } else {
                    return c0.compareTo(c1) * mult;
                }
            }
        };
        
        // Arrays.sort on objects is stable, so warnings with equal keys keep their insertion
        // order.
        Arrays.sort(arr, comp);
        
        // Create view of the sorted array
        d_sortedWarnings = Arrays.asList(arr);
    }
    
    /**
     * Report the current state of this list - the warnings possibly sorted - back to the user as one string.
     * This includes all of the warnings subscribed to the mechanism via {@link #addWarning(IWarning)}.
     * 
     * @return The current state.
     */
    public String prepareReport() {
        final Collection<T> warnings = getWarnings();
        // Find the maximum length of all columns
        final int[] maxWarningInfoLengths = new int[d_warningInfoTypes.length];
        
        // Headers seed the column widths, so a column is never narrower than its description.
        for (int m = 0; m < d_warningInfoTypes.length; ++m) {
            if (d_warningInfoDescs[m].length() > maxWarningInfoLengths[m]) {
                maxWarningInfoLengths[m] = d_warningInfoDescs[m].length();
            } 
        }
        for (T warning : warnings) {
            for (int m = 0; m < d_warningInfoTypes.length; ++m) {
                final int warningInfoLength = warning.getWarningInfo(d_warningInfoTypes[m]).toString().length();
                if (warningInfoLength > maxWarningInfoLengths[m]) {
                    maxWarningInfoLengths[m] = warningInfoLength;
                } 
            }
        }

        // Pre-calculate the buffer size
        int numCharsPerLine = 0;
        
        for (int m = 0; m < maxWarningInfoLengths.length; ++m) {
            // Max column length plus column padding
            maxWarningInfoLengths[m] += 3;
            // Each width now includes 3 spaces of padding. Example: headers "Warning" (7) and
            // "Action Taken" (12), longest warning 20 and longest action 5, give widths 23 and 15.
            // That makes numCharsPerLine 38 + 1 + 3 = 42.
            numCharsPerLine += maxWarningInfoLengths[m];
        }
        // add an end line separator
        numCharsPerLine += 1;
        // column separators + end line
        numCharsPerLine += 1 + maxWarningInfoLengths.length;

        // One header line and one separator line in addition to one line per warning.
        final int numLines = warnings.size() + 2;
        
        String report;
        
        report = new String(new StringBuffer(numCharsPerLine * numLines));
        final String nl = System.getProperty("line.separator");

        // Line 1: Create the column headers
        for (int m = 0; m < d_warningInfoTypes.length; ++m) {
            report += "|";
            report += d_warningInfoDescs[m];
            // Each cell is "|" plus text padded to the column width. With the example above, a row
            // is 1+23 + 1+15 + 1 = 41 characters before the line separator.
            report += padding(maxWarningInfoLengths[m] - d_warningInfoDescs[m].length(), ' ');
        }
        
        report += "|" + nl;
        
        // Line 2: add the report separator
        report += padding(numCharsPerLine - 1, '=');
        report += nl;
        
        // Line 3-N: add the list of warnings
        for (T warning : warnings) {
            for (int m = 0; m < d_warningInfoTypes.length; ++m) {
                report += "|";

                final String warningInfo = warning.getWarningInfo(d_warningInfoTypes[m]).toString();
                report += warningInfo;
                report += padding(maxWarningInfoLengths[m] - warningInfo.length(), ' ');
            }
            report += "|" + nl;
        }
        
        return report;
    }
    
    /**
     * numPads must not be negative. Callers always pass at least 3, because the widths were raised
     * by 3 above the longest text.
     */
    private static String padding(final int numPads, final char pad) {
        final char[] padding = new char[numPads];
        Arrays.fill(padding, pad);
        
        return new String(padding);
    }
    
    /**
     * Writes the warning report as reported by {@link #prepareReport()} to a text file on the
     * local file system.
     * @param filename The file to write. Not null.
     */
    public void writeReport(final String filename) throws IOException {
        // FileWriter replaces any existing file and uses the platform default encoding.
        PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
        
        writer.print(prepareReport());
        
        // Closing flushes the buffered report to the file.
        writer.close();
    }
}
