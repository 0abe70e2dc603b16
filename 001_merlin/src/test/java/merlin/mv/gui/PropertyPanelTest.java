/*
 * Drives the selection editor panel of the running app through its Swing widgets and checks the
 * model objects those widgets edit. Each test builds a fresh model through the fixture, selects
 * something, works a field, check box or combo box on the event thread, flushes, and asserts on
 * the model, often running Undo.UI_HOOK_UNDO to show the edit was recorded. The helpers look the
 * panel up again on each use, gather showing components in depth-first order, and type into a
 * field as a user would before firing its "enter" action. Fields and combo boxes are picked by
 * position, so the tests depend on the panel's layout order.
 */
package merlin.mv.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.Test;

import org.jscience.physics.units.SI;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.NodeComboModel;

import melvotra.gui.guiDialog;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.colorscheme.SimpleColorChooser;


/**
 * Job 24: the property panel of the selection edits names, visibility, colour, door width, stair
 * data and an occupant's profile and behaviour, each undoably, and shows a room's area, occupant
 * count and density and a group's occupant count; with nothing selected it offers the floor
 * options and the group that new components go into (the working group).
 */
public class PropertyPanelTest
{
	private static SelectionEditorPanel panel() throws Exception
	{
		// The panel is found under the main frame on every call, not cached, and the assertion
		// makes a missing panel fail here rather than as a NullPointerException later.
		SelectionEditorPanel p = AppFixture.find(AppFixture.app().getMainFrame(), SelectionEditorPanel.class);
		assertNotNull(p);
		return p;
	}

	/** The showing components of the type under c, in layout order. */
	private static <T extends Component> List<T> all(Component c, Class<T> type, List<T> out)
	{
		// Only showing components count, so sections hidden for the current selection do not shift
		// the positions the tests use; a match is added before its children, giving pre-order
		// layout order.
		if (type.isInstance(c) && c.isShowing())
			out.add(type.cast(c));
		// Recursion goes into every container, matching or not, so nested panels are searched too.
		if (c instanceof Container)
			for (Component k : ((Container)c).getComponents())
				all(k, type, out);
		return out;
	}

	/** The panel's fields that write to the selection when Enter is pressed. */
	private static List<JTextField> fields() throws Exception
	{
		// Fields whose action map has no "enter" action are left out, so get(0), get(1) and get(2)
		// in the tests count only the fields that write back.
		List<JTextField> l = new ArrayList<JTextField>();
		for (JTextField f : all(panel(), JTextField.class, new ArrayList<JTextField>()))
			if (f.getActionMap().get("enter") != null)
				l.add(f);
		return l;
	}

	private static void enter(final JTextField f, final String text) throws Exception
	{
		// selectAll then replaceSelection swaps the whole text as typing would; the action is then
		// fired directly with a null event.
		AppFixture.onEdt(new Runnable() { public void run() {
			// as typed
			f.selectAll();
			f.replaceSelection(text);
			f.getActionMap().get("enter").actionPerformed(null);
		} });
		// Flushing after the edit lets the work the action queued finish before the caller asserts
		// on the model.
		AppFixture.flush();
	}

