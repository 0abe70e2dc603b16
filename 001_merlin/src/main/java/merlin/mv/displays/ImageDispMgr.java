/*
 * Displays each RasterImage in the data with an ImageDisplay, placing the displays in the model
 * view's background image scene through a DefSceneFinder.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

public class ImageDispMgr extends
    AMerlinDispMgr<RasterImage, IMerlinDisplay> {

  public ImageDispMgr( final MerlinData data, final ModelView modelView) {
    super( data, new DefSceneFinder<>(
        modelView.getBGImageScene()));
  }

  @Override
  protected Class<RasterImage> getType() { return RasterImage.class; }

  @Override
  protected IMerlinDisplay createDisplay( final RasterImage image ) {
    final IMerlinDisplay disp = new ImageDisplay( image);
    return disp;
  }

}
