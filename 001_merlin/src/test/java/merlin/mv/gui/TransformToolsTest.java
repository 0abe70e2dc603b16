/*
 * Puts one room through the move, rotate, mirror and copy tool panels and then the Set Z dialog,
 * each step starting from the room the previous one produced, so every expected box follows from
 * the ones before. Tool values go into the tool's manipulator through props() on the event thread;
 * the panel button with the matching label is then clicked and the model re-read. A second test
 * moves a stair placed on a room's edge far away and checks that the stair and the room no longer
 * refer to each other.
 */
package merlin.mv.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.SetZAction;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.MerlinUDF;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.TranslateTool;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Job 30: the transform tools' panels (values entered, then the panel's Move / Copy/Move,
 * Rotate and Mirror buttons) move, copy, rotate and mirror the selected room; Set Z... moves it
 * to a height.
 */
public class TransformToolsTest
{
	private static void pressPanelButton(final MerlinApp app, final String text) throws Exception
	{
		// The lookup and click run together on the event thread; the first showing button whose
		// text matches exactly is clicked, and an IllegalStateException follows if none matches.
		AppFixture.onEdt(new Runnable() { public void run() {
			for (AbstractButton b : AppFixture.all(app.getModelView().getMainPanel(), AbstractButton.class)) {
				if (text.equals(b.getText()) && b.isShowing()) {
					b.doClick();
					return;
				}
			}
			throw new IllegalStateException("no button " + text);
		} });
		AppFixture.flush();
	}

	/**
	 * Same lookup as pressPanelButton but without clicking, used to read a toggle's selected
	 * state.
	 */
	private static AbstractButton panelButton(MerlinApp app, String text)
	{
		for (AbstractButton b : AppFixture.all(app.getModelView().getMainPanel(), AbstractButton.class)) {
			if (text.equals(b.getText()) && b.isShowing())
				return b;
		}
		throw new IllegalStateException("no button " + text);
	}

	/**
	 * Only X and Y extents are compared, to within 1e-6, with the box text as the failure message.
	 */
	private static void assertBox(AABox box, double x0, double y0, double x1, double y1)
	{
		assertEquals(box.toString(), x0, box.getMinX(), 1e-6);
		assertEquals(box.toString(), y0, box.getMinY(), 1e-6);
		assertEquals(box.toString(), x1, box.getMaxX(), 1e-6);
		assertEquals(box.toString(), y1, box.getMaxY(), 1e-6);
	}

