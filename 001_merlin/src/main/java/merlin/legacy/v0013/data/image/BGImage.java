/*
 * Converts a deserialized legacy background image into the current merlin.data.image.BGImage by
 * copying its file name, image, name, opacity and anchor transform settings. It then hands off to
 * the raster-image conversion, which copies the enabled state and the shared geometry data.
 */
package merlin.legacy.v0013.data.image;

import javax.vecmath.Point2d;

import merlin.data.ICompElement;
import merlin.geom.IPrimProps;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.HashPool;

public class BGImage extends RasterImage {
  static final long serialVersionUID = 1;
  @Override public ICompElement fromLegacy(HashPool<IPrimProps> pool) {
    final merlin.data.image.BGImage bg = new merlin.data.image.BGImage(d_filename, d_image);
    bg.setName(getName());
    bg.setOpacity(d_opacity);
    bg.setTransformInfo(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
    // Cleared before super.fromLegacy runs, so that conversion sees no legacy local-to-world
    // transform; placement comes from setTransformInfo above.
    d_localToWorldXform = null;
    return super.fromLegacy(bg);
  }
  
  public String d_filename;
  
  public Point2d d_anchorImage;
  public UnitPoint3D d_anchorModel;
  
  public Point2d d_aImage;
  public Point2d d_bImage;
  public UnitDouble d_distABModel;
  public UnitDouble d_abAngle;
  public float d_opacity = 1.0f;
}
