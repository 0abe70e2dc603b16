package melvotra.util;

import java.util.Set;

/**
 * The events of one batch, for objects of one type: what was added, removed and changed, and
 * which changes (change keys) happened. See {@link Events#getEvents} and {@link AEventRec}.
 */
public interface IEventRecord<ObjT> {
	
	/** @return the objects added. */
	public Set<ObjT> getAddedObjs();
	
	/** @return the objects removed. */
	public Set<ObjT> getRemovedObjs();
	
	/** @return the change keys that happened. */
	public Set<Object> getChanges();
	
	/** @return the objects changed with any of the given change keys. */
	public Set<ObjT> getChangedObjs(Object... changes);
	
	/** @return true if the object was changed. */
	public boolean isChanged(Object obj);
	
	/** @return true if the given change key happened. */
	public boolean containsChange(Object change);
	
	/** @return true if anything was added, removed or changed. */
	public boolean isModified();
	
	public boolean areChangesOnly();
	
	public boolean hasAddedObjs();
	
	public boolean hasRemovedObjs();
	
	/**
	 * A call with no arguments resolves to this method rather than the varargs overload, because
	 * Java prefers the fixed-arity method.
	 */
	public boolean hasChangedObjs();
	
	/** @return true if any of the given change keys happened. */
	public boolean hasChangedObjs(Object... changes);
	
	/** @return true if every change that happened is among the given ones. */
	public boolean areChangesExclusiveTo(Object... changes);
	
	/** @return the changed objects whose change keys are not among the given ones. */
	public Set<ObjT> getChangedNotOfType(Object... changes);
}
