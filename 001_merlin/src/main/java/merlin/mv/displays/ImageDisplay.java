/*
 * Mirrors a RasterImage as a native raster object. update copies the image, the getLWXform
 * transform and the colour from the data object, batching these changes between pauseUpdates and
 * resumeUpdates.
 */
package merlin.mv.displays;

import merlin.data.image.RasterImage;

import melvotra.image.Image;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.RasterObj;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable {

  private final RasterImage d_bgImage;

  public ImageDisplay( final RasterImage image) {
    super();
    d_bgImage = image;
    update();
  }

  /* (non-Javadoc)
   * @see merlin.mv.displays.IMerlinDisplay#getDisplayObjs()
   */
  public IDisplayable[] getDisplayObjs() {
    return new IDisplayable[] { this };
  }

  /* (non-Javadoc)
   * @see merlin.mv.displays.IMerlinDisplay#setVisSel(boolean, boolean)
   */
  public void setVisSel(final boolean vis, final boolean sel) {
    pauseUpdates();
    setVisible( vis);
    setSelected( sel);
    resumeUpdates();
  }

  private Image getBaseImg() {
    return getImage() != null ? getImage().getBaseImage() : null;
  }

  /* (non-Javadoc)
   * @see merlin.mv.displays.IMerlinDisplay#update()
   */
  public void update() {
    pauseUpdates();
    if( d_bgImage.getImage() != null) {
      final Image img = d_bgImage.getImage();
      // The native image is replaced only when the data's image is a different object from the one
      // shown, so transform or colour changes do not reload it; a null image clears the raster.
      if( d_bgImage.getImage() != getBaseImg()) {
        setImage( NativeImageMgr.getImage( img));
      }
    } else {
      setImage( null);
    }
    setTransform( d_bgImage.getLWXform());
    setColor( d_bgImage.getColor());
    resumeUpdates();
  }
}
