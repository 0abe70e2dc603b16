/*
 * Drives the ModelView through its tool-bar buttons, View menu and dialogs, then inspects the
 * resulting state directly, sometimes through reflection into private fields. The click and menu
 * helpers run on the event thread and then flush, so the effects have settled before any
 * assertion. Actions that open a dialog are started with invokeLater, which leaves the test thread
 * free to wait for that dialog through AppFixture. Several tests change shared application state,
 * such as the camera and the unit system, and restore it in a finally block.
 */
package merlin.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.UnitsAction;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.EgressDispProps;
import merlin.mv.tools.MeasureTool;
import merlin.treeview.Model;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import melvotra.gui.guiDialog;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.units.UnitDouble;

/**
 * Jobs 39-43, the model view's side: cameras and navigation tools from its tool bars, display
 * options, origin and snap grid, SI/English units and the measure tool.
 */
public class ModelViewJobsTest
{
	private static ModelView mv() throws Exception
	{
		return AppFixture.app().getModelView();
	}

	/**
	 * Presses the main panel's button found by tooltip or text, then flushes. mv() throws a
	 * checked exception, which a Runnable cannot pass on, so it is rethrown as an AssertionError.
	 */
	private static void click(final String tipOrText) throws Exception
	{
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				try {
					AppFixture.button(mv().getMainPanel(), tipOrText).doClick();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		AppFixture.flush();
	}

	/**
	 * Searches depth first and returns the first item with the given text, looking into submenus
	 * too. JMenu.getItem returns null for entries that are not menu items, such as separators,
	 * hence the null check. Returns null when nothing matches.
	 */
	private static JMenuItem menuItem(JMenu m, String text)
	{
		for (int i = 0; i < m.getItemCount(); ++i) {
			JMenuItem it = m.getItem(i);
			if (it != null && text.equals(it.getText()))
				return it;
			if (it instanceof JMenu) {
				JMenuItem sub = menuItem((JMenu) it, text);
				if (sub != null)
					return sub;
			}
		}
		return null;
	}

	private static void menu(final String text) throws Exception
	{
		menu(null, text);
	}

	/** Clicks the View menu's item, in the given submenu if not null. */
	private static void menu(final String sub, final String text) throws Exception
	{
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				try {
					// With no submenu named, the search starts from the View menu itself;
					// otherwise the named submenu is found first and cast to JMenu.
					JMenu m = sub == null ? mv().getMainMenu() : (JMenu) menuItem(mv().getMainMenu(), sub);
					menuItem(m, text).doClick();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		AppFixture.flush();
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// would throw NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Camera cam() throws Exception
	{
		return mv().getMainScene().getCamera();
	}

	/** Job 39: the four cameras and the navigation tools, reset to the selection. */
	@Test
	public void camerasAndNavigation() throws Exception
	{
		final MerlinData md = AppFixture.app().getData();
		// The room's centre is (605, 4, 0), which the reset check below projects to the screen.
		final EgressRoom room = AppFixture.room(600, 0, 610, 8);
		click("Top View");
		assertTrue(cam() instanceof OrthoCamera);
		assertEquals(new Vector3d(0, 0, -1), cam().getViewVector());
		click("Front View");
		assertEquals(new Vector3d(0, 1, 0), cam().getViewVector());
		// tools that pick on the floor are off when looking along it
		assertFalse(AppFixture.button(mv().getMainPanel(), "Add an Occupant").isEnabled());
		click("Left View");
		assertEquals(new Vector3d(1, 0, 0), cam().getViewVector());
		click("Perspective View");
		assertTrue(cam() instanceof PerspectiveCamera);
		assertTrue(AppFixture.button(mv().getMainPanel(), "Add an Occupant").isEnabled());

		Tool before = mv().getTools().getCurrentTool();
		// Each navigation tool must replace the one before it and leave its own button selected.
		for (String tip : new String[] { "Roam", "Pan View", "Zoom", "Zoom Box", "3D Orbit Navigation" }) {
			click(tip);
			Tool t = mv().getTools().getCurrentTool();
			assertNotEquals(tip, before, t);
			assertTrue(tip, AppFixture.button(mv().getMainPanel(), tip).isSelected());
			before = t;
		}

		// reset to the selected room: its centre comes to the middle of the view
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.selection.set(room);
			}
		});
		click("Reset To Selection");
		// (605, 4) lies midway between x 600 and 610 and y 0 and 8, so after the reset it should
		// fall within 2 pixels of the render component's centre.
		Point3d c = mv().getMainView().worldToScreen(new Point3d(605, 4, 0));
		Component rc = mv().getRenderComp();
		assertEquals(rc.getWidth() / 2.0, c.x, 2);
		assertEquals(rc.getHeight() / 2.0, c.y, 2);
	}

