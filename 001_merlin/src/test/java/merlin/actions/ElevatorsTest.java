/*
 * Builds an elevator end to end on the shared app. Two rooms joined by a door are made on one
 * floor, then a floor above with one room covering both. With the elevator's room selected, Create
 * Elevator is run and its dialog accepted. The pickup time of each level is then changed through
 * the Elevator Levels dialog, and a goto elevators action pointing at the new elevator is added to
 * a behaviour. Each edit goes through AppFixture.write or onEdt and is followed by flush before
 * the model is read.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JTable;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.builders.DoorBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.IBehaviorAction;

import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Job 38: Model > Create Elevator on a selected room (NewElevatorDlg), the elevator's level data
 * (the property panel's Edit... button, ElevatorLevelDlg) and a behaviour's goto elevators action.
 */
public class ElevatorsTest
{
	@Test
	public void createElevatorEditLevelsAndGotoIt() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData md = app.getData();
		// The 3 by 3 m elevator room at x 400 to 403 and, next, a neighbour from 403 to 410, so
		// the two share the edge x = 403.
		final EgressRoom room = AppFixture.room(400, 0, 403, 3);
		AppFixture.room(403, 0, 410, 3);
		// the elevator's room needs a door (the door tool's builder, on the shared edge)
		final DoorBuilder door = new DoorBuilder(md);
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				// A 1 m door from y 1 to y 2 on the shared edge, checked as valid before it is
				// added.
				door.setP1(new UnitPoint3D(403, 1, 0, SI.METER));
				door.setP2(new UnitPoint3D(403, 2, 0, SI.METER));
				assertTrue(door.isValidDoor());
				door.addDoor();
			}
		});
		AppFixture.flush();
		assertFalse(room.getDoors().isEmpty());
		// a floor above with a room over both, for the shaft to reach
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				// The second floor, 3 m up.
				NewFloor.createFloor(md, new UnitDouble(3, SI.METER), false, true);
			}
		});
		// Spans x 400 to 410 at 3 m, above both lower rooms, so the shaft has a room to reach on
		// the upper floor.
		AppFixture.room(400, 0, 410, 3, 3);
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.selection.set(room);
			}
		});
		// Counted first so exactly one new elevator is expected after OK.
		final int before = md.elevators.getDeepMembers(Elevator.class).size();
		assertTrue(CreateElevator.UI_HOOK.isEnabled());
		CreateElevator.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("New Elevator");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
		Collection<Elevator> elevs = md.elevators.getDeepMembers(Elevator.class);
		assertEquals(before + 1, elevs.size());
		// Ends with the last elevator of the collection, taken to be the new one.
		Elevator elev = null;
		for (Elevator e : elevs)
			elev = e;
		assertFalse(elev.getLevelData().isEmpty());

		// level data: select the elevator, Edit... in its property panel, new pickup time, OK
		final Elevator el = elev;
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.selection.set(el);
			}
		});
		// Queued without waiting, because the click opens the Elevator Levels dialog, which is
		// found and closed below.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				AppFixture.button(app.getModelView().getMainPanel(), "Edit...").doClick();
			}
		});
		final JDialog lvl = AppFixture.dialog("Elevator Levels");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				JTable t = AppFixture.find(lvl.getContentPane(), JTable.class);
				// Column 3 of every row gets 7 s; the assertions below read that value back as
				// each level's pickupTime.
				for (int r = 0; r < t.getRowCount(); ++r)
					t.getModel().setValueAt(new UnitDouble(7, SI.SECOND), r, 3);
				((guiDialog) lvl).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
		Map<Floor, Elevator.LevelData> data = el.getLevelData();
		// One level entry for each of the two floors.
		assertEquals(2, data.size());
		for (Elevator.LevelData d : data.values())
			assertEquals(7, d.pickupTime.getValue(SI.SECOND), 1e-9);

		// a behaviour going to the elevator
		final Behavior b = new Behavior("To Lift");
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.behaviors.add(b);
				md.selection.set(b);
			}
		});
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				// The builder works on the selected behaviour b: update(null) prepares it, the
				// destination is the single new elevator, and commit adds the action.
				GotoActionBuilder gb = new GotoActionBuilder(md, GotoActionBuilder.Type.ELEVATORS);
				gb.update(null);
				gb.setElevatorsDest(Collections.singleton(el));
				gb.commit();
			}
		});
		AppFixture.flush();
		// The behaviour's first action has to be a GotoElevators holding exactly that elevator.
		IBehaviorAction a = b.getMembers(IBehaviorAction.class).iterator().next();
		assertEquals(Collections.singleton(el), ((GotoElevators) a).getElevators());
	}
}
