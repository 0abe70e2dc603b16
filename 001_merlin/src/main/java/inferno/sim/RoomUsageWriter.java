package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Writes a CSV file containing room usage data.  The output can be
 * appended, so the use case is that at each time interval, a CSV file gets
 * written and then later appended to.  Therefore, the fields must be
 * written with sufficient space and buffering that they don't cause
 * alignment errors if some fields are absent.
 * </p>
 */
public class RoomUsageWriter implements Serializable
{
    static final long serialVersionUID = 1;

    private static final int MIN_FLD_LEN = 6;                
    private final List<ANode> d_sortedNodes;
    private int d_initialOccupants;

    public RoomUsageWriter(KB kb)
    {
        // Copied so that removing door nodes does not change the KB's own list.
        List<ANode> nodes = new ArrayList<ANode>(kb.getNodes());

        // Remove all the door nodes to get room nodes only.
        nodes.removeAll(kb.getDoorNodes());

        // Sorting by name, ignoring case, fixes the column order; writeHeader and writeFrame must
        // keep the same order.
        Collections.sort(nodes, new Comparator<ANode>()
        {
            public int compare(ANode a, ANode b)
            { return a.name.compareToIgnoreCase(b.name); }
        });
        d_sortedNodes = nodes;
        // Taken once at construction; the remaining count in each frame is this number minus the
        // total exits.
        d_initialOccupants = kb.getAgents().size();
    }

    public void writeHeader(PrintStream out)
    {
        out.printf(Locale.ENGLISH, "%9s, ", "\"time(s)\"");
        out.printf(Locale.ENGLISH, "%8s, ", "\"Remaining (Total)\"");
        out.printf(Locale.ENGLISH, "%8s, ", "\"Exited (Total)\"");
        for (ANode n : d_sortedNodes)
        {
            // Same width rule as writeFrame, the longer of 6 and name length plus 2 for the
            // quotes. A node "Lobby" gives a width of 7. Both methods must change together.
            int fldLen = Math.max(MIN_FLD_LEN, n.name.length()+2);
            out.printf(Locale.ENGLISH, "%" + fldLen + "s, ", "\"" + 
                    n.name + "\"");
        }
        out.println();
        out.flush();
    }

    public void writeFrame(PrintStream out, double time)
    {
        int exitedTotal = 0;
        for (ANode n : d_sortedNodes)
            exitedTotal += n.getExitedVia();

        out.printf(Locale.ENGLISH, "%9.2f, ", time);
        // Negative if agents join after construction, since the base count is never refreshed.
        out.printf(Locale.ENGLISH, "%8d, ", d_initialOccupants - exitedTotal);
        out.printf(Locale.ENGLISH, "%8d, ", exitedTotal);
        for (ANode n : d_sortedNodes)
        {
            int fldLen = Math.max(MIN_FLD_LEN, n.name.length()+2);
            out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", n.getNumOccupants());
        }
        out.println();
        out.flush();
    }
}
