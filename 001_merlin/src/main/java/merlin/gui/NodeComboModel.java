package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * gives a heirarchical view of an IMerlinObj tree in the form of a combobox model.
 * can be used to restrict the list to all nodes of the given class.
 * will automatically update when the elements of that type change.
 *
 * @param <T> the type to limit the elements to
 */
public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel implements IEventObserver
{
	public static interface RootFinder<T extends IMerlinObj> {
		/**
		 * should return a collection that could possibly hold elements of type T.
		 * the model will search down the tree heirarchy from each of these to find
		 * elements of type T.
		 * @param data
		 * @return the collection to search from
		 */
		public Collection<? extends T> getRoots(MerlinData data);
		
		/**
		 * @return should the elements passed in (roots) be included in the search,
		 * or only their children?
		 */
		public boolean includeRoot();
	}
	
	private final MerlinData d_md;
	private final Class<T> d_type;
	private final NodeComboModel.RootFinder<T> d_rootFinder;
	
	public NodeComboModel(MerlinData data, Class<T> type, RootFinder<T> rootFinder)
	{
		d_md = data;
		d_type = type;
		d_rootFinder = rootFinder;
		d_md.getEvents().addObserver(this);
		regen();
	}
	
	public MerlinData getData(){ return d_md; }
	
	public void update(Events events){
		for(EventChannel c : events.getAffectedChannels(d_type)){
			// A change limited to selection or visibility leaves the tree unchanged, so the list
			// is rebuilt only for other kinds of change.
			if(!c.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY)){
				//update the list
				regen();
				return;
			}
		}
	}
	
	private void regen(){
		// The current selection is captured before the list is cleared so it can be restored; it
		// is matched by identity, and if it is gone the first item is selected.
		T buf = getSelectedNode();
		
		removeAllElements();
		for(Object zip : getObjects())
			insertElementAt(zip, getSize());
		
		CompositeItem<T> item = itemFromComposite(buf);
		if(item == null)
			item = getFirstCompositeItem();
		
		setSelectedItem(item);
	}
	
	protected Collection<?> getObjects(){
		ArrayList<Object> zip = new ArrayList<Object>();
		
		if(d_rootFinder.includeRoot()){
			for(IMerlinObj obst : d_rootFinder.getRoots(d_md))
				buildGroupList(zip, obst, 0);
		}else{
			for(IMerlinObj obst : d_rootFinder.getRoots(d_md))
				for(IMerlinObj child : obst.getChildren())
					buildGroupList(zip, child, 0);
		}
		
		return zip;
	}
	
	private void buildGroupList(Collection<Object> zip, IMerlinObj obstacle, int depth)
	{
		// A node of another type is skipped along with its whole subtree, so matching nodes below
		// a non-matching parent never appear.
		if(d_type.isInstance(obstacle)){
			zip.add(new CompositeItem<T>((T)obstacle, depth));
			
			for(IMerlinObj child : obstacle.getChildren())
				buildGroupList(zip, child, depth + 1);
		}
	}
	
	public void setSelectedNode(T n){
		CompositeItem<T> obst = itemFromComposite(n);
		if(obst != null)
			setSelectedItem(obst);
	}
	
	public T getSelectedNode(){
		CompositeItem<T> selitem = (CompositeItem<T>)getSelectedItem();
		return selitem != null ? selitem.composite : null;
	}
	
	/**
	 * Only CompositeItem objects are accepted; other values, including null, are ignored and the
	 * current selection stays.
	 */
	public void setSelectedItem(Object ob){
		if(ob instanceof CompositeItem){
			super.setSelectedItem(ob);
		}
	}
	
	private CompositeItem<T> getFirstCompositeItem(){
		for(int i = 0; i < getSize(); i++){
			Object ob = getElementAt(i);
			if(ob instanceof CompositeItem)
				return (CompositeItem<T>)ob;
		}
		return null;
	}
	
	private CompositeItem<T> itemFromComposite(T n){
		for(int i = 0; i < getSize(); i++){
			Object ob = getElementAt(i);
			if(ob instanceof CompositeItem){
				CompositeItem<T> item = (CompositeItem<T>)ob;
				if(item.composite == n)
					return item;
			}
		}
		return null;
	}
	
	public static class CompositeItem<T extends IMerlinObj> {
		public T composite;
		/**
		 * Nesting level below the root where the search started, 0 for the top level.
		 */
		public int depth;
		
		public CompositeItem(T obst, int _depth){
			composite = obst;
			depth = _depth;
		}
	}
}
