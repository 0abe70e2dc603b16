/*
 * A composite group whose visibility works in one of two modes. Recursive mode reads and writes
 * VISIBILITY through the Composite property methods, while local mode keeps a flag in d_visible.
 * isVisible, setVisible, getProperty and setProperty all branch on d_recursiveVisibility, and
 * setVisibilityRecursive switches between the modes.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import merlin.io.MerlinOIS;

import melvotra.util.Sets;

public class GeomComposite<ObjT extends ICompElement>
   extends Composite<ObjT>
{
   private static final long serialVersionUID = 6410485383956905837L;

   /**
    * Composite's property types plus VISIBILITY, returned by getCompositePropTypes.
    */
   public static final Set<Object> PROP_TYPES = 
           Sets.appendHS(Composite.PROP_TYPES, new Object[]{MerlinData.VISIBILITY});
   
   /** 
    * visibility to use if d_recursiveVisibility == false
    * 
    * @serial 
    */
   private boolean d_visible = true;
   
   /** 
    * whether to recursively change visibility of children
    * rather than just remembering a flag
    * 
    * @serial 
    */
   private boolean d_recursiveVisibility = true;
   
  
   public GeomComposite(String name)
   {
      super(name);
   }
   
   private void readObject(ObjectInputStream in)throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      
      // Streams read by MerlinOIS at version 7 are forced into recursive mode. d_visible is then
      // taken from the reported property, so the local flag matches if the mode is switched later.
      if ( in instanceof MerlinOIS &&
           ( (MerlinOIS)in ).getVersion() == 7)
      {
         d_recursiveVisibility = true;
         d_visible = isVisible();
      }
   }
   
   @Override
   public Composite newGroup(String name)
   {
      // Groups created by this composite are GeomComposites too, so nested groups get the same
      // visibility handling.
      return new GeomComposite(name);
   }

   @Override
   public boolean accept(ICompElement ce)
   {
      return (ce instanceof ICompElement) ||
              (ce instanceof GeomComposite);
   }
   
   protected void setVisibilityRecursive(boolean flag)
   {
      // Does not copy the current visibility into d_visible, so after switching to local mode the
      // composite reports whatever d_visible last held.
      d_recursiveVisibility = flag;
      changedEvt();
   }
   
   @Override
   public void restoreFrom(Object obj)
   {
      super.restoreFrom(obj);
      
      // obj must be a GeomComposite or the cast throws. The superclass state is restored before
      // these two flags.
      d_recursiveVisibility = ((GeomComposite)obj).d_recursiveVisibility;
      d_visible = ((GeomComposite)obj).d_visible;
   }
   
   public boolean isVisible()
   {
      if (d_recursiveVisibility)
      {
         Object vis = super.getProperty(MerlinData.VISIBILITY);
         // Mixed or unsupported visibility counts as visible; otherwise the property must be a
         // Boolean or the cast fails.
         return vis == NON_UNIFORM || vis == NOT_SUPPORTED ||
                 ((Boolean)vis).booleanValue() ;
      }
      else
      {
         return d_visible;
      }
   }
   
   public void setVisible(boolean visible)
   {
      if (d_recursiveVisibility)
      {
         super.setProperty(MerlinData.VISIBILITY, Boolean.valueOf(visible));
      }
      else
      {
         d_visible = visible;
         changedEvt(MerlinData.VISIBILITY);
      }
   }

   @Override
   public Object getProperty(Object propType)
   {
      if ( propType == MerlinData.VISIBILITY )
      {
         if (d_recursiveVisibility)
         {
            return super.getProperty(propType);
         }
         else
         {
            // Autoboxed to Boolean, so callers get the same type as in recursive mode.
            return d_visible;
         }
      }
      else
      {
         return super.getProperty(propType);
      }
   }

    @Override
    public <T> void setProperty(Object propType, T val)
    {
        if ( propType == MerlinData.VISIBILITY )
        {
            // Routes through setVisible so the recursive or local mode applies; NON_UNIFORM or
            // NOT_SUPPORTED (mixed or no children, as getProperty answers) leaves it as it is.
            if (val instanceof Boolean)
                setVisible(((Boolean)val).booleanValue());
        }
        else
        {
            super.setProperty(propType, val);
        }
    }

    
    @Override
    protected Set<Object> getCompositePropTypes()
    {
        return PROP_TYPES;
    }
}