	/**
	 * Depth-first search returning the first MerlinUDF found, or null when the subtree holds none.
	 */
	private static MerlinUDF field(Container c)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof MerlinUDF)
				return (MerlinUDF)k;
			if (k instanceof Container && field((Container)k) != null)
				return field((Container)k);
		}
		return null;
	}

	@Test
	public void moveCopyRotateMirrorSetZ() throws Exception
	{
		AppFixture.newModel();
		final MerlinApp app = AppFixture.app();
		// The room starts as the 4 × 3 box from (0, 0) to (4, 3).
		AppFixture.room(0, 0, 4, 3);
		EgressRoom room = AppFixture.rooms().get(0);

		// move by (10, 0, 0)
		AppFixture.select(room);
		final TranslateTool move = AppFixture.pickTool(TranslateTool.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			move.props().setMoveVec(new UnitPoint3D(10, 0, 0, SI.METER));
		} });
		// Move shifts without copying, so one room remains, now from (10, 0) to (14, 3).
		pressPanelButton(app, "Move");
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());
		assertBox(rooms.get(0).getBounds(), 10, 0, 14, 3);

		// rotate 90 degrees about its centre
		AppFixture.select(rooms.toArray());
		final RotateTool rotate = AppFixture.pickTool(RotateTool.class);
		// Center puts the pivot at the box centre (12, 1.5); a 90° turn makes the room 3 wide and
		// 4 deep about it, so X runs 10.5 to 13.5 and Y runs -0.5 to 3.5.
		pressPanelButton(app, "Center");
		AppFixture.onEdt(new Runnable() { public void run() {
			RotateManip m = rotate.props();
			m.setAngle(new UnitDouble(90, NonSI.DEGREE_ANGLE));
		} });
		pressPanelButton(app, "Rotate");
		rooms = AppFixture.rooms();
		assertBox(rooms.get(0).getBounds(), 10.5, -0.5, 13.5, 3.5);

		// mirror in the plane x = 20
		AppFixture.select(rooms.toArray());
		final MirrorTool mirror = AppFixture.pickTool(MirrorTool.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			MirrorManip m = mirror.props();
			// Coefficients (1, 0, 0, -20) give x - 20 = 0, the plane x = 20; mirroring sends 10.5
			// to 29.5 and 13.5 to 26.5 while Y stays.
			m.setPlane(new Plane3d(1, 0, 0, -20));
		} });
		AppFixture.flush();
		// the panel shows the plane as axis-aligned, and keeps Custom once it is chosen
		assertTrue("Axis-aligned", panelButton(app, "Axis-aligned").isSelected());
		AppFixture.onEdt(new Runnable() { public void run() { panelButton(app, "Custom").doClick(); } });
		AppFixture.flush();
		assertTrue("Custom", panelButton(app, "Custom").isSelected());
		pressPanelButton(app, "Mirror");
		rooms = AppFixture.rooms();
		assertBox(rooms.get(0).getBounds(), 26.5, -0.5, 29.5, 3.5);

		// two copies, 5 apart in y
		AppFixture.select(rooms.toArray());
		final TranslateTool copy = AppFixture.pickTool(TranslateTool.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			TranslateManip m = copy.props();
			// Two copies stepped 5 apart leave three rooms; the last sits 10 higher in Y, -0.5 +
			// 10 = 9.5 to 3.5 + 10 = 13.5.
			m.setNumCopies(2);
			m.setMoveVec(new UnitPoint3D(0, 5, 0, SI.METER));
		} });
		pressPanelButton(app, "Copy/Move");
		rooms = AppFixture.rooms();
		assertEquals(3, rooms.size());
		assertBox(rooms.get(2).getBounds(), 26.5, 9.5, 29.5, 13.5);

		// Set Z... to 2.5 m (absolute)
		EgressRoom lifted = rooms.get(1);
		AppFixture.select(lifted);
		AppFixture.runHook(SetZAction.UI_HOOK);
		// The dialog step puts 2.5 m into the dialog's first value field before OK is pressed.
		AppFixture.pressInDialog("Set Z", "OK", new AppFixture.DialogStep() {
			public void look(JDialog dlg) {
				field(dlg.getContentPane()).setValue(new UnitDouble(2.5, SI.METER));
			}
		});
		AppFixture.flush();
		rooms = AppFixture.rooms();
		assertEquals(3, rooms.size());
		// Only the lifted room's bottom is at 2.5; the other two stay at Z 0.
		for (EgressRoom r : rooms)
			assertEquals(r.getName(), r == lifted ? 2.5 : 0, r.getBounds().getMinZ(), 1e-6);
	}

	@Test
	public void movedStairDropsItsRoom() throws Exception
	{
		AppFixture.newModel();
		final MerlinApp app = AppFixture.app();
		EgressRoom room = AppFixture.room(0, 0, 10, 6);
		AppFixture.topViewOfAll();
		MerlinTool stair = AppFixture.pickTool(NewStairTool1Pt.class);
		// One click at (0, 3), on the room's left edge, places a stair whose first room is that
		// room.
		AppFixture.click(stair, 1, new Point3d(0, 3, 0));
		AppFixture.flush();
		EgressCorridor c = app.getData().floors.getDeepMembers(EgressCorridor.class).iterator().next();
		assertSame(room, c.getRoom1());

		// moved 50 m away, the stair no longer touches the room
		AppFixture.select(c);
		final TranslateTool move = AppFixture.pickTool(TranslateTool.class);
		AppFixture.onEdt(new Runnable() { public void run() {
			move.props().setMoveVec(new UnitPoint3D(0, 50, 0, SI.METER));
		} });
		// After a 50 m move in Y the stair is fetched from the model again; both room links must
		// be empty and the room must not list it among its connections.
		pressPanelButton(app, "Move");
		c = app.getData().floors.getDeepMembers(EgressCorridor.class).iterator().next();
		assertNull(c.getRoom1());
		assertNull(c.getRoom2());
		assertFalse(room.getConnections().contains(c));
	}
}
