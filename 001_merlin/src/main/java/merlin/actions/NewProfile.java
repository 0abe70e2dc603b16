/*
 * Adds a new occupant profile, then opens it for editing. The action is enabled only while the
 * selection is exclusively OccProfileComp. run asks for a name under the read lock and appends the
 * profile under the write lock as one undoable step. The editor opens after both locks are
 * released.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.gui.ProfilesDlg;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Add a new profile.
 */
public class NewProfile extends AMerlinOp implements IEventObserver {
    public NewProfile() {
        SelectionObserver.add(this, OccProfileComp.class);
        // Sets the starting enabled state; update ignores its event argument.
        update(null);
    }
    
    public static final UIHook UI_HOOK =
        new UIHook(new NewProfile(), Intl.__("Add a Profile..."));

    @Override
	public void update(Events evdata) {
        MerlinData data = MerlinApp.getApp().getData();
        setEnabled(data.selection.isExclusive(OccProfileComp.class));
    }

    @Override
	public void run(MerlinApp app, MerlinData data) {
        final String newName;
        data.beginRead();
        try {
            newName = ProfilesDlg.promptForName(app.getActiveFrame(),
                data, data.profNameGen.getCurrentName());
            // A null name means the prompt was cancelled; the finally still releases the read
            // lock.
            if (newName == null) return;
        }
        finally {
            data.endRead();
        }
        final OccProfile profile = new OccProfile();
        profile.setName(newName);
        
        data.beginWrite();
        try {
            // The name generator only advances once a name is accepted, so a cancelled prompt
            // offers the same suggestion next time.
            data.profNameGen.nextName();
            Undo.begin(Intl.__("New Profile"));
            // Passing the current member count as the index appends the profile at the end.
            AddObject.add(data, data.profiles,
                data.profiles.getMembers().size(),
                new OccProfile[] { profile });
            Undo.end(data);
        } finally {
            data.endWrite();
        }
        
        // now edit it
        EditProfiles.editProfile(app, data, profile);
    }
}
