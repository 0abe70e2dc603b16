package merlin.data;

import java.io.Serializable;
import java.util.Collection;

import melvotra.gui.IDomainObject;

/** root interface for all objects in merlin */
public interface IMerlinObj
   extends IDomainObject<MerlinData>, Serializable
{
   /** @return a collection of all contained/dependent objects */
   public Collection<? extends IMerlinObj> getChildren();
   
   /**
    * Set the parent domain and object
    */
   public void setDomain(MerlinData domain, IMerlinObj parent);
   
   /**
    * pause updates
    */
   public void pauseUpdates();   
   
   /**
    * fire changed event if not paused
    */
   public boolean changedEvt(Object ...params);
   
   /**
    * resume updates
    */
   public boolean resumeUpdates();   
}
