package merlin.data.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import merlin.data.AMerlinObj;

import org.jscience.physics.units.SI;

import melvotra.image.Image;
import melvotra.units.UnitDouble;

/**
 * A 2D texture used to dress up 3D geometry.
 * 
 */
public class Texture extends AMerlinObj {
   
   private static final long serialVersionUID = 1L;
   
   public static final UnitDouble DEF_WIDTH = new UnitDouble(1, SI.METER);
   
   public static final UnitDouble DEF_HEIGHT = new UnitDouble(1, SI.METER);
   
   private Image        d_image;
   
   private UnitDouble   d_width;

   private UnitDouble   d_height;
   
   public Texture(Image image) {
      
      this(image, DEF_WIDTH, DEF_HEIGHT);
   }
   
   public Texture(Image image, UnitDouble styleWidth,
                 UnitDouble styleHeight) {

      d_image = image;
      d_width = styleWidth;
      d_height = styleHeight;
   }

   protected void setImage(Image image) {
      
      d_image = image;
      changedEvt();
   }
   
   public Image getImage() {
      
      return d_image;
   }
   
   public BufferedImage getBufferedImage() {
      
      return d_image.toBufferedImage();
   }
   
   public UnitDouble getWidth() {
      return d_width;
   }

   protected void setWidth(UnitDouble width) {
      d_width = width;
      changedEvt();
   }

   public UnitDouble getHeight() {
      return d_height;
   }
   protected void setHeight(UnitDouble height) {
      d_height = height;
      changedEvt();
   }
   
   public boolean isValid() {
      
      return d_image.isValid();
   }
   
   
   /** 
    * makeSafe - converts the image to be rgb 24 bits, for
    * as safe an image as possible.
    * 
    * @param image - the image to convert
    * @return - a converted version of image in BufferedImage.TYPE_INT_RGB format.
    */
   public static BufferedImage makeSafe(BufferedImage image) {

      // A null input returns null.
      if (image == null)
         return null;
      
      BufferedImage safeImage = new BufferedImage(image.getWidth(), 
            image.getHeight(), BufferedImage.TYPE_INT_RGB);

      Graphics2D g2d = safeImage.createGraphics();
      // Drawing onto an RGB canvas drops any alpha and converts every source format to 24-bit RGB.
      g2d.drawImage(image, null, 0, 0);
      g2d.dispose();

      return safeImage;
   }

   public String toString() {
      StringBuffer str = new StringBuffer("[[TextureInfo]");
      str.append("filename=");
      // Only the base file name is shown, without its directory.
      str.append(new File(d_image.getFilename()).getName());
      str.append("]");
      return str.toString();
   }
   
   public String getImageID() {
      return new File(d_image.getFilename()).getName();
   }
   
   private void writeObject(ObjectOutputStream out) throws IOException {
      // A leading format version is written, and readObject reads it back, before the image.
      // Version 1 adds width and height after the image.
      out.writeInt(1);
      Image cachedImage = d_image.toCachedImage();
      // The cached form is written when one exists, otherwise the original image.
      out.writeObject(cachedImage != null ? cachedImage : d_image);
      out.writeObject(d_width);
      out.writeObject(d_height);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      int version = in.readInt();
      d_image = (Image) in.readObject();
      // Version 0 streams hold no sizes, so the defaults of Texture(Image) apply.
      d_width = version > 0 ? (UnitDouble) in.readObject() : DEF_WIDTH;
      d_height = version > 0 ? (UnitDouble) in.readObject() : DEF_HEIGHT;
   }

}
