/*
 * Holds an image placed in the model by a local-to-world matrix, with name, enabled and visible
 * state, and exposes it as picking geometry. RasterImageGeom turns the image size and matrix into
 * one quad, with the pixel rectangle mapped through the matrix, and delegates bounds, box tests
 * and point picking to it. The owning object returns no display geometry and ignores the box and
 * point pick calls made on it; picking goes through the geom. Undo works through getRestoreObj,
 * which clones, and restoreFrom, which copies back state.
 */
package merlin.data.image;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IDisablable;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.DisplayGeom;
import merlin.geom.IDisplayProps;
import merlin.geom.IGeomSource;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.image.Image;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.EventChannel;
import melvotra.util.HashPool;
import melvotra.util.Sets;

/**
 * An image placed on a plane
 */
public class RasterImage extends NamedMerlinObj implements IDisablable, IGeomSource, IRestorable, ICompElement {

   static final long serialVersionUID = 1L;

   public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(MerlinData.VISIBILITY,
                                                                 NamedMerlinObj.NAME);

   private Image        d_image;

   private boolean      d_enabled;

   /**
    * Read together with d_enabled: isVisible is true only when both are set.
    */
   private boolean      d_visible;
   
   /**
    * Null until setLWXform or setGeom is called, and getGeom and getBounds rely on it being set.
    */
   private Matrix4d     d_lwXform;
   
   public RasterImage(String name, Image image) {
      super(name);
      d_image = image;
      d_enabled = true;
      d_visible = true;
   }
   
   public boolean equals(Object o) {
      return o == this;
   }

   public void restoreFrom(Object obj) {

       RasterImage s = null;
       
       if (!(obj instanceof RasterImage))
           return;
       
       s = (RasterImage)obj;

      // Fields are assigned directly, not through setters, so no per-field events fire. The matrix
      // is not copied back here.
      pauseUpdates();
      setName(s.getName());
      d_image = s.d_image;
      d_enabled = s.d_enabled;
      d_visible = s.d_visible;
      resumeUpdates();
   }

   @Override
   public Object getRestoreObj() {
      
      try {
         return clone();
      } catch (Throwable t) {
         // Rethrows whatever clone raised, including the checked CloneNotSupportedException,
         // without declaring it.
         throw sneakyThrow(t);
      }
   }

   public Color getColor() {
      return Color.WHITE;
   }

   @Override
   public boolean isEnabled() {
      return d_enabled;
   }

   @Override
   public void setEnabled(boolean enabled) {
      // The event is sent only on an actual change, on the general channel as well as under
      // VISIBILITY.
      if (enabled != d_enabled) {
         d_enabled = enabled;
         changedEvt(MerlinData.VISIBILITY, EventChannel.EVT_GENERAL);
      }
   }

   @Override
   public boolean isVisible() {
      return d_visible && d_enabled;
   }

   @Override
   public void setVisible(boolean visible) {
      // Unlike setEnabled, this fires an event even when the value is unchanged.
      d_visible = visible;
      changedEvt(MerlinData.VISIBILITY);
   }

   public void setImage(Image image) {
      d_image = image;
      changedEvt();
   }

   /**
    * @return the image
    */
   public Image getImage() {
      return d_image;
   }


   public Matrix4d getLWXform() {
      return d_lwXform;
   }
   

