/*
 * Manager dialog for occupant profiles that supplies its own profile editor panel and three list
 * actions: new, rename and delete. The actions stay disabled until init passes a manager, and
 * their enabled state is recomputed on every list selection change. Profile names are prompted for
 * in a loop that rejects empty names and names already used by another profile.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.IEditor;

public class ProfilesDlg extends ManagerDlg<OccProfile, ManagerDlg.IManager<OccProfile>> {
    private final IEditor<OccProfile> d_editor  = new ProfilesPanel();
    /**
     * Index 0 is new, 1 rename, 2 delete; updateActions relies on this order.
     */
    private final Action             d_actions[];
    private IManager<OccProfile>      d_mgr;

    public ProfilesDlg(JFrame owner, UnitSystem units) {
        super(owner, Intl.__("Edit Profiles"));
        d_actions = new Action[3];
        d_actions[0] = new NewAction();
        d_actions[1] = new RenameAction();
        d_actions[2] = new DeleteAction();

        // Runs before any manager is set, so every action starts disabled.
        updateActions();
    }

    // --------------------------------------------------------------------------
    // -- Utility methods
    // --------------------------------------------------------------------------

    /**
     * Updates the availability of the actions.
     */
    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
        // The third action also needs more than one listed item, so it is disabled while only one
        // profile is listed.
        d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1 && getList().getNumItems() > 1);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        updateActions();
    }

    public void init(MerlinData data, IManager<OccProfile> mgr, OccProfile obj) {
        // Stored before updateActions runs, which enables the actions only when a manager is
        // present.
        d_mgr = mgr;
        super.init(data, d_mgr, d_editor, d_actions);
        updateActions();
        if (obj != null)
            getList().select(obj);
    }

    /**
     * Prompt for a new profile name, relative to the profiles in the model. If
     * the user cancels, null is returned.
     */
    public static String promptForName(Component parent, MerlinData data, String base) {
        // Collects every existing profile name; the lookup against this set compares exact,
        // case-sensitive text.
        Collection<String> names = new HashSet<>();
        for (ICompElement obj : data.profiles.getMembers())
            names.add((String) obj.getProperty(OccProfile.PROP_NAME));
        return promptForName(parent, base, names);
    }

    private static String promptForName(Component parent, String base, Collection<String> names) {
        String name;
        while (true) {
            name = JOptionPane.showInputDialog(parent, Intl.__("Name"), base);
            // Cancel returns null at once; callers treat null as an abort.
            if (name == null)
                return null;

            boolean hasLen = name.length() > 0;
            // Keeping the starting name is allowed even though it is in use, so confirming a
            // profile's own name succeeds. For base "P1" with names {"P1", "P2"}, "P2" is rejected
            // with a message and the prompt repeats, while "P1" or "p2" are accepted.
            boolean isSame = base.equals(name);
            boolean inUse = names.contains(name);

            if (!hasLen)
                JOptionPane.showMessageDialog(parent, Intl.__("Please provide a name."), Intl.__("Invalid Entry"),
                        JOptionPane.ERROR_MESSAGE);
            else if (!isSame && inUse)
                JOptionPane.showMessageDialog(parent, Intl.__("The name \"") + name + Intl.__("\" is already in use."),
                        Intl.__("Invalid Entry"), JOptionPane.ERROR_MESSAGE);

            if (hasLen && (isSame || !inUse))
                break;
        }
        return name;
    }

    // --------------------------------------------------------------------------
    // -- Inner Classes
    // --------------------------------------------------------------------------

    private class NewAction extends AbstractAction {
        public NewAction() {
            super(Intl.__("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Unsaved editor changes are settled first: Cancel aborts, Yes aborts if saving fails,
            // and No continues without them.
            if (d_editor.isModified()) {
                int save = showConfirm();
                if (save == JOptionPane.CANCEL_OPTION)
                    return;

                if (save == JOptionPane.YES_OPTION)
                    if (!handleYes())
                        return;
            }

            MerlinData data = getMerlinData();
            // The generated name is only a suggestion; since it is passed as the base, it is
            // accepted even if a profile already uses it.
            String name = data.profNameGen.nextName();
            name = promptForName(ProfilesDlg.this, data, name);
            if (name == null)
                return;

            OccProfile sel = new OccProfile();
            sel.setProperty(OccProfile.PROP_NAME, name);
            data.profiles.add(sel);
            getList().updateModelView(d_mgr);
            getList().select(sel);
            // Cleared after the new profile is selected, so the editor starts unmodified for it.
            d_editor.getEditorPanel().setModified(false);
            updateActions();
        }
    }

    private class RenameAction extends AbstractAction {
        public RenameAction() {
            super(Intl.__("Rename..."));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Runs only while enabled, which needs a selection, so ix is valid.
            int ix = getList().getSelectedIx();
            OccProfile obj = (OccProfile) getList().getItem(ix);

            MerlinData data = getMerlinData();
            String base = (String) obj.getProperty(OccProfile.PROP_NAME);
            // Passing the current name as base lets the user confirm it unchanged.
            String name = promptForName(ProfilesDlg.this, data, base);
            if (name == null)
                return;

            obj.setProperty(OccProfile.PROP_NAME, name);
            getList().updateModelView(d_mgr);
            updateActions();
        }
    }

}
