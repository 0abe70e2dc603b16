/*
 * Places occupants through the three paths the UI offers and checks how many land in each room.
 * The occupant tool's dropper adds a single occupant at a point, and the rectangle tool adds a
 * selected group over a room's model. The Add Occupants dialog fills a selected room either by a
 * fixed count or by area per occupant. Each room has its own x range, so points and counts from
 * one part don't reach another. A second test types a name into the occupant tool's panel and
 * resets it afterwards.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.OccupancyPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.unitsystem.SIUS;

import melvotra.geometry.nmt.Model;
import melvotra.gui.guiDialog;
import melvotra.gui.tool.ToolManager;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

import org.jscience.physics.units.SI;

/**
 * Job 34: occupants placed one at a time (occupant tool), as a group in a rectangle (rectangle
 * tool) and in selected rooms by count or by density (Model > Add Occupants..., OccGenerator).
 */
public class PlaceOccupantsTest
{
	/**
	 * Walks every agent, including those nested in groups, and keeps those whose room is this
	 * exact object.
	 */
	private static List<EgressAgent> agentsIn(MerlinData md, EgressRoom room)
	{
		List<EgressAgent> l = new ArrayList<EgressAgent>();
		for (EgressAgent a : md.agents.getDeepMembers(EgressAgent.class))
			if (a.getRoom() == room)
				l.add(a);
		return l;
	}

	/**
	 * Selects the room, runs Add Occupants and fills its OccupancyPanel with the count rule and
	 * spacing before pressing OK. The count is passed as Object and cast to IOccCount; callers
	 * pass a ConstOccCount or an OccArea.
	 */
	private static void addByDialog(final MerlinApp app, final EgressRoom room, final Object count,
			final int spacing) throws Exception
	{
		final MerlinData md = app.getData();
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.selection.set(room);
			}
		});
		// The action is enabled only when something it accepts is selected, which the room now is.
		assertTrue(AddOccupants.UI_HOOK.isEnabled());
		AddOccupants.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("Add Occupants");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				OccupancyPanel p = AppFixture.find(dlg.getContentPane(), OccupancyPanel.class);
				p.set((merlin.data.egress.agents.IOccCount) count, spacing, md);
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
	}

	@Test
	public void singleGroupAndRooms() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData md = app.getData();
		final ToolManager tools = app.getModelView().getTools();
		// The room spans x 100 to 110 and y 0 to 8, 80 square metres, the area the density case
		// below relies on.
		final EgressRoom room = AppFixture.room(100, 0, 110, 8);

		// single occupant: the tool bar's occupant tool, at a point the pick found in the room
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				AbstractButton b = AppFixture.button(app.getModelView().getMainPanel(), "Add an Occupant");
				b.doClick();
				// Clicking the tool bar button makes the occupant tool current; its dropper holds
				// the placement state.
				NewAgentTool tool = (NewAgentTool) tools.getCurrentTool();
				AgentDropper d = tool.props();
				// (102, 2) lies inside the room, so the pick finds it, canCreate is true, and the
				// dropper's room is this one.
				d.setLocation(new UnitPoint3D(102, 2, 0, SI.METER));
				assertTrue(d.canCreate());
				assertSame(room, d.getRoom());
				d.createAndAddAgent();
			}
		});
		AppFixture.flush();
		List<EgressAgent> in = agentsIn(md, room);
		assertEquals(1, in.size());
		assertEquals(102, in.get(0).getLocation().x, 1e-6);
		// The new occupant is left selected.
		assertTrue(md.selection.isSelected(in.get(0)));

		// rectangular group: 6 occupants spread randomly over the rectangle's part of the room
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				AppFixture.button(app.getModelView().getMainPanel(),
						"Add Rectangular Group of Occupants").doClick();
				NewAgentRectTool tool = (NewAgentRectTool) tools.getCurrentTool();
				AgentRectDropper d = tool.props();
				// Six occupants with spacing 1 fit easily in 80 square metres.
				d.setOccCount(new ConstOccCount(6));
				d.setSpacing(1);
				d.createRect(Arrays.asList(new Model[] { room.getModel() }));
			}
		});
		AppFixture.flush();
		// 1 single occupant plus 6 in the group gives 7.
		assertEquals(7, agentsIn(md, room).size());
		EgressAgentComp group = md.selection.<EgressAgentComp>getSelected(EgressAgentComp.class).iterator().next();
		assertEquals(6, group.getMembers(EgressAgent.class).size());

		// Add Occupants by count, then by density (8 m2 each over 80 m2 gives 10)
		addByDialog(app, room, new ConstOccCount(5), 1);
		// 7 already in the room plus 5 by count gives 12.
		assertEquals(12, agentsIn(md, room).size());
		final EgressRoom room2 = AppFixture.room(120, 0, 130, 8);
		// room2 is also 10 by 8, 80 square metres; at 8 square metres each that gives 80 / 8 = 10
		// occupants.
		addByDialog(app, room2, new OccArea(new UnitDouble(8, SIUS.unit(2))), 1);
		Collection<EgressAgent> dense = agentsIn(md, room2);
		assertEquals(10, dense.size());
		// Occupants placed by the dialog must each get a profile and a behavior.
		for (EgressAgent a : dense) {
			assertNotNull(a.getProfile());
			assertNotNull(a.getBehavior());
		}
	}

	/** Sets the field's text as typing does (the last key's release). */
	private static void type(JTextField f, String text)
	{
		f.setText(text);
		// VK_END with CHAR_UNDEFINED inserts no character, so the text stays as set while
		// listeners for key release still run.
		f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
				KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
	}

	/** The occupant tool's Name field names the next occupant. */
	@Test
	public void occupantToolsName() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final EgressRoom room = AppFixture.room(140, 0, 150, 8);
		// A one-element array lets the anonymous Runnable hand the field to the finally block.
		final JTextField[] name = new JTextField[1];
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				AppFixture.button(app.getModelView().getMainPanel(), "Add an Occupant").doClick();
				name[0] = AppFixture.find(AppFixture.find(app.getModelView().getMainPanel(),
						NewAgentPanel.class), JTextField.class);
				type(name[0], "Alice");
				AgentDropper d = ((NewAgentTool) app.getModelView().getTools().getCurrentTool()).props();
				d.setLocation(new UnitPoint3D(142, 2, 0, SI.METER));
				d.createAndAddAgent();
			}
		});
		AppFixture.flush();
		try {
			assertEquals("Alice", agentsIn(app.getData(), room).get(0).getName());
		} finally {
			// Clears the name again even if the assert fails, so later occupants made with the
			// tool don't carry it.
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					type(name[0], "");
				}
			});
		}
	}
}
