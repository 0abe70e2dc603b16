/*
 * Writes a comma-separated table of door usage: one header row, then one row per writeFrame call.
 * The columns are time, remaining agents, exited agents, one column per door node sorted by name,
 * and, when reactive steering is off, one queue column per door. The door list, its order and the
 * queue flag are fixed at construction. Header and frame rows compute each field width with the
 * same formula, so their door columns line up.
 */
package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DoorUsageWriter implements Serializable
{
    static final long serialVersionUID = 1L;

    private static final int MIN_FLD_LEN = 6;

    private final List<ANode> d_sortedNodes;

    private final boolean d_printQueues;

    private int d_initialOccupants;

    public DoorUsageWriter(KB kb)
    {
        // Keeps only the nodes that are also door nodes, still in getNodes order until the sort
        // below.
        List<ANode> sortedNodes = new ArrayList<ANode>(kb.getNodes());
        sortedNodes.retainAll(kb.getDoorNodes());
        Collections.sort(sortedNodes, new Comparator<ANode>()
        {
            @Override
            public int compare(ANode o1, ANode o2)
            {
                // Case-insensitive, so names differing only in case compare equal and keep their
                // prior order, because Collections.sort is stable.
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        d_sortedNodes = sortedNodes;
        d_printQueues = !kb.getParams().reactive_steering;
        // The initial agent count is taken once, at construction, and every later "Remaining"
        // value is derived from it.
        d_initialOccupants = kb.getAgents().size();
    }

    public void writeHeader(PrintStream fout)
    {
        fout.printf(Locale.ENGLISH, "%9s, ", "\"time(s)\"");
        fout.printf(Locale.ENGLISH, "%8s, ", "\"Remaining (Total)\"");
        fout.printf(Locale.ENGLISH, "%8s, ", "\"Exited (Total)\"");
        for (ANode dn : d_sortedNodes) {
            String dnName = dn.name;
            // The two quote marks add 2 to the name length, with 6 as a minimum: "D1" gives width
            // 6, and "MainExit" (8 chars) gives width 10, exactly fitting the quoted name.
            int width = Math.max(MIN_FLD_LEN, dnName.length() + 2);
            fout.printf(Locale.ENGLISH, "%" + width + "s, ", "\"" + dnName + "\"");
        }
        if (d_printQueues) {
            for (ANode dn : d_sortedNodes) {
                String qName = dn.name.concat(" (Q)");
                int width = Math.max(MIN_FLD_LEN, qName.length() + 2);
                fout.printf(Locale.ENGLISH, "%" + width + "s, ", "\"" + qName + "\"");
            }
        }
        fout.println();
        fout.flush();
    }

    public void writeFrame(PrintStream fout, double simTime)
    {
        // Summing getExitedVia over all doors gives the total exited so far, despite the
        // variable's name.
        int currentOccupants = 0;
        for (ANode dn : d_sortedNodes) {
            currentOccupants += dn.getExitedVia();
        }

        fout.printf(Locale.ENGLISH, "%9.4f, ", simTime);
        // Remaining equals initial minus exited: with 120 initial agents and 45 exited this prints
        // 75.
        fout.printf(Locale.ENGLISH, "%8d, ", d_initialOccupants - currentOccupants);
        fout.printf(Locale.ENGLISH, "%8d, ", currentOccupants);

        for (ANode dn : d_sortedNodes) {
            String dnName = dn.name;
            int width = Math.max(MIN_FLD_LEN, dnName.length() + 2);

            // Called exactly once per door per frame, so each row reports whatever this call
            // returns at that moment.
            int passedThroughVal = dn.getAndClearPassedThrough();
            fout.printf(Locale.ENGLISH, "%" + width + "d, ", passedThroughVal);
        }
        if (d_printQueues) {
            for (ANode dn : d_sortedNodes) {
                String qName = dn.name.concat(" (Q)");
                int width = Math.max(MIN_FLD_LEN, qName.length() + 2);

                // A snapshot of the door node's current occupant count, not a total over the
                // interval.
                int queueVal = dn.getNumOccupants();
                fout.printf(Locale.ENGLISH, "%" + width + "d, ", queueVal);
            }
        }
        fout.println();
        // Flushing after every row keeps the file current even if the run stops early.
        fout.flush();
    }
}
