package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;

/**
 * A class that allows the user be prompted for occupant overlapping.
 * This prompt typically occurs when the occupant distribution routines
 * cannot find a perfect, non-overlapping distribution of occupants.
 */
public class OverlapUtil
{
    /** Prompts the user to overlap occupants according to a strategy */
    public static int promptOverlap(int overlapStrategy, int numPlaced, int numTotal)
    {
        // strategy 1 is the random placement strategy
        if (overlapStrategy == 1) {
            // Only the strategy value 1 asks about the unplaced remainder. Every other value,
            // including unknown ones, falls back to the uniform prompt. For example, 7 placed of
            // 10 reports 3 remaining.
            return promptRandomOverlap(numPlaced, numTotal - numPlaced);
        }
        // The return value is the JOptionPane option index (YES, NO or CANCEL), or CLOSED_OPTION
        // if the dialog is dismissed.
        return promptUniformOverlap();
    }

    /** Shows a message about how the occupants could not be placed */
    public static void showOverlapFailure()
    {
        // The dialog is owned by the main frame, so it is centred over it and stays in front of
        // it.
        JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
            Intl.__("Failed to place occupants."));
    }

    /** Shows a message indicating that there is no more place to place occupants */
    public static void showNoMoreToPlace()
    {
        JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
            Intl.__("There is insufficient space to place occupants."));
    }

    /** Prompts for making up to the desired number by overlapping */
    public static int promptRandomOverlap(int numPlaced, int numToPlace)
    {
        // With null options the standard Yes/No/Cancel buttons are shown, and the chosen index is
        // passed back unchanged to the caller.
        return JOptionPane.showOptionDialog(
            MerlinApp.getApp().getMainFrame(),
            Intl.__("Placed "+numPlaced+" occupants without overlapping.\n"+
                    "Distribute remaining "+numToPlace+" occupants with overlapping?"),
            Intl.__("Overlap Occupants"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null, // icon
            null, // options
            null); // default option
    }

    /**
     * Prompts for overlapping to make an approximately uniform distribution.
     */
    public static int promptUniformOverlap()
    {
        // Unlike the random prompt, this one has no counts because it offers to retry the whole
        // distribution.
        return JOptionPane.showOptionDialog(
            MerlinApp.getApp().getMainFrame(),
            Intl.__("Unable to place occupants without overlapping.\n"+
                    "Try to distribute occupants again with overlapping?"),
            Intl.__("Overlap Occupants"),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null, // icon
            null, // options
            null); // default option
    }
}
