package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccProfile;

import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;

/**
 * A UI action that allows the user to rename the selected named objects.
 */
public class RenameAction extends AMerlinOp implements IEventObserver
{
    /**
     * The UI hook for this action.
     */
    public static final UIHook UI_HOOK = new UIHook(new RenameAction(),
        Intl.__("&Rename...,-,Rename selected objects"));

    public RenameAction()
    {
        // The action observes the selection so its enabled state follows changes to INamed
        // selections.
        SelectionObserver.add(this, INamed.class);

        // This sets the initial enabled state before any selection event arrives.
        this.update(null);
    }

    /**
     * Prompts the user and changes the name of the object(s).
     */
    public void run(MerlinApp mApp, MerlinData md)
    {
        MerlinSelectionModel sm = md.selection;

        // The caller must ensure the selection is non-empty and holds only INamed objects,
        // otherwise named[0] would fail.
        assert !sm.isEmpty() && sm.isExclusive(INamed.class);

        Set<INamed> namedObjs = sm.getSelectedWithChildren(INamed.class);
        INamed[] named = new INamed[namedObjs.size()];
        namedObjs.toArray(named);

        String oldName = named[0].getName();
        String multiple = Intl.__("<multiple>");
        // If the names differ, a placeholder is offered. Submitting that placeholder unchanged is
        // treated as no rename.
        for (int i = 1; i < named.length; ++i)
        {
            if (!oldName.equals(named[i].getName()))
            {
                oldName = multiple;
                break;
            }
        }

        String promptRet = (String)JOptionPane.showInputDialog(
            mApp.getActiveFrame(),
            Intl.__("Enter the new name:"),
            Intl.__("Rename"),
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            oldName);

        if (promptRet != null && promptRet.length() > 0 && !promptRet.equals(multiple))
        {
            // The write lock is held only around the model change, not while the dialog is open.
            md.beginWrite();
            boolean success = rename(md, namedObjs, promptRet);
            md.endWrite();

            if (!success) {
                JOptionPane.showMessageDialog(null,
                    Intl.__("Not all objects could be renamed."), Intl.__("Warning"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Attempts to rename the objects according to the specified prompt and requirements.
     * @return True iff the all the objects were renamed.
     */
    public static boolean rename(MerlinData md, Collection<? extends INamed> namedObjs, String newName)
    {
        if (namedObjs.isEmpty()) {
            return true;
        }

        // checking for uniqueness in the name
        Set<INamed> dontRename = new IdentityHashSet();
        Collection<OccProfile> profiles = new FilteredCollection(namedObjs, OccProfile.class);
        // Profile names must stay unique, so several profiles are never given one shared name.
        if (profiles.size() > 1)
        {
            // trying to rename multiple profiles
            // then, we don't make them all the same name
            dontRename.addAll(profiles);
        }
        else if (profiles.size() == 1)
        {
            // trying to rename a single profile
            OccProfile profile = profiles.iterator().next();
            // Renaming a profile to its current name is allowed without a clash check.
            if (!newName.equals(profile.getName())) // only check when the name actually changes
            {
                for (OccProfile p : md.profiles.getDeepMembers(OccProfile.class))
                {
                    if (p != profile && p.getName().equals(newName)) {
                        dontRename.add(profile);
                    }
                }
            }
        }

        ArrayList<INamed> newNamedObjs = new ArrayList(namedObjs.size());
        for (INamed n : namedObjs)
        {
            if (!dontRename.contains(n))
            {
                newNamedObjs.add(n);
            }
        }
        // When everything is excluded, no undo entry is recorded.
        if (newNamedObjs.isEmpty())
        {
            return false;
        }
        newNamedObjs.trimToSize(); // minor memory cleanup

        /* do the rename as an undoable operation */
        Undo.begin(Intl.__("Rename"));
        {
            RenameOp rKoan = new RenameOp(newNamedObjs, newName, true);
            rKoan.perform(md.selection);
            Undo.insertEntry(md, rKoan.getReverseOp());
        }
        Undo.end(md);

        // This returns false when some objects were skipped, even though the rest were renamed.
        return newNamedObjs.size() == namedObjs.size();
    }

    /**
     * Sets this action to be enabled IFF there is a profile or named object to rename.
     */
    public void update(Events e)
    {
        MerlinSelectionModel sm = MerlinApp.getApp().getData().selection;
        setEnabled(!sm.isDeepEmpty(INamed.class));
    }

    private static class RenameOp implements Undo.UndoOp, Cloneable
    {
        private final List<INamed> d_objs;
        private final List<String> d_oldNames;
        private final String d_newName;
        private boolean d_ascend;

        public RenameOp(List<INamed> objs, String newName, boolean ascend)
        {
            d_objs = objs;
            d_oldNames = new ArrayList(objs.size());
            for (INamed n : objs) {
                // For a Floor, the base name is recorded, so undo restores that name and not the
                // displayed name.
                if (n instanceof Floor) {
                    d_oldNames.add(((Floor)n).getBaseName());
                }
                else {
                    d_oldNames.add(n.getName());
                }
            }
            d_newName = newName;
            d_ascend = ascend;
        }

        private Undo.UndoOp getReverseOp()
        {
            try {
                RenameOp reverse = (RenameOp)clone();
                // The clone shares the object and old-name lists, and flips the direction.
                // Applying it undoes this operation, and applying its reverse redoes it.
                reverse.d_ascend = !reverse.d_ascend;
                return reverse;
            } catch (CloneNotSupportedException cnse) {
                return null;
            }
        }

        /**
         * Renames the contained objects to a new name.
         */
        public Undo.UndoOp perform(MerlinSelectionModel sm)
        {
            // The reverse is taken before changing state so the returned operation can redo or
            // undo this step.
            Undo.UndoOp retOp = getReverseOp(); // get the reverse operation as it stands now.

            if (d_ascend)
            {
                for (int i = 0; i < d_objs.size(); ++i) {
                    d_objs.get(i).setName(d_newName);
                }
            }
            else
            {
                // Old names are restored in reverse order, mirroring the forward pass.
                for (int i = d_objs.size() - 1; i >= 0; --i) {
                    d_objs.get(i).setName(d_oldNames.get(i));
                }
            }
            return retOp;
        }
    }
}
