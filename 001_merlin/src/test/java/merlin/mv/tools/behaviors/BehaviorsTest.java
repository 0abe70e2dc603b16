/*
 * Drives the behavior editing GUI through AppFixture. A behavior is made with the New Behavior
 * dialog. Actions are added by clicking an item in the property panel's drop-down menu, filling
 * the started tool's builder and pressing Add, and the behavior's members are then checked. GUI
 * work runs on the event thread through onEdt or invokeLater, and flush is called before the model
 * is read. Modal dialogs are found by title with AppFixture.dialog, and message answers are set up
 * with answer before the step that shows the message. Other tests cover undo and redo of adding a
 * behavior, and a room chooser refusing an empty choice.
 */
package merlin.mv.tools.behaviors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.NewBehavior;
import merlin.actions.Undo;
import merlin.builders.GotoActionBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.DropDownButton;
import merlin.gui.RoomChooser;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import melvotra.gui.guiDialog;
import melvotra.gui.tool.ToolManager;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Job 37: Model > Add a Behavior... (NewBehaviorDlg), then its actions from the property panel's
 * buttons: goto waypoint, goto rooms and wait (GotoActionBuilder, WaitActionBuilder), each added
 * with the panel's Add button. Goto elevators is in the elevator test.
 */
public class BehaviorsTest
{
	/** Starts the tool of the panel button, lets set() fill its builder, then presses Add. */
	private static void addAction(final MerlinApp app, final String button, final Setter set) throws Exception
	{
		// The panel lookup, the menu click and the Add press run in one event-thread task, so the
		// tool started by the menu item is still current when its builder is read.
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				ToolManager tools = app.getModelView().getTools();
				// the panel's drop-down button lists the actions in its menu
				DropDownButton dd = AppFixture.find(app.getModelView().getMainPanel(), DropDownButton.class);
				assertTrue(dd.isEnabled());
				// The item is found by its label in the popup menu, which is never shown; doClick
				// fires its action directly.
				AbstractButton item = AppFixture.button(menuOf(dd), button);
				item.doClick();
				// The menu item's action is expected to make a BehaviorActionTool current; the
				// cast fails if another kind of tool is current.
				BehaviorActionTool<?> tool = (BehaviorActionTool<?>) tools.getCurrentTool();
				set.set(tool.props());
				// A builder that set left incomplete fails here, before Add is pressed.
				assertTrue(tool.props().isValid());
				AppFixture.button(app.getModelView().getMainPanel(), "Add").doClick();
			}
		});
		// Lets the work queued by Add finish before the caller checks the behavior.
		AppFixture.flush();
	}

	/** The drop-down button's menu (what its click shows). */
	private static JPopupMenu menuOf(DropDownButton dd)
	{
		try {
			// d_menu is private in DropDownButton, so it is read by reflection; renaming that
			// field breaks this only at run time.
			Field f = DropDownButton.class.getDeclaredField("d_menu");
			f.setAccessible(true);
			return (JPopupMenu) f.get(dd);
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field fails the test as an assertion instead of a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/**
	 * Lets each addAction call fill the builder its own way; the builder arrives as Object and
	 * each implementation casts it.
	 */
	private interface Setter
	{
		void set(Object builder);
	}

	@Test
	public void newBehaviorWithGotoAndWaitActions() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData md = app.getData();
		final EgressRoom room = AppFixture.room(300, 0, 310, 8);
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				// With the behaviors group selected, New Behavior is expected to be enabled, as
				// the next line asserts.
				md.selection.set(md.behaviors);
			}
		});
		assertTrue(NewBehavior.UI_HOOK.isEnabled());
		NewBehavior.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("New Behavior");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				AppFixture.find(dlg.getContentPane(), JTextField.class).setText("Meet Up");
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
		// After OK the new behavior is the selection, which is how the test gets hold of it.
		Behavior b = md.selection.<Behavior>getSelected(Behavior.class).iterator().next();
		assertEquals("Meet Up", b.getName());

		// The waypoint at (305, 4, 0) m is set against the room made above, with the direction (0,
		// 0, 1).
		addAction(app, "Add Goto Waypoint...", new Setter()
		{
			public void set(Object builder)
			{
				((GotoActionBuilder) builder).setWaypointDest(room, new Vector3d(0, 0, 1),
						new UnitPoint3D(305, 4, 0, SI.METER));
			}
		});
		// the new action is selected: the next ones go after it
		addAction(app, "Add Goto Rooms...", new Setter()
		{
			public void set(Object builder)
			{
				((GotoActionBuilder) builder).setRoomsDest(Collections.singleton(room));
			}
		});
		addAction(app, "Add Wait...", new Setter()
		{
			public void set(Object builder)
			{
				((WaitActionBuilder) builder).setTime(new UnitDouble(30, SI.SECOND));
			}
		});

		// The three actions are expected in the order they were added: waypoint, rooms, wait.
		List<IBehaviorAction> acts = new ArrayList<IBehaviorAction>(b.getMembers(IBehaviorAction.class));
		assertEquals(3, acts.size());
		GotoWaypoint wp = (GotoWaypoint) acts.get(0);
		assertNotNull(wp);
		assertSame(room, ((GotoRooms) acts.get(1)).getRooms().iterator().next());
		// The Wait keeps the 30 s given to its builder, compared within 1e-9.
		assertEquals(30, ((Wait) acts.get(2)).getWaitTime().getValue(SI.SECOND), 1e-9);
	}

	/** Adds a behavior of the given name with Model > Add a Behavior... */
	private static void newBehavior(final MerlinData md, final String name) throws Exception
	{
		AppFixture.select(md.behaviors);
		NewBehavior.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("New Behavior");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				AppFixture.find(dlg.getContentPane(), JTextField.class).setText(name);
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
	}

	/** The names of the model's behaviors. */
	private static List<String> behaviorNames(MerlinData md)
	{
		List<String> names = new ArrayList<String>();
		for (Behavior b : md.behaviors.getMembers(Behavior.class))
			names.add(b.getName());
		return names;
	}

	/** Job 14 for Add a Behavior: Undo takes back the last one only, Redo brings it back. */
	@Test
	public void undoAndRedoAddABehavior() throws Exception
	{
		final MerlinData md = AppFixture.newModel();
		newBehavior(md, "Meet Up");
		newBehavior(md, "Wait Here");
		// One Undo takes back only the second add; the first behavior stays.
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertTrue(behaviorNames(md).contains("Meet Up"));
		assertFalse(behaviorNames(md).contains("Wait Here"));
		// Redo brings the undone behavior back.
		AppFixture.run(Undo.UI_HOOK_REDO);
		assertTrue(behaviorNames(md).contains("Wait Here"));
	}

	/**
	 * A goto rooms action's Rooms chooser: Choose with no room ticked is refused (OK warns and the
	 * dialog stays open), and Cancel then leaves the chosen rooms as they were.
	 */
	@Test
	public void chooseWithNoRoomTickedIsRefused() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData md = AppFixture.newModel();
		final EgressRoom room = AppFixture.room(0, 0, 10, 8);
		newBehavior(md, "Go There");
		Behavior b = md.selection.<Behavior>getSelected(Behavior.class).iterator().next();
		addAction(app, "Add Goto Rooms...", new Setter()
		{
			public void set(Object builder)
			{
				((GotoActionBuilder) builder).setRoomsDest(Collections.singleton(room));
			}
		});
		// The goto rooms action just added; selecting it puts its RoomChooser into the main panel.
		final GotoRooms go = b.getMembers(GotoRooms.class).iterator().next();
		AppFixture.select(go);
		final RoomChooser ch = AppFixture.find(app.getModelView().getMainPanel(), RoomChooser.class);
		assertSame(room, ch.getRooms().iterator().next());
		// the chooser's link opens its modal dialog
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				JEditorPane link = AppFixture.find(ch, JEditorPane.class);
				// The event carries no URL; the test relies on the activation alone to open the
				// Rooms dialog.
				link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null));
			}
		});
		final JDialog dlg = AppFixture.dialog("Rooms");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				// Choose shows the table of rooms, and the first column of every row is then set
				// to false so that no room is ticked.
				AppFixture.button(dlg.getContentPane(), "Choose").doClick();
				JTable t = AppFixture.find(dlg.getContentPane(), JTable.class);
				for (int i = 0; i < t.getRowCount(); i++)
					t.setValueAt(Boolean.FALSE, i, 0);
			}
		});
		// The answer is set up before OK is pressed so that it can reply to the warning that OK
		// shows.
		Future<String> warn = AppFixture.answer("OK");
		// OK is pressed through invokeLater rather than onEdt because it shows a modal warning,
		// and the test thread must stay free.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
		// The refused OK leaves the chooser's single room unchanged and keeps the dialog open.
		assertEquals(1, ch.getRooms().size());
		assertTrue(dlg.isShowing());
		// The warning's text comes back from the answered message, waiting up to 60 seconds.
		assertEquals("Choose at least one object.", warn.get(60, TimeUnit.SECONDS));
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				((guiDialog) dlg).getButton(guiDialog.CANCEL).doClick();
			}
		});
		AppFixture.flush();
		// Cancel closes the dialog, and both the chooser and the action keep the original room.
		assertFalse(dlg.isShowing());
		assertEquals(1, ch.getRooms().size());
		assertSame(room, go.getRooms().iterator().next());
	}
}
