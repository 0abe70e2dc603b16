package merlin.data;

import java.util.Set;

/**
 * Represents a displayable item whose display properties can be managed.
 */
public interface ICompElement 
extends INamed, IMerlinObj
{
   //special values that can be returned in getProperty
   //if element does not support property
   public static final Object NOT_SUPPORTED = new Object();
   //if element does support property but value is non-uniform
   public static final Object NON_UNIFORM = new Object();
   
   public <T> void setProperty(Object propName, T val);
   public Object getProperty(Object propName);
   
   Set<Object> getPropTypes(boolean includeInherited);
}
