/*
 * Groups background raster images in a composite that accepts RasterImage elements, including
 * BGImage, or nested composites. Whatever name reaches the constructor, it always reports the
 * localized name "Background Images".
 */
package merlin.data.image;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

public class ImageGroup extends GeomComposite<RasterImage> {

   public static final long serialVersionUID_old = -4652532199843815353L;

   public static final long serialVersionUID = 9212342643049677319L;

   public ImageGroup() {
      super("");
   }

   @Override
   public boolean accept(ICompElement o) {
      return o instanceof RasterImage || o instanceof GeomComposite<?>;
   }

   @Override
   public String getName() {
      return Intl.__("Background Images");
   }

}
