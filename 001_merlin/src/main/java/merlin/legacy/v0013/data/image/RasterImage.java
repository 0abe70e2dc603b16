/*
 * Legacy raster image that converts itself into merlin.data.image.RasterImage. The public
 * fromLegacy builds a new image from the name and image data. The generic protected overload
 * copies the image and enabled flag onto any target subclass, then passes it to AGeom's
 * conversion, so BGImage reuses it with its own target type.
 */
package merlin.legacy.v0013.data.image;

import java.io.IOException;
import java.io.ObjectInputStream;

import merlin.data.ICompElement;
import merlin.geom.IPrimProps;
import merlin.io.MerlinOIS;
import merlin.legacy.v0013.data.geom.AGeom;

import melvotra.geometry.objs.IGeom;
import melvotra.image.Image;
import melvotra.util.HashPool;

public class RasterImage extends AGeom {
  static final long serialVersionUID = 1;

  @Override public ICompElement fromLegacy(HashPool<IPrimProps> pool) {
    return fromLegacy(new merlin.data.image.RasterImage(getName(), d_image));
  }
  /**
   * Returns the very object it was given, cast back to the caller's type, so subclass conversions
   * keep their specific result type.
   */
  protected <T extends merlin.data.image.RasterImage> T fromLegacy(T img) {
    img.setImage(d_image);
    img.setEnabled(d_enabled);
    return (T) super.fromLegacy(img);
  }
  
  /**
   * Conversion goes through fromLegacy instead; when assertions are on, reaching this fails at
   * once.
   */
  @Override protected IGeom convertGeom() {
    assert false;
    return null;
  }
  
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    
    if (MerlinOIS.getVersion(s) < 7) {
      // Streams older than version 7 are always treated as enabled.
      d_enabled = true;
    }
  }
  
  public Image d_image;
  public boolean d_enabled;

}
