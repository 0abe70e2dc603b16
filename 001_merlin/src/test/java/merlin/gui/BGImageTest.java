package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.AddBGImage;
import merlin.data.image.BGImage;

import org.jscience.physics.units.SI;

import melvotra.gui.guiIntField;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitDouble;

/**
 * Job 33: Add a Background Image...: the file chooser, then the dialog, where the anchor point and
 * the points A and B are clicked on the image, the anchor's model location, the A-B distance and
 * the opacity typed in; the image lands in the model with that placement, scale and opacity.
 */
public class BGImageTest
{
	/** Presses the dialog's tool button, then clicks the image at (x, y) with that tool. */
	private static void clickWith(JDialog dlg, String toolName, double x, double y)
	{
		for (AbstractButton b : AppFixture.all(dlg.getContentPane(), AbstractButton.class)) {
			// The button is found by its action's "Name" value. If no tool matches, the method
			// throws instead of clicking nothing.
			if (b.getAction() instanceof ToolManager.ToolAction && toolName.equals(b.getAction().getValue("Name"))) {
				b.doClick();
				CursorTool t = (CursorTool)((ToolManager.ToolAction)b.getAction()).getTool();
				Point3d p = new Point3d(x, y, 0);
				Component comp = t.getAttachedComponent();
				// Move, press and release all happen at one point and make a single click. The
				// move comes first so the pointer is already at p when the press arrives.
				t.mouseMoved(AppFixture.mouse(t.getView(), comp, MouseEvent.MOUSE_MOVED, 0, p));
				t.mousePressed(AppFixture.mouse(t.getView(), comp, MouseEvent.MOUSE_PRESSED, 1, p));
				t.mouseReleased(AppFixture.mouse(t.getView(), comp, MouseEvent.MOUSE_RELEASED, 1, p));
				return;
			}
		}
		throw new IllegalStateException("no tool " + toolName);
	}

	/** Types the value into the field and commits it with Enter. */
	private static void enter(MerlinUDF f, UnitDouble v)
	{
		f.setValue(v);
		f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
	}

	@Test
	public void addAnchorScaleOpacity() throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		final File png = File.createTempFile("bgimage", ".png");
		png.deleteOnExit();
		// A blank 200 x 100 image. Every click below, at x 20 or 120 and y 30, falls inside it.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);

		Future<?> op = AddBGImage.UI_HOOK.run();
		final JDialog chooser = AppFixture.dialog(new Predicate<JDialog>() {
			public boolean test(JDialog d) {
				return !AppFixture.all(d.getContentPane(), JFileChooser.class).isEmpty();
			}
		});
		AppFixture.onEdt(new Runnable() { public void run() {
			JFileChooser fc = AppFixture.all(chooser.getContentPane(), JFileChooser.class).get(0);
			fc.setSelectedFile(png);
			fc.approveSelection();
		} });

		final JDialog bgDlg = AppFixture.dialog(new Predicate<JDialog>() {
			public boolean test(JDialog d) {
				return "Configure Background Image".equals(d.getTitle());
			}
		});
		// the image tools are enabled once the dialog has taken the image
		final boolean[] ready = { false };
		// Polls at most 100 times, 100 ms apart, which gives the dialog about 10 seconds to take
		// the image.
		for (int i = 0; i < 100 && !ready[0]; i++) {
			AppFixture.onEdt(new Runnable() { public void run() {
				for (AbstractButton b : AppFixture.all(bgDlg.getContentPane(), AbstractButton.class)) {
					if (b.getAction() instanceof ToolManager.ToolAction
							&& "Choose Anchor Point".equals(b.getAction().getValue("Name")) && b.isEnabled())
						ready[0] = true;
				}
			} });
			Thread.sleep(100);
		}
		// a dialog left open would block the worker for the tests after this one
		if (!ready[0])
			AppFixture.onEdt(new Runnable() { public void run() { bgDlg.dispose(); } });
		assertTrue("the dialog took the image", ready[0]);
		AppFixture.onEdt(new Runnable() { public void run() {
			JDialog dlg = bgDlg;
			{
				// The anchor is image point (20, 30). The three fields that follow place it at
				// model (5, 7, 0).
				clickWith(dlg, "Choose Anchor Point", 20, 30);
				List<MerlinUDF> fields = AppFixture.all(dlg.getContentPane(), MerlinUDF.class);
				// Model X, Y, Z of the anchor, then the A-B distance
				enter(fields.get(0), new UnitDouble(5, SI.METER));
				enter(fields.get(1), new UnitDouble(7, SI.METER));
				enter(fields.get(2), new UnitDouble(0, SI.METER));
				clickWith(dlg, "Choose Point A", 20, 30);
				// A and B are 100 pixels apart. With 4 m typed as their distance, the scale comes
				// to 0.04 m per pixel.
				clickWith(dlg, "Choose Point B", 120, 30);
				enter(fields.get(3), new UnitDouble(4, SI.METER));
				// Opacity is typed as a whole percent, so 40 is read back below as 0.4.
				AppFixture.all(dlg.getContentPane(), guiIntField.class).get(0).setText("40");
			}
			for (AbstractButton b : AppFixture.all(dlg.getContentPane(), AbstractButton.class)) {
				if ("OK".equals(b.getText())) {
					b.doClick();
					return;
				}
			}
		} });
		// Waits for the action to finish. After 60 s this throws TimeoutException and the test
		// fails.
		op.get(60, TimeUnit.SECONDS);
		AppFixture.flush();

		List<BGImage> imgs = new ArrayList<BGImage>(app.getData().sceneGeom.getDeepMembers(BGImage.class));
		assertEquals(1, imgs.size());
		BGImage img = imgs.get(0);
		assertEquals(0.4f, img.getOpacity(), 1e-6);
		assertEquals(4, img.getDistABModel().getValue(SI.METER), 1e-9);
		assertNotNull(img.getAImage());
		assertNotNull(img.getBImage());
		Matrix4d m = img.getLWXform();
		Point2d anchor = img.getAnchorImage();
		Point3d at = new Point3d(anchor.x, anchor.y, 0);
		// The anchor, mapped through the local-to-world transform, must land on the typed model
		// point (5, 7).
		m.transform(at);
		assertEquals(5, at.x, 1e-6);
		assertEquals(7, at.y, 1e-6);
		Point3d a = new Point3d(img.getAImage().x, img.getAImage().y, 0);
		Point3d b = new Point3d(img.getBImage().x, img.getBImage().y, 0);
		m.transform(a);
		m.transform(b);
		// Mapped through the same transform, A and B must be the typed 4 m apart.
		assertEquals(4, a.distance(b), 1e-6);

		// with no stored angle and B below A the geometry still turns the image the way its transform does
		AppFixture.write(new Runnable() { public void run() {
			img.setTransformInfo(img.getAnchorImage(), img.getAnchorModel(), new Point2d(20, 30),
				new Point2d(120, -70), img.getDistABModel(), null);
		} });
		assertTrue(img.getGeom().lwxform.epsilonEquals(img.getLWXform(), 1e-9));
	}
}
