/*
 * Provides the Properties command for the current selection and picks an editor by what is
 * selected: a background image, occupant profiles, or occupant groups. The action observes
 * selection changes and recomputes its enabled state in update. run then sends the work to the
 * matching private editor, using the same tests in the same order. The image and group editors
 * take the data write lock, wrap their changes in an undo step and release the lock in finally.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.CompElementUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.image.BGImage;
import merlin.gui.BGImageDlg;
import merlin.gui.EditDoorDlg;
import merlin.gui.EditOccGroupDlg;

import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Action for showing the properties of the currently selected object.
 */
@SuppressWarnings({"unchecked"})
public class EditProps extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.__("Properties..."));
	private static EditDoorDlg dlgEditDoor = null;

	// Registering for Object.class makes any selection change call update; the direct update(null)
	// sets the initial enabled state before any event arrives.
	private EditProps()
	{
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		MerlinSelectionModel s = data.selection;
		setEnabled(
			// single image selected
			(s.isExclusive(BGImage.class) && s.getSelectionCount() == 1)
			||
			// all profiles or profile components selected
			s.isExclusive(OccProfile.class, OccProfileComp.class)
			||
			// only occupant groups selected, containing at least one occupant
			isEnabledOccGroup(data));
	}

	private boolean isEnabledOccGroup(MerlinData data)
	{
		MerlinSelectionModel s = data.selection;
		// Empty groups don't count: if only groups are selected and none has an occupant anywhere
		// below it, the deep count is 0 and the action stays disabled.
		return s.isExclusive(EgressAgentComp.class) && s.getDeepSelected(EgressAgent.class).size() > 0;
	}

	public void run(MerlinApp app, MerlinData data)
	{
		MerlinSelectionModel s = data.selection;
		// BGImage is tested first, then profiles, then occupant groups; if none matches, nothing
		// happens.
		if(s.isExclusive(BGImage.class))
			editBGImage(app, data);
		else if(s.isExclusive(OccProfile.class, OccProfileComp.class))
			editProfiles(app, data);
		else if(isEnabledOccGroup(data))
			editOccGroup(app, data);
	}

	private static void editProfiles(MerlinApp app, MerlinData data)
	{
		OccProfile selectProf = null;
		Set<OccProfile> profSelection = data.selection.getSelected(OccProfile.class);
		// When several profiles are chosen, only the first one in the set's iteration is
		// preselected.
		if(!profSelection.isEmpty())
			selectProf = profSelection.iterator().next();
		EditProfiles.editProfile(app, data, selectProf);
	}


	// Lets checked exceptions from the body propagate without a throws clause.
	@SneakyThrows
	private static void editBGImage(MerlinApp app, MerlinData data)
	{
		Set<BGImage> imgSelection = data.selection.getSelected(BGImage.class);
		if(imgSelection.isEmpty())
			return;
		final BGImage origImage = imgSelection.iterator().next();

		final IntermediateGraphicsXfer igx = new IntermediateGraphicsXfer();

		BGImageDlg dlg = new BGImageDlg(app.getMainFrame(), app.getModelView().getRenderComp(), app.getColorManager(), igx);
		// The dialog works on a clone, so cancelling leaves the original image unchanged.
		dlg.setImage((BGImage)origImage.clone());
		if(dlg.doModal() == 1)
		{
			BGImage newImage = dlg.getImage();
			if(newImage != null)
			{
				data.beginWrite();
				try
				{
					Undo.begin(Intl.__("Edit Image"));
					// Records the original's state for undo before restoreFrom overwrites it.
					Undo.insertUndoEntry_restore(data, origImage);
					origImage.restoreFrom(newImage); // restore into the original image instead of replacing it
					Undo.end(data);
				}
				finally
				{
					data.endWrite();
				}
			}
		}
	}

	private static void editDoor(MerlinApp app, MerlinData data)
	{
		MerlinSelectionModel s = data.selection;
		assert s.isExclusive(EgressDoor.class);

		Set<ICompElement> doors = s.getSelected(ICompElement.class);
		// The door dialog is kept in a static field and rebuilt only when the main frame it
		// belongs to has changed.
		if(dlgEditDoor == null || dlgEditDoor.getOwner() != app.getMainFrame())
			dlgEditDoor = new EditDoorDlg(app.getMainFrame());
		dlgEditDoor.load(doors);
		if(dlgEditDoor.doModal() == 1)
		{
			data.beginWrite();
			dlgEditDoor.store(doors);
			data.endWrite();
		}
	}


	/**
	 *  edits the selected occupant groups
	 */
	private static void editOccGroup(MerlinApp app, MerlinData data)
	{
		Set<EgressAgentComp> occs = data.selection.getSelected(EgressAgentComp.class);

		EditOccGroupDlg dlgEditOccs = new EditOccGroupDlg(app.getActiveFrame(), MerlinApp.getApp().getData());
		dlgEditOccs.load(occs);
		if(dlgEditOccs.doModal() == 1)
		{
			data.beginWrite();
			try
			{
				Undo.begin(Intl.__("Edit Distribution"));
				dlgEditOccs.save();
				Undo.end(data);
			}
			finally
			{
				data.endWrite();
			}
		}
	}

	private static void editGeneric(MerlinApp app, MerlinData data)
	{
		Set<ICompElement> cels = data.selection.getSelected(ICompElement.class);
		// Gathers the selected elements into a temporary composite so CompElementUtil can build
		// one set of editors for all of them; values are saved back only on OK (1).
		Composite comp = new CompositeThatsNotSoHeavyHanded();
		for(ICompElement cel : cels)
			comp.add(cel);

		Map editorMap = CompElementUtil.getEditorMap(comp);
		CompElementUtil.loadValues(comp, editorMap);
		if(CompElementUtil.getEditorDialog(app.getMainFrame(), new ArrayList<>(editorMap.values())).doModal() == 1)
		{
			data.beginWrite();
			CompElementUtil.saveData(comp, editorMap);
			data.endWrite();
		}
	}

	// Overrides both addChildren variants with no-ops, so whatever the base Composite does in
	// those hooks is skipped for this temporary grouping.
	private static class CompositeThatsNotSoHeavyHanded extends Composite
	{
		public CompositeThatsNotSoHeavyHanded()
		{
			super(Intl.__("#selection#"));
		}

		protected <T extends IMerlinObj> void addChildren(Collection<T> c)
		{ // no-op
		}

		protected <T extends IMerlinObj> void addChildren(T... childs)
		{ // no-op
		}
	}
}
