/*
 * A named piece of fixed geometry with display properties and a visibility flag. It serves as a
 * display source, a property element, a restorable object and a pick target. Display and bounds
 * wrap d_geom, and each pick method first asks the filter whether this object is accepted before
 * testing d_geom. Setters fire changedEvt. getRestoreObj hands out a clone as a snapshot, which
 * restoreFrom later copies back between pauseUpdates and resumeUpdates.
 */
package merlin.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.DisplayGeom;
import merlin.geom.IDisplayProps;
import merlin.geom.IGeomSource;
import merlin.geom.IPrimProps;
import merlin.geom.IPropsSrc;
import merlin.manip.IHandle;
import merlin.manip.IManipulatable;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Sets;

public class ImportedGeom
extends NamedMerlinObj
implements IGeomSource, ICompElement, IRestorable, IManipulatable
{
   static final long serialVersionUID = 1L;
   
   public static final Set<Object> PROP_TYPES = 
         Sets.fromArrayHS(new Object[]{MerlinData.VISIBILITY, NamedMerlinObj.NAME});

   
   /**
    * @serial
    */
   private IGeom d_geom;
   
   /**
    * @serial
    */
   private IPropsSrc d_propsSrc;
   
   /**
    * @serial
    */
   private boolean d_visible;
   
   public ImportedGeom(String name)
   {
      // Starts with the empty display geometry and its properties.
      this(name, DisplayGeom.EMPTY.geom, DisplayGeom.EMPTY.props);
   }
   
   public ImportedGeom(String name, IGeom geom, IPrimProps primProps)
   {
      // A single IPrimProps is wrapped as uniform properties for the whole geometry.
      this(name, geom, new IPropsSrc.Uniform(primProps));
   }
   
   public ImportedGeom(String name, IGeom geom, IPropsSrc propsSrc)
   {
      super(name);
      
      d_geom = geom;
      d_propsSrc = propsSrc;
      
      // Every new object starts visible.
      d_visible = true;
   }
   
   @Override
   public boolean equals(Object other)
   {
      // Equality is by identity, so two instances with the same name and geometry are still
      // distinct; this matches the inherited identity hashCode.
      return other == this;
   }
   
   @Override
   public Object clone()
   {
      try
      {
         // The clone is whatever super.clone produces. Its geometry and props fields refer to the
         // same objects as the original's.
         ImportedGeom newG = (ImportedGeom)super.clone();
         return newG;
      }
      catch (Throwable ex)
      {
         // Any failure, including a checked one, is rethrown as it is. The throw keyword lets the
         // compiler treat the method as ending here.
         throw sneakyThrow(ex);
      }
   }
   
   @Override
   public void restoreFrom(Object obj)
   {
      if ( !(obj instanceof ImportedGeom) )
      {
         // Objects of any other type are ignored silently.
         return;
      }
      
      ImportedGeom other = (ImportedGeom)obj;
      
      // Brackets the copy so that, under IMerlinObj's pause contract, change events are held back
      // until resumeUpdates.
      pauseUpdates();
            
      setName(other.getName());
      
      // Fields are copied by reference, so both instances share the same geometry and props
      // afterwards.
      d_geom = other.d_geom;
      d_propsSrc = other.d_propsSrc;
      d_visible = other.d_visible;
      
      resumeUpdates();
   }
    
    @Override
    public Object getRestoreObj()
    {
        return clone();
    }

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps forDisplay)
   {
      // forDisplay is not used, and a new DisplayGeom is built on each call.
      return new DisplayGeom(d_geom, d_propsSrc);
   }

   @Override
   public IGeom getGeom()
   {
      return d_geom;
   }
   
   @Override
   public void setGeom(IGeom geom)
   {
      d_geom = geom;
      changedEvt();
   }
   
   public void setDisplayProps(IPropsSrc propSrc)
   {
      d_propsSrc = propSrc;
      changedEvt();
   }

    @Override
    public boolean isVisible()
    {
        return d_visible;
    }

    @Override
    public void setVisible(boolean val)
    {
        d_visible = val;
        changedEvt(MerlinData.VISIBILITY);
    }

    @Override
    public Set<Object> getPropTypes(boolean recursive)
    {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(Object propType)
    {
        // Only visibility and name are answered; any other type gives NOT_SUPPORTED.
        if (propType == MerlinData.VISIBILITY) return isVisible();
        else if (propType == NamedMerlinObj.NAME) return getName();
        else return NOT_SUPPORTED;
    }

    @Override
    public <T> void setProperty(Object propType, T val)
    {
        // VISIBILITY needs a non-null Boolean and NAME a String, or the cast or unboxing throws.
        // Other property types are ignored.
        if (propType == MerlinData.VISIBILITY) setVisible((Boolean)val);
        else if (propType == NamedMerlinObj.NAME) setName((String)val);
    }

    public void getAll(IBoxCollector collector, IIsectFilter filter)
            throws HaltException
    {
        // Once accepted, the whole object is added without checking its geometry.
        if (filter.acceptPickObject(this))
        {
            collector.add(this);
        }        
    }

    @Override
    public AABox getBounds()
    {
        // A fresh AABox on each call, filled in by d_geom.
        return d_geom.getBoundingBox(new AABox());
    }

    public void pickBox(IBoxCollector collector, IIsectFilter filter, Box3d box)
            throws HaltException
    {
        if (filter.acceptPickObject(this))
        {
            // The cheap acceptance check runs first, so geometry is only tested for objects the
            // filter accepts.
            if (d_geom.intersectsBox(filter, box))
            {
                collector.add(this);
            }
        }
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter filter,
            Point3d p0, Point3d p1, Vector3d displacement,
            ITest<AABox> boxTest)
            throws HaltException
    {
        if (filter.acceptPickObject(this))
        {
            // Passes this as the owner, so hits are reported against this object.
            d_geom.pickPoints(collector, filter, this, p0, p1, displacement, boxTest);
        }
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        // Imported geometry offers no manipulation handles.
        return Collections.emptyList();
    }

    /** rethrows the given throwable unchanged without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
