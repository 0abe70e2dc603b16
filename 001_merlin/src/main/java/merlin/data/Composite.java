package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.util.MerlinUtil;

import melvotra.util.FilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/** Composite component of MERLIN data. These nodes represent
 * functional groups of spaces or other projects -- for example, 
 * "East Stairwell" or "West Hall." */

public class Composite<DataT extends ICompElement>
extends NamedMerlinObj
implements ICompElement, IRestorable {
	/***************************************************************************
	 * Serialization
	 **************************************************************************/
	static final long serialVersionUID = 1;
	
	/** Set of members in this Composite. Contains only add and remove
	 * methods -- to implement clear, call super.removeChildren. */
	private Set<ICompElement> d_members;
	
	/** Cache managed for getProperty(). Cleared
	 * whenever (1) composite.markPropsCacheDirty() is invoked, or
	 * (2) any members of the composite call parent.markPropsCacheDirty
	 * when being edited */
	private transient Map<Object, Object> d_cachedProps = null;
	
	/** Cache for shared properties which are common to all objects in the
	 * composite. See useage of d_cachedProps. */
	private transient Set<Object> d_sharedPropTypes = null;
	
	/** Cache for all properties, either shared or unique, that are present in
	 * any object in this composite. See useage of d_cachedProps. */
	private transient Set<Object> d_allPropTypes = null;

	/***************************************************************************
	 * Generation of it's own properties.
	 **************************************************************************/
	protected Set<Object> getCompositePropTypes() { return PROP_TYPES; }
	public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(new Object[]{NAME});

	/***************************************************************************
	 * Primary constructor
	 **************************************************************************/
	public Composite(String name) {
		super(name);
		d_members = new LinkedIdentityHashSet<ICompElement>();
	}
	
	/**
	 * Clearing travels up through every enclosing Composite, since their cached values are built
	 * from this one's values.
	 */
	protected void markPropsCacheDirty() {
		d_cachedProps = null;
		Object parent = getParent();
		if (parent instanceof Composite)
			((Composite)parent).markPropsCacheDirty();
	}
	
	private void markTypesCacheDirty() {
		d_sharedPropTypes = null;
		d_allPropTypes = null;
		Object parent = getParent();
		if (parent instanceof Composite)
			((Composite)parent).markTypesCacheDirty();
	}
	
	private Map<Object, Object> getCachedProps() {
		if (d_cachedProps == null)
			d_cachedProps = new HashMap<Object, Object>();
		return d_cachedProps;
	}
	
	/** Create a new composite of the same object type as 'this'. The
	 * new composite should be populated using add(...) */
	public Composite newGroup(String name) { return new Composite<DataT>(name); }

	/** Same as object identity. */
	public boolean equals(Object other) { return other == this; }
	
	/**
	 * Works out the differences first and changes membership afterwards, so neither set is changed
	 * while it is being iterated. Members kept in both stay where they are, and restored extras
	 * are appended at the end.
	 */
	public void restoreFrom(Object restoreObj) {
		@SuppressWarnings("unchecked")
		Composite<ICompElement> other = (Composite<ICompElement>)restoreObj;
		
		pauseUpdates();
		List<ICompElement> ourExtras = new ArrayList<ICompElement>(); 
		List<ICompElement> otherExtras = new ArrayList<ICompElement>();
		for(ICompElement ie : d_members) {
			if (!other.d_members.contains(ie))
				ourExtras.add(ie); }
		for(ICompElement ie: other.d_members) {
			if (!d_members.contains(ie))
				otherExtras.add(ie); };
		removeAll(ourExtras);
		addAll(otherExtras);
		resumeUpdates();
	}
	
	public Object getRestoreObj() {
		@SuppressWarnings("unchecked")
		Composite<ICompElement> copy = (Composite<ICompElement>) clone();
		copy.d_members.addAll(d_members);
		return copy;
	}
	
	/** Create a functional clone of this composite. Clone will *not*
	 * be linked to any other components; it starts with no members. */
	@SneakyThrows
	public Object clone() {
		Composite cclone = (Composite)super.clone();
		// Without a fresh set, the clone would share the same member set object with the original.
		cclone.d_members = new LinkedIdentityHashSet<ICompElement>(); 
		cclone.markPropsCacheDirty();
		cclone.markTypesCacheDirty();
		return cclone;
	}
	
	/** Test if an object is accepted by this object. By default, all
	 * objects are accepted. */
	public boolean accept(ICompElement item) { return true; }
	
	/** Reset the ordering of all members according to a given collection. This
	 * assumes that the contents of the collection is identical to
	 * the contents of d_members, but the ordering maybe different */ 
	public void reorder(Collection<? extends DataT> newOrder) {
		// The assert only checks containment and size; a newOrder with duplicates in place of
		// missing members could still pass when assertions are enabled.
		assert(d_members.containsAll(newOrder) && d_members.size() == newOrder.size());
		d_members.clear();
		d_members.addAll(newOrder);
		changedEvt(MerlinData.CHILDREN_CHANGED);
	}

	
	/** Test if any item in the given Collection is already contained in this composite. */
	public boolean containsAny(Collection<? extends DataT> items) {
		for(ICompElement ce : items)
			if (d_members.contains(ce)) return true;
		return false;
	}
	
	/** Insert items into the collection at a particular location. Members below that
	 * location are 'pushed down.' 'index' specifies the element that should be below
	 * the inserted items after the operation.
	 */
	public void insert(Collection<? extends DataT> items, int index) { 
		// if items is empty, there is nothing to be done
		if (items.isEmpty()) return;
		
		// double check that items will not replace existing items in the collection
		assert(!containsAny(items));
		
		// if index == the number of member, the item can simply be appended to the end
		if (index == d_members.size()) {
			addAll(items);
			return;
		}
		
		// make a list of all members and insert the new items at the provide
		// location. note that, 'index' specifies which element will be away
		// from the start after insertion, which is not necessarily the same
		// as the insertion position
		List<ICompElement> backing = new ArrayList<ICompElement>(d_members);
		// For example, members [a,b,c], items [x,y] and index 1 give [a,x,y,b,c].
		backing.addAll(index, items);
		
		// rebuild the original collection
		d_members.clear();
		d_members.addAll(backing);
		
		markPropsCacheDirty();
		markTypesCacheDirty();
		// The member set is rebuilt first so members are in order before addChildren sends its
		// child-added event.
		super.addChildren(items);
	}
	
	/** Insert each item at its own index, one after another */
	public void insert(DataT items[], int idxs[]) { 
		// if items is empty, there is nothing to be done
		if (items.length == 0) return;
		
		// double check that items will not replace existing items in the collection
		assert(!containsAny(Arrays.asList(items)));
		assert(items.length <= idxs.length);
		
		// make a list of all members and insert the new items at the provide
		// location. note that, 'index' specifies which element will be away
		// from the start after insertion, which is not necessarily the same
		// as the insertion position
		List<ICompElement> backing = new ArrayList<ICompElement>(d_members);
		// Each index applies to the list as already changed by earlier inserts. For example, with
		// [a,b], items [x,y] and idxs [0,0], the result is [y,x,a,b].
		for(int i=0; i<items.length; i++)
			backing.add(idxs[i], items[i]);
		
		// rebuild the original collection
		d_members.clear();
		d_members.addAll(backing);
		
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(items);
	}
	
	/** Return the 0-based index of the given element, or -1 if it does not exist */
	public int indexOf(DataT item) {
		int idx=0;
		for(ICompElement ce : d_members) {
			if (ce == item) return idx;
			idx++;
		}
		return -1;
	}
		
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME) setName((String)value);
		else {
			pauseUpdates();
			// Updates are paused so that per-member changes turn into a single event for this
			// property.
			setProperty(property, value, d_members);
			markPropsCacheDirty();
			changedEvt(property);
			resumeUpdates();
		}
	}

	public static <T> void setProperty(Object property, T value, Collection<? extends ICompElement> items) {
		for(ICompElement pc : items)
			pc.setProperty(property, value);
	}
		
	public Object getProperty(Object property) {
		if (property == NAME) return getName();
		else {
			Map<Object, Object> cache = getCachedProps();
			// A cached NOT_SUPPORTED or NON_UNIFORM result is returned just like any other value.
			if (cache.containsKey(property))
				return cache.get(property);
			Object ret = getProperty(property, d_members);
			cache.put(property, ret);
			return ret;
		}
	}
	
	/**
	 * The rules are: no items gives NOT_SUPPORTED; one NON_UNIFORM member makes the result
	 * NON_UNIFORM; members that don't support the property are skipped; and differing values make
	 * it NON_UNIFORM. For example, values 3, unsupported and 3 give 3.
	 */
	public static Object getProperty(Object property, Collection<? extends ICompElement> items) {
		Object prop = NOT_SUPPORTED;
		if (items.isEmpty())
			return prop;
		
		for(ICompElement pc : items) {
			Object sub = pc.getProperty(property);
			if (sub == NON_UNIFORM) return NON_UNIFORM;
			if (sub == NOT_SUPPORTED) continue;
			if (prop == NOT_SUPPORTED)
				prop = sub;
			else if (!theUtil.equal(prop, sub))
				return NON_UNIFORM;
		}
		return prop;
	}
	
	private Set<Object> calcPropTypes(boolean shared) {
		Set<Object> types = getPropTypes(shared, d_members);
		Set<Object> compTypes = getCompositePropTypes();
		if (!compTypes.isEmpty()) {
			// The set is copied before the composite's own types are added, so the member set is
			// never changed in place.
			types = new HashSet<Object>(types);
			types.addAll(compTypes);
		}
		return types; 
	}

	public Set<Object> getPropTypes(boolean sharedOnly) { 
		if (sharedOnly) {
			if (d_sharedPropTypes == null)
				d_sharedPropTypes = calcPropTypes(true);
			return d_sharedPropTypes;
		} else {
			if (d_allPropTypes == null)
				d_allPropTypes = calcPropTypes(false);
			return d_allPropTypes;
		}
	}

	public static Set<Object> getPropTypes(boolean sharedOnly, ICompElement... objs) {
		return getPropTypes(sharedOnly, Arrays.asList(objs));
	}

	/** Return all property names that are shared by all the objects
	 * given here. Alternatively, all property names may be returned.
	 * 
	 * @param sharedOnly if true, only common property types are returned;
	 * if false, all property types are returned.
	 * */
	public static Set<Object> getPropTypes(boolean sharedOnly, Collection<? extends ICompElement> objs) { 
		if (sharedOnly) {
			Iterator<? extends ICompElement> iter = objs.iterator();
			// No members means no shared types.
			if (!iter.hasNext())
				return Collections.<Object>emptySet();
			
			// Starts from the first member's types and intersects with each later member, so the
			// result holds only types every member has.
			Set<Object> props = new HashSet<Object>(iter.next().getPropTypes(sharedOnly));
			while(iter.hasNext())
				props.retainAll(iter.next().getPropTypes(true));
			return props;
		}
		else {
			Set<Object> props = new HashSet<Object>();
			for(ICompElement comp : objs)
				props.addAll(comp.getPropTypes(false));
			return props;
		}
	}

	public boolean contains(ICompElement item) { return d_members.contains(item); }
	
	/** Recursively search the tree for the given element. */
	public boolean containsDeep(ICompElement item) {
		if (d_members.contains(item)) return true;
		for(Composite<?> c: getComposites())
			if (c.containsDeep(item)) return true;
		return false; 
	}
	
	/** Return the members of this composite. This collection
	 * can be read and iterated over -- the iterator() can
	 * even remove items from the collection -- but this collection
	 * *cannot* be manipulated directly. Use add(...), remove(...),
	 * addAll(...) and removeAll(...) to modify the collection. */
	public Collection<ICompElement> getMembers() { return d_members; }
	
	/** Return the members of this composite that are of the given type. */
	public <T> Collection<T> getMembers(Class<T> filterType) {
		return new FilteredCollection<T>(d_members, filterType); }

	@SuppressWarnings("unchecked")
	public Collection<Composite<DataT>> getComposites() { return new ArrayList<Composite<DataT>>((Collection) getMembers(Composite.class)); }
		
	/** Returns true if there are no elements in this Composite */
	public boolean isEmpty() { return d_members.isEmpty(); }
	
	/** Remove all members from the Composite. */
	public void clear() {
		pauseUpdates();
		// A copy of the members is kept, because the set is emptied before the children are
		// detached.
		ArrayList<ICompElement> ds = new ArrayList<ICompElement>(d_members);
		d_members.clear();
		ICompElement ds2[] = new ICompElement[ds.size()];
		super.removeChildren(ds.toArray(ds2));
		markPropsCacheDirty();
		markTypesCacheDirty();
		resumeUpdates();
	}

	/** Recursively remove empty child Composite nodes present in this node. Does not
	 * actually remove this node from its parent.  */
	public void prune() {
		pauseUpdates();
		// The list is copied because remove() changes d_members during the loop. Child composites
		// are pruned first, so one left with only empty children is removed as well.
		for (Composite g: new ArrayList<Composite>(getMembers(Composite.class))) {
			g.prune();
			if (g.isEmpty()) remove(g);
		}
		resumeUpdates();
	}
	
	/** Get the full list of all members of this composite, recursively. */
	public Collection<ICompElement> getDeepMembers() { return getDeepMembers(ICompElement.class); }
	
	/** Recursively gets objects of one particular class. */
	public <T> Collection<T> getDeepMembers(Class<T> filter) { return MerlinUtil.flatten(d_members, filter); }
	
	public Collection<Composite> getDeepNodes() { return getDeepMembers(Composite.class); }
	
	/** Return the domain for the given collection. Assumes that all elements of the collections
	 * share the same domain. */
	public static MerlinData getDomain(Collection<? extends ICompElement> objs) {
		if (objs == null) return null;
		Iterator<? extends ICompElement> iter = objs.iterator();
		if (iter.hasNext())
			return (MerlinData)iter.next().getDomain();
		return null;
	}

	
	@Override
	public Collection<? extends IMerlinObj> getChildren() { return d_members; }
	
	/** Add a member to this contain. */
	public void add(ICompElement item) {
		// A non-accepted item is reported but still added.
		if (!accept(item))
			System.err.println("Adding non-accepted object to group: [group=" + getName() + "], [object=" + item.getName() + "]");
		d_members.add(item);
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(item);
	}
	
	/** Add all items in the given collection */
	public void addAll(Collection<? extends ICompElement> items) { 
		pauseUpdates();
		for(ICompElement item : items)
			add(item);
		resumeUpdates();
	}
	
	/** Remove an member from this composite. Returns true if the
	 * element was contained in this composite. */
	public boolean remove(ICompElement item) {
		boolean rmed = d_members.remove(item);
		// Items that weren't members cause no events and no cache clearing.
		if (rmed) {
			super.removeChild(item);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		return rmed;
	}
	
	/** Remove all given items */
	public boolean removeAll(Collection<? extends ICompElement> items) {
		boolean contained = false;
		pauseUpdates();
		for(ICompElement item : items)
			contained |= remove(item);
		resumeUpdates();
		return contained;
	}
}
