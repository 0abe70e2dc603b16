/*
 * Creates a new group under a parent group the user picks in a dialog. run works out a default
 * parent from the current selection and builds the list of allowed parents, then hands both to
 * addNewGroup. addNewGroup shows the dialog while holding the data's read lock. It then takes the
 * write lock to create and add the group as one undoable step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;

import melvotra.util.FilteredCollection;

/**
 * Add a new group.
 */
public class NewGroup extends AMerlinOp {
    public NewGroup() {
    }
    
    public static final UIHook UI_HOOK =
        new UIHook(new NewGroup(), Intl.__("New Group...,-,Add a new group"));

    @Override
	public void run(MerlinApp app, MerlinData data) {
        Composite parent = null;
        // A selected Composite is only taken as the default parent when it is not the profiles,
        // floors or behaviors container and not one of the elevators.
        if (data.selection.isExclusive(Composite.class)) {
            Composite comp =
                (Composite) data.selection.getSelected(Composite.class).iterator().next();
            if (comp != data.profiles && comp != data.floors &&
                    comp != data.behaviors && !data.elevators.contains(comp)
                    ) {
                parent = comp;
            }
        }
        // set the default parent group choices
        ArrayList list = new ArrayList();
        // The choices are the Composite children of the data, without the three containers, plus
        // each Floor inside floors.
        list.addAll(new FilteredCollection(data.getChildren(), Composite.class));
        list.remove(data.floors);
        list.remove(data.profiles);
        list.remove(data.behaviors);
        list.addAll(data.floors.getMembers(Floor.class));

        if (parent == null) {
            // With no usable selection the first choice becomes the default, so the choice list
            // must not be empty.
            parent = (Composite) list.get(0);
        }
        addNewGroup(app, data, list, parent);
    }

    /**
     * Creates a new group as a child of a selected parent comp.
     */
    public static void addNewGroup(MerlinApp app, MerlinData data,
                                   Collection<? extends Composite> parentGroupChoices,
                                   Composite parentGroup) {
        // The read lock covers only the dialog and is released before the write lock is taken; the
        // finally also releases it when the dialog is cancelled and the method returns.
        data.beginRead();
        NewGroupDlg dlg;
        try {
            dlg = new NewGroupDlg(app.getMainFrame(), data,
                parentGroupChoices, parentGroup, Composite.class, Intl.__("Group"));
            if (dlg.doModal() != 1)
                return;
        }
        finally {
            data.endRead();
        }

        data.beginWrite();
        try {
            // The parent chosen in the dialog replaces the default that was passed in.
            parentGroup = (Composite) dlg.getParentGroup();
            Composite comp = parentGroup.newGroup(dlg.getNewGroupName());
            if (comp == null) {
                // FIXME: need solid way of reporting failure
                return;
            }
            Undo.begin(Intl.__("New Group"));
            // The delete entry is recorded before the add, so undo removes the new group.
            Undo.insertUndoEntry_delete(data, parentGroup, comp);
            parentGroup.add(comp);
            // A group placed under the active floor becomes its working group; the cast assumes
            // such a group is a GeomComposite.
            if (data.hierarchy.isDescendent(data.activeFloor(), comp))
                SetWorkingGroup.setWorkingGroup(
                    data, data.activeFloor(), (GeomComposite)comp);
            data.selection.set(comp);
            Undo.end(data);
        } finally {
            data.endWrite();
        }
    }
}
