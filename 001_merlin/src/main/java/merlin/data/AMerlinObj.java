/*
 * Base class for domain objects; it keeps the domain's hierarchy and geometry index in step as
 * objects are attached or detached, and it passes change events upward. setDomain detaches the
 * object from its old domain and then attaches it to the new one, pausing updates around each
 * step. Attaching registers the object in the hierarchy, fires an added event, moves its children
 * into the same domain and indexes geometry sources; detaching undoes these steps in reverse
 * order. A parent is found only through the domain hierarchy, so an object with no domain has no
 * parent.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import merlin.geom.IGeomSource;

import melvotra.gui.ADomainObject;

/** In-place replacement for ADomainObject<MerlinData> which
 * calls parents' changedEvt() whenever a child has been updated. */

public abstract class AMerlinObj extends ADomainObject<MerlinData> implements IMerlinObj, Serializable {
	/***************************************************************************
	 * Serialization methods
	 **************************************************************************/
	static final long serialVersionUID = 1;
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	/** Return the parent of this object. The parent can be found
	 * using domain-based hierarchy search. */
	public Object getParent() {
		if (getDomain() != null)
			return ((MerlinData)getDomain()).hierarchy.getParent(this);
		return null;
	}
	
	/** Return the list of children for this composite object. By
	 * default, an empty list is given here. */
	public Collection<? extends IMerlinObj> getChildren() { return new ArrayList<IMerlinObj>(0); }

	/**
	 * The object enters the hierarchy under its parent before its children are attached with this
	 * object as their parent.
	 */
	protected void addToDomain(MerlinData domain, IMerlinObj parent) {
		domain.hierarchy.addToHierarchy(parent, this);
		addedEvt(this);
		for(IMerlinObj c: getChildren())
			c.setDomain(domain, this);		
		if (this instanceof IGeomSource)
			domain.geomLocation.add((IGeomSource)this);
	}
	
	/**
	 * These steps reverse addToDomain. Hierarchy removal comes last and uses getDomain(); from
	 * setDomain this is still the old domain, because super.setDomain has not run yet.
	 */
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {		
		if (this instanceof IGeomSource)
			domain.geomLocation.remove((IGeomSource)this);
		for(IMerlinObj c: getChildren())
			c.setDomain(null, this);
		removedEvt(this);
		((MerlinData)getDomain()).hierarchy.removeFromHierarchy(this);
	}
	
	public void setDomain(MerlinData domain, IMerlinObj parent) {
		// Setting the same domain again, including null to null, does nothing, so repeated calls
		// send no events.
		if (getDomain() == domain) return;
		
		if (getDomain() != null) {
			pauseUpdates();
			removeFromDomain((MerlinData)getDomain(), parent);
			resumeUpdates();
		}
		
		// The base domain is switched between the two phases, so removeFromDomain works against
		// the old domain and addToDomain against the new one.
		super.setDomain(domain);
		
		if (domain != null) {
			pauseUpdates();
			addToDomain((MerlinData)getDomain(), parent);
			resumeUpdates();
		}
	}

	protected <T extends IMerlinObj> void addChild(T child) {
		child.setDomain((MerlinData)getDomain(), this);
		changedEvt(MerlinData.CHILD_ADDED);
	}

	protected <T extends IMerlinObj> void addChildren(@SuppressWarnings("unchecked") T... children) { addChildren(Arrays.asList(children)); }
	
	protected <T extends IMerlinObj> void addChildren(Collection<T> children) {
		pauseUpdates();
		for(IMerlinObj c: children)
			c.setDomain((MerlinData)getDomain(), this);
		changedEvt(MerlinData.CHILD_ADDED);
		resumeUpdates();
	}
	
	protected <T extends IMerlinObj> void removeChild(T child) {
		child.setDomain(null, this);
		changedEvt(MerlinData.CHILD_REMOVED);
	}

	protected <T extends IMerlinObj> void removeChildren(@SuppressWarnings("unchecked") T... children) { removeChildren(Arrays.asList(children)); }

	protected <T extends IMerlinObj> void removeChildren(Collection<T> children) {
		pauseUpdates();
		for(IMerlinObj child : children)
			child.setDomain(null, this);
		changedEvt(MerlinData.CHILD_REMOVED);
		resumeUpdates();
	}
	
	/**
	 * Returns true only if changes is non-empty and every entry is identical (==) to one of the
	 * exceptions. For example, {SELECTION_CHANGED} returns true, {SELECTION_CHANGED, NAME} returns
	 * false, and {} returns false, so an empty change list still counts as a real change.
	 */
	protected static boolean changesExclusiveTo(Object[] changes, Object... exceptions) {
		if (changes.length == 0) return false;
		for(Object c : changes) {
			boolean found = false;
			for(Object e : exceptions)
				if (c == e) { found = true; break; }
			if (!found) return false;
		}
		return true;
	}
	
	@Override
	public boolean changedEvt(Object... changes) {
		Object parent = getParent();
		// A Composite parent is notified and its property cache is cleared unless the changes are
		// selection only.
		if (parent instanceof Composite && !changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED)) {
			((Composite)parent).changedEvt();
			((Composite)parent).markPropsCacheDirty();
		}
		if (getDomain() != null && this instanceof IGeomSource) {
			// The geometry index is refreshed unless every change is a selection or visibility
			// change.
			if (!changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY))
				((MerlinData)getDomain()).geomLocation.update((IGeomSource)this);
		}
		return super.changedEvt(changes);
	}
}
