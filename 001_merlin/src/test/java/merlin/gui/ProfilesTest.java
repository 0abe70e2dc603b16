package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;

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
import merlin.data.stat.CurveUtil;
import merlin.data.stat.ICurve;
import merlin.data.stat.UniformCurve;
import merlin.data.stat.Urn;
import merlin.gui.stat.VerboseCurvePnl;

import melvotra.gui.guiDialog;
import melvotra.gui.guiTextField;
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
				md.profiles.add(prof);
			}
		});
		// one 3D model in the install folder's model library: a folder with its preview image
		File model = new File(app.getInstallDir(), "lib/models/md5/TestWalker");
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
					curves.get(0).init(new ConstantCurve(new UnitDouble(1.5, SI.METER.divide(SI.SECOND))));
					curves.get(1).init(new UniformCurve(new UnitDouble(0.4, SI.METER), new UnitDouble(0.5, SI.METER)));
					ColorButton c = AppFixture.find(p, ColorButton.class);
					c.setColor(Color.RED);
					c.setModified(true);
				}
			});
			// the 3D model chooser is modal: open it from the event thread, pick the model, OK
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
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
			assertEquals(new Point3f(1, 0, 0), prof.getProperty(OccProfile.PROP_COLOR));
			assertEquals(Arrays.asList("TestWalker"), ((Urn<?>) prof.getProperty(OccProfile.PROP_OCCMODEL)).getValues());
		} finally {
			new File(model, "preview.png").delete();
			model.delete();
		}
	}

	/** A constant speed switched to a normal curve draws that constant. */
	@Test
	public void constantAsNormalDrawsTheConstant()
	{
		ICurve c = CurveUtil.toStdNormCurve(new ConstantCurve(new UnitDouble(1.5, SI.METER.divide(SI.SECOND))));
		assertEquals(1.5, c.getValue(new Random(1)).getValue(SI.METER.divide(SI.SECOND)), 1e-9);
	}

	/**
	 * Deleting the middle profile while its edits are unsaved asks only the delete's own question,
	 * and the profile that moves into its row keeps its own values.
	 */
	@Test
	public void deleteModifiedMiddleProfileAsksNothingMore() throws Exception
	{
		final MerlinData md = AppFixture.app().getData();
		final OccProfile first = new OccProfile(), a = new OccProfile(), b = new OccProfile(), c = new OccProfile();
		first.setName("Del 0");	// keeps "Del A" out of the first row
		a.setName("Del A");
		b.setName("Del B");
		c.setName("Del C");
		c.setProperty(OccProfile.PROP_DESC, "own");
		AppFixture.write(new Runnable()
		{
			public void run()
			{
				md.profiles.add(first);
				md.profiles.add(a);
				md.profiles.add(b);
				md.profiles.add(c);
			}
		});
		EditProfiles.UI_HOOK.run();
		final JDialog dlg = AppFixture.dialog("Edit Profiles");
		final ManagerDlg<OccProfile, ?>.RecordList list = ((ManagerDlg<OccProfile, ?>) dlg).getList();
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				list.select(b);
				ProfilesPanel p = AppFixture.find(dlg.getContentPane(), ProfilesPanel.class);
				AppFixture.all(p, guiTextField.class).get(1).setText("edited");	// the description
				assertTrue(p.isModified());
			}
		});
		Future<String> delete = AppFixture.answer("Yes");
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				AppFixture.button(dlg.getContentPane(), "Delete...").doClick();
			}
		});
		delete.get();
		// "No" to a save question: "Yes" would commit under the list update's read lock and hang
		Future<String> save = AppFixture.answer("No");
		// the delete's list update ends by selecting the profile above the deleted one
		final boolean[] done = { false };
		for (int i = 0; i < 400 && !done[0]; i++) {
			Thread.sleep(50);
			AppFixture.onEdt(new Runnable()
			{
				public void run()
				{
					done[0] = list.getSelectedIx() > 0 && list.getItem(list.getSelectedIx()) == a;
				}
			});
		}
		boolean asked = save.isDone();
		save.cancel(true);
		AppFixture.onEdt(new Runnable()
		{
			public void run()
			{
				((guiDialog) dlg).getButton(guiDialog.CANCEL).doClick();
			}
		});
		AppFixture.flush();
		assertFalse(md.profiles.getMembers().contains(b));
		assertFalse("asked to save after the delete", asked);
		assertEquals("own", c.getProperty(OccProfile.PROP_DESC));
	}
}
