package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.vecmath.Point3f;

import org.jscience.physics.units.SI;
import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.EditProfiles;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.UniformCurve;
import merlin.data.stat.Urn;
import merlin.gui.stat.VerboseCurvePnl;

import melvotra.gui.guiDialog;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.units.UnitDouble;

/**
 * Job 36: Model > Edit Profiles...: a profile's speed, shoulder width, colour and 3D model are
 * edited in ProfilesDlg (curve panels of gui/stat, the model chooser) and kept by OK.
 */
public class ProfilesTest
{
	@Test
	public void editSpeedWidthColourAndModel() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData md = app.getData();
		final OccProfile prof = new OccProfile();
		prof.setName("Edited");
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				// The profile has to be in md.profiles for the dialog's list to hold it and select
				// it.
				md.profiles.add(prof);
			}
		});
		// one 3D model in the install folder's model library: a folder with its preview image
		File model = new File(app.getInstallDir(), "lib/models/md5/TestWalker");
		// mkdirs returns false when the folder already exists, so a leftover from an earlier run
		// fails here. The finally block deletes the preview first, because only an empty folder
		// can be deleted.
		assertTrue(model.mkdirs());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(model, "preview.png"));
		try {

			EditProfiles.UI_HOOK.run();
			final JDialog dlg = AppFixture.dialog("Edit Profiles");
			AppFixture.onEdt(new Runnable()
			{
				@SuppressWarnings("unchecked")
				public void run()
				{
					((ManagerDlg<OccProfile, ?>) dlg).getList().select(prof);
					ProfilesPanel p = AppFixture.find(dlg.getContentPane(), ProfilesPanel.class);
					List<VerboseCurvePnl> curves = AppFixture.all(p, VerboseCurvePnl.class);
					// The first curve panel is speed: a constant 1.5 m/s. The second is shoulder
					// width: uniform from 0.4 to 0.5 m.
					curves.get(0).init(new ConstantCurve(new UnitDouble(1.5, SI.METER.divide(SI.SECOND))));
					curves.get(1).init(new UniformCurve(new UnitDouble(0.4, SI.METER), new UnitDouble(0.5, SI.METER)));
					ColorButton c = AppFixture.find(p, ColorButton.class);
					c.setColor(Color.RED);
					// The colour is marked modified as well as set. The assertions check that OK
					// then keeps it.
					c.setModified(true);
				}
			});
			// the 3D model chooser is modal: open it from the event thread, pick the model, OK
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					// invokeLater, not onEdt: this click does not return while the modal chooser
					// is open, so waiting on it would stall the test.
					AppFixture.button(dlg.getContentPane(), "Edit...").doClick();
				}
			});
			final JDialog chooser = AppFixture.dialog("3D Model");
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					AbstractButton b = AppFixture.button(chooser.getContentPane(), "TestWalker");
					b.doClick();
					((guiDialog) chooser).getButton(guiDialog.OK).doClick();
				}
			});
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					((guiDialog) dlg).getButton(guiDialog.OK).doClick();
				}
			});
			AppFixture.flush();

			assertEquals(1.5, ((ICurve) prof.getProperty(OccProfile.PROP_MAXVEL)).getMax().getValue(
					SI.METER.divide(SI.SECOND)), 1e-9);
			ICurve w = (ICurve) prof.getProperty(OccProfile.PROP_DIAMETER);
			assertTrue(w instanceof UniformCurve);
			assertEquals(0.5, w.getMax().getValue(SI.METER), 1e-9);
			// Color.RED is kept as the RGB triple (1, 0, 0).
			assertEquals(new Point3f(1, 0, 0), prof.getProperty(OccProfile.PROP_COLOR));
			// The chosen model is stored by its folder name.
			assertEquals(Arrays.asList("TestWalker"), ((Urn<?>) prof.getProperty(OccProfile.PROP_OCCMODEL)).getValues());
		} finally {
			new File(model, "preview.png").delete();
			model.delete();
		}
	}
}
