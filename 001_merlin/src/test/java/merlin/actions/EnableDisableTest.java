package merlin.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.vecmath.Point2d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.geom.Geometry;

import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Job 17: Disable and Enable from the context menu on a background image, each offered only when
 * it changes something, shown in the tree, and undoable.
 */
public class EnableDisableTest
{
	@Test
	public void disableAndEnableAnImage() throws Exception
	{
		final MerlinData data = AppFixture.newModel();
		// An 8 × 8 pixel image, so the 8 pixel span below is its full width.
		final BGImage img = new BGImage("plan.png", new Image("plan.png", new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
		// placed as the image dialog places it: 8 pixels across are 4 m
		img.setTransformInfo(new Point2d(0, 0), new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT), new Point2d(0, 0),
			new Point2d(8, 0), new UnitDouble(4, Geometry.LENGTH_UNIT), null);
		// The write lock is held around the undo step; endWrite sits in finally so a failure
		// cannot leave the lock held.
		AppFixture.run(new AMerlinOp() { public void run(MerlinApp app, MerlinData d) {
			d.beginWrite();
			try
			{
				Undo.begin("New Image");
				AddBGImage.addBGImage(d, img);
				Undo.end(d);
			}
			finally
			{
				d.endWrite();
			}
		} }, true);
		// Adding the image selects it; the enable hooks read that selection.
		assertTrue(data.selection.isSelected(img));
		assertTrue(EnableAction.UI_DISABLE_HOOK.isEnabled());
		assertFalse(EnableAction.UI_ENABLE_HOOK.isEnabled());

		AppFixture.run(EnableAction.UI_DISABLE_HOOK);
		assertFalse(img.isEnabled());
		// The tree's entry point reports the image as disabled too.
		assertFalse(EntryPointFactory.get(img).tvEntryPoint.isEnabled(data, img));
		// the hooks follow selection changes only: a new click on the image offers Enable
		AppFixture.select();
		AppFixture.select(img);
		assertTrue(EnableAction.UI_ENABLE_HOOK.isEnabled());
		assertFalse(EnableAction.UI_DISABLE_HOOK.isEnabled());

		// Undo reverts the disable as one step.
		AppFixture.run(Undo.UI_HOOK_UNDO);
		assertTrue(img.isEnabled());
		// Disabled again to test Enable itself; the hooks need a fresh selection again first.
		AppFixture.run(EnableAction.UI_DISABLE_HOOK);
		AppFixture.select();
		AppFixture.select(img);
		AppFixture.run(EnableAction.UI_ENABLE_HOOK);
		assertTrue(img.isEnabled());
	}
}
