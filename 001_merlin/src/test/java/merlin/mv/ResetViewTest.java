package merlin.mv;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;

import melvotra.scene3d.nativebuffered.View;

/**
 * Reset View to All Objects fits the view to the model's rooms (their displays tell their bounds).
 */
public class ResetViewTest
{
	@Test
	public void resetFitsTheRooms() throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		AppFixture.room(100, 50, 120, 60);
		// nothing selected: no handles shown to widen the view
		AppFixture.select();
		AppFixture.topViewOfAll();
		View v = app.getModelView().getMainView();
		int w = app.getModelView().getRenderComp().getWidth();
		int h = app.getModelView().getRenderComp().getHeight();
		Point3d lo = v.worldToScreen(new Point3d(100, 50, 0));
		Point3d hi = v.worldToScreen(new Point3d(120, 60, 0));
		String where = lo + " " + hi + " in " + w + "x" + h;
		// Both corners of the 20 x 10 room must project inside the w x h render component.
		assertTrue(where, lo.x >= 0 && lo.y >= 0 && hi.x <= w && hi.y <= h);
		// It must also span more than half the width or height, so a view that merely contains the
		// room but is zoomed far out fails.
		assertTrue(where, hi.x - lo.x > w / 2 || hi.y - lo.y > h / 2);
	}
}
