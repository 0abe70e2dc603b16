package merlin.actions.geomops;

import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Makes the assumption that an EgressComp is generated (EgressRoom or Door).
 */
abstract public class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {

    public ANewGeomBoolOp() {
        // Enable only when there are 2+ occupiables selected
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        // Counts deep selection so occupiables inside groups also enable the operation.
        setEnabled(MerlinApp.getApp().getData().selection.getDeepSelected(IEgressOccupiable.class).size() >= 2);
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        // Get the occupiables selected
        Set<IEgressOccupiable> occps = data.selection.getDeepSelected(IEgressOccupiable.class);

        // nothing to do unless we've got 2
        if (occps.size() < 2)
            return;

        // Ask if they want to convert stairs and ramps to rooms if there are any
        if (!data.selection.isDeepEmpty(EgressCorridor.class)) {
            // Only asked when corridors are in the selection; declining aborts before any change.
            String msg = Intl.__("Merged stairs and ramps will be converted to rooms.\nWould you like to continue?");
            if (JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.__("Convert Stairs and Ramps?"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                return;
        }

        // Things to add and remove
        LinkedIdentityHashSet<IEgressComp> added = new LinkedIdentityHashSet<IEgressComp>();
        // Identity sets so distinct but equal comps are each removed or added.
        Set<IEgressOccupiable> removed = new LinkedIdentityHashSet<IEgressOccupiable>();

        // Run the op and get the additions & removals
        if (!performOp(occps, added, removed))
            return;

        // Begin write
        data.beginWrite();
        try {
            // Add the undo entry
            Undo.begin(getOpName());
            // The removed items are recorded for undo before detaching them from their parents.
            Undo.insertUndoEntry_add(data, removed);

            // remove the old elements
            for (IEgressOccupiable r : removed) {
                // remove the comp from its parent (get parent from deep hierarchy)
                ((Composite) data.hierarchy.getParent(r)).remove(r);
            }

            // add the new elements
            NewCompUtil.addEgressComps(data, added);

            // End undo entry
            Undo.end(data);
        }
        // End write
        finally {
            data.endWrite();
        }
    }

    /**
     * @return the name of the operation
     */
    abstract protected String getOpName();

    /**
     * Performs the operation
     * 
     * @param occps
     *            the occupiables to utilize
     * @param added
     *            the collection to add the results to
     * @param removed
     *            rooms to remove
     * @return true if anything was added to "added" (to signify success)
     */
    abstract protected boolean performOp(Set<? extends IEgressOccupiable> occps, Collection<IEgressComp> added,
            Collection<IEgressOccupiable> removed);
}