	@Test
	public void editNameVisibilityAndDoorWidth() throws Exception
	{
		MerlinData data = AppFixture.newModel();
		// Two rooms exist, so the name edit must reach only the selected one; index 0 is the name
		// field.
		AppFixture.room(0, 0, 4, 4);
		final EgressRoom room = AppFixture.room(4, 0, 8, 4);
		AppFixture.select(room);
		enter(fields().get(0), "Office");
		assertEquals("Office", room.getName());

		final AbstractButton visible = AppFixture.button(panel(), "Visible");
		// The Visible box starts selected; one click hides the room and undo shows it again.
		assertTrue(visible.isSelected());
		AppFixture.onEdt(new Runnable() { public void run() { visible.doClick(); } });
		AppFixture.flush();
		assertFalse(room.isVisible());
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertTrue(room.isVisible());

		// the colour button opens the colour chooser
		final ColorButton colour = AppFixture.find(panel(), ColorButton.class);
		// The click is posted with invokeLater instead of being awaited, leaving the test thread
		// free to wait for the chooser the click opens; if that dialog is modal the click would
		// not return until it closes.
		EventQueue.invokeLater(new Runnable() { public void run() { colour.doClick(); } });
		final SimpleColorChooser chooser = AppFixture.waitFor(SimpleColorChooser.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			chooser.setColor(Color.RED);
			chooser.getButton(guiDialog.OK).doClick();
		} });
		AppFixture.flush();
		assertEquals(Color.RED, room.getColor());

		// The door lies on x = 4, the edge both rooms share, from y = 1 to y = 3, so its width
		// starts at 2; that is the value undo must restore after "1.5 m".
		EgressDoor door = AppFixture.door(4, 1, 4, 3);
		AppFixture.select(door);
		// the door section's width field follows the name field
		enter(fields().get(1), "1.5 m");
		assertEquals(1.5, door.getWidth(), 1e-9);
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertEquals(2, door.getWidth(), 1e-9);
	}

	@Test
	public void occupantProfileAndWorkingGroup() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		AppFixture.room(0, 0, 4, 4);
		final OccProfile staff = new OccProfile();
		staff.setName("Staff");
		final Behavior wait = new Behavior("Wait Here");
		final GeomComposite<?> wing = new GeomComposite<merlin.data.ICompElement>("Wing");
		// A single write-locked operation adds a profile, a behaviour and a group, each with its
		// delete undo entry registered before the add, between Undo.begin and Undo.end; the
		// finally block releases the lock even if an add throws.
		AppFixture.run(new AMerlinOp() { public void run(MerlinApp app, MerlinData d) {
			d.beginWrite();
			try
			{
				Undo.begin("New");
				AddObject.add(d, d.profiles, d.profiles.getMembers().size(), new OccProfile[] { staff });
				Undo.insertUndoEntry_delete(d, d.behaviors, wait);
				d.behaviors.add(wait);
				Undo.insertUndoEntry_delete(d, d.activeFloor(), wing);
				d.activeFloor().add(wing);
				Undo.end(d);
			}
			finally
			{
				d.endWrite();
			}
		} }, true);
		final EgressAgent occ = AppFixture.occupant(1, 1);
		AppFixture.select(occ);
		final OccEditorPanel occPanel = AppFixture.find(panel(), OccEditorPanel.class);
		assertNotNull(occPanel);
		final JComboBox<?> profiles = AppFixture.find(occPanel, JComboBox.class);
		AppFixture.onEdt(new Runnable() { public void run() { profiles.setSelectedItem(staff); } });
		AppFixture.flush();
		assertSame(staff, occ.getProfile());
		// In the occupant section the first combo box holds profiles and the second holds
		// behaviours.
		final JComboBox<?> behaviors = all(occPanel, JComboBox.class, new ArrayList<JComboBox>()).get(1);
		AppFixture.onEdt(new Runnable() { public void run() { behaviors.setSelectedItem(wait); } });
		AppFixture.flush();
		assertSame(wait, occ.getBehavior());
		AppFixture.run(Undo.UI_HOOK_UNDO);
		// Undo reverts the behaviour to the first behaviour in the model; "Wait Here" was appended
		// after it.
		assertSame(data.behaviors.getMembers().iterator().next(), occ.getBehavior());

		// nothing selected: the floor options and the group for new components
		AppFixture.select();
		// With nothing selected the panel shows the floor options; the check box starts selected
		// and one click turns off FloorSort.AUTO_SELECT_FLOOR.
		final AbstractButton autoSort = AppFixture.button(panel(), "Auto sort egress components");
		assertTrue(autoSort.isSelected());
		AppFixture.onEdt(new Runnable() { public void run() { autoSort.doClick(); } });
		AppFixture.flush();
		assertFalse(data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR));

		Floor floor = data.activeFloor();
		final List<JComboBox> combos = all(panel(), JComboBox.class, new ArrayList<JComboBox>());
		// The last showing combo box is the working group; its items are searched for the
		// CompositeItem wrapping wing, since the item shown is not the group itself.
		final JComboBox group = combos.get(combos.size() - 1);
		assertTrue(group.isEnabled());
		AppFixture.onEdt(new Runnable() { public void run() {
			for (int i = 0; i < group.getItemCount(); i++)
			{
				Object item = group.getItemAt(i);
				if (item instanceof NodeComboModel.CompositeItem && ((NodeComboModel.CompositeItem<?>)item).composite == wing)
					group.setSelectedItem(item);
			}
		} });
		AppFixture.flush();
		assertSame(wing, floor.getWorkingGeomGroup());
		// A room drawn after the choice lands in wing, as the active floor's working group.
		EgressRoom added = AppFixture.room(10, 0, 14, 4);
		assertTrue(wing.contains(added));
	}
	@Test
	public void stairData() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		AppFixture.room(0, 0, 10, 6);
		// The second room stands at height 3, the Z of the stair's second point.
		AppFixture.room(16, 0, 26, 6, 3);
		// the 2-point stair tool's builder: the lower room's right edge to the higher room's left
		final StairBuilder b = new StairBuilder(data, CorridorBuilder.Mode.TWO_POINT);
		AppFixture.onEdt(new Runnable() { public void run() {
			// Points 0 and 2 join the lower room's right edge at x = 10 to the higher room's left
			// edge at x = 16, 3 m up.
			b.setPoint(0, new Point3d(10, 3, 0), true);
			b.setPoint(2, new Point3d(16, 3, 3), true);
			b.finish();
		} });
		AppFixture.flush();
		EgressStair stair = data.floors.getDeepMembers(EgressStair.class).iterator().next();

		// the stair's riser and tread, after the name field
		AppFixture.select(stair);
		// Index 2 is the tread field after the name and riser fields; "30 cm" is stored as 0.3 m.
		enter(fields().get(2), "30 cm");
		assertEquals(0.3, stair.getTreadRun().getValue(SI.METER), 1e-9);
	}

	@Test
	public void roomAreaCountAndDensity() throws Exception
	{
		AppFixture.newModel();
		// A 10 × 6 room gives 60.0 m²; two occupants in it give a density of 2 / 60 = 0.0333333
		// pers/m².
		EgressRoom room = AppFixture.room(0, 0, 10, 6);
		AppFixture.occupant(1, 1);
		AppFixture.occupant(3, 3);
		AppFixture.select(room);
		Thread.sleep(200);
		AppFixture.flush();
		List<String> shown = new ArrayList<String>();
		// All showing fields are read here, not only the editable ones, because the area, count
		// and density appear in text fields.
		for (JTextField f : all(panel(), JTextField.class, new ArrayList<JTextField>()))
			shown.add(f.getText());
		assertTrue(shown.toString(), shown.contains("60.0 m\u00b2"));
		assertTrue(shown.toString(), shown.contains("2"));
		assertTrue(shown.toString(), shown.contains("0.0333333 pers/m\u00b2"));

		// the occupant count of the occupants group
		AppFixture.select(AppFixture.data().agents);
		shown.clear();
		for (JTextField f : all(panel(), JTextField.class, new ArrayList<JTextField>()))
			shown.add(f.getText());
		assertTrue(shown.toString(), shown.contains("2"));
	}
}