	/** Job 40: wireframe, textures, outlines, agents' look, colour scheme, room colouring. */
	@Test
	public void displayOptions() throws Exception
	{
		final ModelView mv = mv();
		click("Perspective View");
		click("Use Wireframe Rendering for Imported Geometry");
		assertTrue(mv.getImportedGeomScene().getDrawProps().drawWireframe());
		assertFalse(mv.getMainScene().getDrawProps().drawWireframe());
		// with wireframe, the solid-only options are off
		assertFalse(AppFixture.button(mv.getMainPanel(), "Show Textures").isEnabled());
		click("Use Solid Rendering for Imported Geometry");
		assertFalse(mv.getImportedGeomScene().getDrawProps().drawWireframe());
		// The texture and outline flags are read before each click, so the toggle is checked from
		// whatever state the earlier tests left.
		boolean tex = mv.getImportedGeomScene().getDrawProps().showTextures();
		click("Show Textures");
		assertEquals(!tex, mv.getImportedGeomScene().getDrawProps().showTextures());
		boolean outl = mv.getImportedGeomScene().getDrawProps().drawOutlines();
		click("Show Object Outlines for Imported Geometry");
		assertEquals(!outl, mv.getImportedGeomScene().getDrawProps().drawOutlines());

		menu("Show as Disks");
		assertTrue(menuItem(mv.getMainMenu(), "Show as Disks").isSelected());
		assertFalse(menuItem(mv.getMainMenu(), "Show as Cylinders").isSelected());

		menu("Color Rooms", "By Occupant Density");
		assertSame(EgressDispProps.ColorBy.OCC_DENSITY, ((EgressDispProps) mv.getDisplayProps()).getColorBy());
		menu("Color Rooms", "Default");
		assertSame(EgressDispProps.ColorBy.SET_COLOR, ((EgressDispProps) mv.getDisplayProps()).getColorBy());

		MerlinColors colors = mv.getColors();
		String cur = colors.getCurrentColorScheme().getName();
		// other ends up as the last scheme whose name differs from the current one; with only one
		// scheme available, that part of the test is skipped.
		String other = null;
		for (String s : colors.getAvailableSchemes())
			if (!s.equals(cur))
				other = s;
		if (other != null) {
			final JMenu schemes = (JMenu) menuItem(mv.getMainMenu(), "Color Scheme");
			final String pick = other;
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					schemes.setSelected(true); // the menu fills itself when opened
					menuItem(schemes, pick).doClick();
				}
			});
			assertEquals(other, colors.getCurrentColorScheme().getName());
			// Puts the original scheme back for the tests that follow.
			colors.setCurrentColorScheme(cur);
		}
	}

	/** Job 41: in the top view the origin and the snap grid show and snap; Edit Snap Grid. */
	@Test
	public void originAndSnapGrid() throws Exception
	{
		final ModelView mv = mv();
		final MerlinData md = AppFixture.app().getData();
		click("Top View");
		// The snapper is read from a private field; the same object is passed to snaps for each
		// check.
		GridSnapper grid = (GridSnapper) field(mv, "d_gridSnapper");
		assertTrue(snaps(md, grid));
		assertFalse((Boolean) field(grid, "d_originOnly"));
		// Hiding the grid sets d_originOnly, so the snapper stays registered for the origin alone;
		// hiding the origin as well takes it out entirely.
		menu("Show Snap Grid"); // off: only the origin snaps
		assertTrue(snaps(md, grid));
		assertTrue((Boolean) field(grid, "d_originOnly"));
		menu("Show Origin"); // off: nothing
		assertFalse(snaps(md, grid));
		menu("Show Origin");
		menu("Show Snap Grid");
		assertTrue(snaps(md, grid));

		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try {
					menuItem(mv().getMainMenu(), "Edit Snap Grid...").doClick();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		final JDialog dlg = AppFixture.dialog("Edit Snap Grid");
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				// The spacing is typed with its unit, as the field parses it.
				AppFixture.find(dlg.getContentPane(), JTextField.class).setText("0.25 m");
				((guiDialog) dlg).getButton(guiDialog.OK).doClick();
			}
		});
		AppFixture.flush();
		assertEquals(0.25, grid.getSpacing().getValue(SI.METER), 1e-9);
		click("Perspective View");
		// Leaving the top view removes the grid from the locator even though both menu options are
		// back on.
		assertFalse(snaps(md, grid));
	}

	/** whether the grid snapper is among the locator's snapping objects (it has no finite bounds) */
	private static boolean snaps(MerlinData md, GridSnapper grid) throws Exception
	{
		// Reads the locator's private d_infinite set, where objects without finite bounds are held
		// apart from those with bounds.
		return ((java.util.Set<?>) field(md.geomLocation.getLocator(), "d_infinite")).contains(grid);
	}

	/** Jobs 42 and 43: a measurement in the top view, reported in SI and then English units. */
	@Test
	public void measureInSIAndEnglishUnits() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		AppFixture.room(700, 0, 710, 8);
		click("Top View");
		try {
			// From (701, 1) to (704, 5) the offsets are 3 and 4, so the distance is 5 m.
			assertEquals("5.0 m", measure(new Point3d(701, 1, 0), new Point3d(704, 5, 0)));
			menu("Units", "English");
			assertSame(EnglishUS.getInstance(), app.getData().getUnitSystem());
			assertTrue(UnitsAction.ENGLISH_ACTION.isSelected());
			assertFalse(UnitsAction.SI_ACTION.isSelected());
			String ft = measure(new Point3d(701, 1, 0), new Point3d(704, 5, 0));
			// 5 m / 0.3048 m per foot is about 16.404 ft, so only the leading digits and the unit
			// suffix are checked.
			assertTrue(ft, ft.startsWith("16.4") && ft.endsWith(" ft"));
		} finally {
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					// Selecting the SI action switches the data's unit system back, which the
					// following assertion confirms.
					UnitsAction.SI_ACTION.setSelected(true);
				}
			});
			AppFixture.flush();
			assertSame(SIUS.getInstance(), app.getData().getUnitSystem());
			click("Perspective View");
		}
	}

	/** Job 42: a floor without a name is labelled in the tree with its height in the units chosen. */
	@Test
	public void floorLabelsInTheTreeFollowTheUnits() throws Exception
	{
		final MerlinData md = AppFixture.newModel();
		final Floor floor = md.activeFloor();
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				floor.setWorkingZ(new UnitDouble(2.5, SI.METER));
			}
		});
		final TreeView tv = AppFixture.app().getTreeView();
		try {
			menu("Units", "English");
			// A height of 2.5 m / 0.3048 m per foot is about 8.2021 ft, which appears in the
			// derived name.
			assertEquals("Floor 8.2021 ft", floor.getName());
			// the tree's row is as wide as the label now drawn in it
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					TreePath path = ((Model) tv.getModel()).getPath(floor);
					Component c = tv.getCellRenderer().getTreeCellRendererComponent(tv, floor, false,
							tv.isExpanded(path), false, tv.getRowForPath(path), false);
					// The renderer's preferred width for the new label must match the row's
					// laid-out width, so the row was resized when the label changed.
					assertEquals(c.getPreferredSize().width, tv.getPathBounds(path).width);
				}
			});
		} finally {
			menu("Units", "SI");
		}
	}

	/** Picks a and b with the measure tool (left clicks), ends with a right click; the result. */
	private static String measure(Point3d a, Point3d b) throws Exception
	{
		click("Take a measurement");
		final MeasureTool tool = (MeasureTool) mv().getTools().getCurrentTool();
		final Component rc = mv().getRenderComp();
		final Point3d sa = mv().getMainView().worldToScreen(a), sb = mv().getMainView().worldToScreen(b);
		// The events are sent later on the event thread, so the test thread is free to wait for
		// the result dialog below.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				for (Point3d s : new Point3d[] { sa, sb }) {
					// Screen positions are rounded to whole pixels, and each press and release
					// reuses the coordinates of the move that came before it.
					MouseEvent m = new MouseEvent(rc, MouseEvent.MOUSE_MOVED, 0, 0, (int) Math.round(s.x),
							(int) Math.round(s.y), 0, false, MouseEvent.NOBUTTON);
					tool.mouseMoved(m);
					tool.mousePressed(new MouseEvent(rc, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
							m.getX(), m.getY(), 1, false, MouseEvent.BUTTON1));
					tool.mouseReleased(new MouseEvent(rc, MouseEvent.MOUSE_RELEASED, 0, 0, m.getX(), m.getY(), 1,
							false, MouseEvent.BUTTON1));
				}
				// The right click at the second point ends the measurement and opens the result
				// dialog.
				tool.mousePressed(new MouseEvent(rc, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
						(int) sb.x, (int) sb.y, 1, false, MouseEvent.BUTTON3));
				tool.mouseReleased(new MouseEvent(rc, MouseEvent.MOUSE_RELEASED, 0, 0, (int) sb.x, (int) sb.y, 1,
						false, MouseEvent.BUTTON3));
			}
		});
		final JDialog dlg = AppFixture.dialog("Measurement Result");
		final String[] msg = new String[1];
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				JOptionPane p = AppFixture.find(dlg.getContentPane(), JOptionPane.class);
				msg[0] = String.valueOf(p.getMessage());
				// Hiding and then disposing the dialog closes it, so later tests do not find it.
				dlg.setVisible(false);
				dlg.dispose();
			}
		});
		AppFixture.flush();
		assertTrue(msg[0], msg[0].startsWith("Total measurement = "));
		// Returns only the value and unit after the fixed prefix, for example "5.0 m".
		return msg[0].substring("Total measurement = ".length());
	}
}
