/*
 * Lets the user pick an image file, place it in a dialog at the active floor's working height, and
 * add the result to the scene as a background image. The image goes into the first image group of
 * the scene geometry, and a group is created at the front when none exists. Each insertion is
 * recorded as an undo entry inside one undo step, under the data's write lock.
 */
package merlin.actions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.gui.BGImageDlg;
import merlin.gui.guiUtil;

import melvotra.image.Image;
import melvotra.scene3d.IntermediateGraphicsXfer;

public class AddBGImage extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.__("Add a Background Image..."));
	
	public void run(MerlinApp ctl, final MerlinData md) {
		File file = guiUtil.getOpenFile(MerlinApp.getApp().getMainFrame(), "LastDir.Open", BGImageDlg.getImageFilters());
		if (file == null)
			return;
		Image tmpImg = BGImageDlg.loadImage(MerlinApp.getApp().getMainFrame(), file.getAbsolutePath());
		if (tmpImg == null)
			return;

		IntermediateGraphicsXfer igx = new IntermediateGraphicsXfer();
		BGImageDlg imgdlg = new BGImageDlg(ctl.getMainFrame(), ctl.getModelView().getRenderComp(), ctl.getColorManager(), igx);
		// The dialog starts at the active floor's working Z, so the image sits on the current
		// floor unless the user moves it.
		imgdlg.setZLocation( md.activeFloor().getWorkingZ() );
		imgdlg.setImage(file.getAbsolutePath(), tmpImg);

		// 1 is the OK result of the dialog
		if (imgdlg.doModal() != 1)
			return;

		BGImage img = imgdlg.getImage();
		if (img != null) {
			md.beginWrite();
			try {
				Undo.begin(Intl.__("New Image"));
				addBGImage(md, img);
				Undo.end(md);
			} finally {
				md.endWrite();
			}
			igx.release();
		}
	}

	public static void addBGImage(MerlinData data, RasterImage img) {
		ImageGroup old = getBGGroup(data);
		// The delete entry is recorded before the add, so undoing the step removes the image
		// again.
		Undo.insertUndoEntry_delete(data, old, img);
		old.add(img);
		data.selection.set(img);
	}

	private static ImageGroup getBGGroup(MerlinData md) {
		Collection<ImageGroup> groups = md.sceneGeom.getMembers(ImageGroup.class);
		if (!groups.isEmpty())
			return groups.iterator().next();
		
		ImageGroup ret = new ImageGroup();

		Undo.insertUndoEntry_delete(md, md.sceneGeom, ret);		
		// Index 0 puts the new group first among the scene members, and the undo entry above
		// removes it again on undo.
		md.sceneGeom.insert(Arrays.asList(ret), 0);

		return ret;
	}
}