   public void setLWXform(Matrix4d xform) {
      d_lwXform = xform;
      changedEvt();
   }

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps props) {
      return DisplayGeom.EMPTY;
   }
   
   @Override
   public RasterImageGeom getGeom() {
      
      // Builds a new geometry on each call from the current pixel size and matrix.
      return new RasterImageGeom(new Dimension(d_image.getWidth(), d_image.getHeight()), 
                          d_lwXform);
   }


   @Override
   public void setGeom(IGeom geom) {
      
      if ( !(geom instanceof RasterImageGeom) )
          return;
      
      RasterImageGeom g = 
         (RasterImageGeom) geom;
      setLWXform(g.lwxform);
   }

   @Override
   public AABox getBounds() {
      
      // Bounds come from the transformed quad, so they are in world space.
      return getGeom().getBoundingBox(new AABox());
   }
   
   public void getAll(IBoxCollector results, IIsectFilter filter) {
   }

   public void pickBox(IBoxCollector results, IIsectFilter filter, Box3d box) {
   }

   @Override
   public void pickPoints(IIsectCollector results, IIsectFilter filter,
                          Point3d pa, Point3d pb, Vector3d dir, ITest<AABox> test) {
   }

   @Override
   public Set<Object> getPropTypes(boolean readOnlyToo) {
      return PROP_TYPES;
   }

   @Override
   public <T> void setProperty(Object propType, T val) {
      if (propType == MerlinData.VISIBILITY) {
         // Writes only the visible flag, while reading VISIBILITY returns visible and enabled
         // combined, so a disabled image still reads false after being set to true.
         setVisible((Boolean) val);
      } else if (propType == NamedMerlinObj.NAME) {
         setName((String) val);
      }
   }

   @Override
   public Object getProperty(Object propType) {
      if (propType == MerlinData.VISIBILITY) {
         return isVisible();
      } else if (propType == NamedMerlinObj.NAME) {
         return getName();
      } else { 
         return NOT_SUPPORTED;
      }
   }

   // rethrows any throwable without having to declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static class RasterImageGeom implements IGeom {
      
      public final Dimension imgSize;
      
      public final Matrix4d lwxform;
      
      public RasterImageGeom(Dimension imgSize, Matrix4d xform) {
         this.imgSize = imgSize;
         lwxform = xform;
      }
      
      @Override
      public IGeom optimize(HashPool<Point3d> interner) {
         return this;
      }


      public boolean isShell() {
         return true;
      }
      
      public boolean isAxisAlignedBlock(Matrix4d world) {
         return false;
      }
      
      public IDOG getDOG() {
         return IDOG.FREE;
      }
      
      @Override
      public IGeom transform(Matrix4d xform, boolean transplant) {
         
         // xform × lwxform applies the new transform after the existing placement.
         Matrix4d mat = new Matrix4d(xform);
         mat.mul(lwxform);
         return new RasterImageGeom(imgSize, mat);
      }
      
      
      @Override
      public int getNumPrims(int types) {
         // Reports one primitive when bit 1 is set in the requested types, and none otherwise.
         return (1 & types) != 0 ? 1 : 0;
      }

      @Override
      public boolean canExplode() {
         return true;
      }

      @Override
      public Collection<IGeom> explode(Collection<IGeom> buf) {
         
         buf.add(toQuad());
         return buf;
      }
      
      public Quad toQuad() {
         
         return toQuad(lwxform);
      }
      
      protected Quad toQuad(Matrix4d xform) {
         
         // Corners span the image in pixel units, e.g. 200 × 100 under a scale of 0.05 becomes a
         // 10 × 5 model quad.
         return new Quad(new Point3d(0, 0, 0), 
                         new Point3d(imgSize.width, 0, 0), 
                         new Point3d(imgSize.width, imgSize.height, 0), 
                         new Point3d(0, imgSize.height, 0)).transform(xform, false);
      }

      @Override
      public AABox getBoundingBox(AABox dest) {
         return toQuad().getBoundingBox(dest);
      }

      @Override
      public boolean intersectsBox(IIsectFilter filter, Box3d box) {
         
         return toQuad().intersectsBox(filter, box);
      }
      
      @Override
      public void pickPoints(IIsectCollector results, IIsectFilter isectFilter, Object userData,
                             Point3d pa, Point3d pb, Vector3d dir, ITest<AABox> bbTest)
            throws HaltException {
         toQuad().pickPoints(results, isectFilter, userData, pa, pb, dir, bbTest);
      }

      @Override
      public void find(ITest<AABox> test, IResult<? super IPrimitive> results)
            throws HaltException {
         // Reports the single quad as intersecting without evaluating the given test.
         results.mark(toQuad(), Containment.INTERSECTS);
      }

      @Override
      public void getAll(IResult<? super IPrimitive> results) throws HaltException {
         // Reports the single quad as fully inside.
         results.mark(toQuad(), Containment.INSIDE);
      }   
   }
}
