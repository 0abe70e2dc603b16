package merlin;

import java.util.Collection;
import java.util.Set;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.mv.MVEntryPoint;
import merlin.treeview.TVEntryPoint;

/**
 * The TreeView and ModelView plugins must be able to perform certain actions
 * on objects of specific types.  All required information is encapsulated here
 * to prevent these internal interface types from being 
 * dispersed around the code.  This class is extensible, new types can be
 * "registered" when new data types are added to the model which require
 * functionality within the TreeView or ModelView plugins.
 * 
 * Any changes or new additions to this class should be treated with caution.
 * If possible, existing methods and types should be reused.
 */
public class EntryPoint<T> 
{
	/**
	 * A marker type only, so the three function shapes below share one base type.
	 */
	public interface Func<T> {}
	
	/**
	 * Read-only query on a model object, given the whole model.
	 */
	public interface Getter<T, ReturnT> extends Func<T> 
	{ ReturnT get(MerlinData data, T object); }
	
	/**
	 * Operation with one argument and a result; the argument may be unused, as in delete where it
	 * is always null.
	 */
	public interface Action<T, ReturnT, ArgT> extends Func<T> 
	{ ReturnT perform(MerlinData data, T object, ArgT arg); }
	
	/**
	 * Write operation with one argument and no result.
	 */
	public interface Setter<T, ArgT> extends Func<T> 
	{ void set(MerlinData data, T object, ArgT arg); }
	
	
	
	/**
	 * The class of the data model object that this entry point describes.
	 */
	public final Class<T> clazz;
	
	/**
	 * The EntryPoint for the TreeView plugin.
	 */
	public final TVEntryPoint<T> tvEntryPoint;
	
	/**
	 * The EntryPoint for the ModelView plugin.
	 */
	public final MVEntryPoint<T> mvEntryPoint;
	
	/**
	 * An object which will perform any required checks on 
	 * the deletion of the data model object.
	 */
	private final Action<T, Exception, Set<? extends IMerlinObj>> checkDelete;
	
	/**
	 * An object which will get any extra objects to delete, associated with the
	 * data model object.
	 */
	private final Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs;
	
	/**
	 * An object which will perform any "non-standard" steps required to 
	 * delete the data model object.
	 */
	private final Action<T, Boolean, Object> delete;
	
	/**
	 * An object which gets if a new instance of this model should be added to
	 * a group.
	 */
	private final Getter<T, Boolean> isAutoDeleteGroup;
	
	/**
	 * An object which gets if this an entity is visible.
	 */
	private final Getter<T, Boolean> isVisible;
	
	/**
	 * An object which sets if this an entity is visible.
	 */
	private final Setter<T, Boolean> setVisible;


	/**
	 * Constructor
	 * 
	 * @param clazz				The class of the data model object that this 
	 * 							entry point describes.
	 * @param tvEntryPoint		The EntryPoint for the TreeView plugin.
	 * @param mvEntryPoint		The EntryPoint for the ModelView plugin.
	 * @param checkDelete		An object which will perform any required 
	 * 							checks on the deletion of the data model object.
	 * @param getOtherDeleteObjs	An object which will get any extra objects 
	 * 								to delete, associated with the data model 
	 * 								object.
	 * @param delete			An object which will perform any "non-standard" 
	 * 							steps required to delete the data model object.
	 * @param isAutoDeleteGroup		An object which gets if a new instance of 
	 * 								this model should be added to a group.
	 * @param isVisible			An object which gets if this an entity is 
	 * 							visible.
	 * @param setVisible		An object which sets if this an entity is 
	 * 							visible.
	 */
	public EntryPoint(Class<T> clazz,
			TVEntryPoint<T> tvEntryPoint, MVEntryPoint<T> mvEntryPoint, 
			Action<T, Exception, Set<? extends IMerlinObj>> checkDelete, 
			Getter<T, Collection<? extends IMerlinObj>> getOtherDeleteObjs, 
			Action<T, Boolean, Object> delete, 
			Getter<T, Boolean> isAutoDeleteGroup, 
			Getter<T, Boolean> isVisible,
			Setter<T, Boolean> setVisible)
	{
		this.clazz = clazz;
		this.tvEntryPoint = tvEntryPoint;
		this.mvEntryPoint = mvEntryPoint;
		this.checkDelete = checkDelete;
		this.getOtherDeleteObjs = getOtherDeleteObjs;
		this.delete = delete;
		this.isAutoDeleteGroup = isAutoDeleteGroup;
		this.isVisible = isVisible;
		this.setVisible = setVisible;
	}
	
	/**
	 * Check if all conditions are met for the data model object, before 
	 * deleting the other objects associated with it. 
	 * 
	 * @param mData			Reference to the model.
	 * @param object		The object to delete.
	 * @param objsToDel		Set of objects to delete (in case this method needs
	 * 						to modify this list).
	 * 
	 * @throws Exception	If any of the associated objects in
	 * 						objsToDel can not be deleted.
	 */
	public void checkDelete(MerlinData mData, T object, Set<? extends IMerlinObj> objsToDel)
		throws Exception
	{
		// The callback reports refusal by returning an exception, not by throwing it; null means
		// the deletion may go ahead, and any other value is thrown to the caller unchanged.
		Exception result = checkDelete.perform(mData, object, objsToDel);
		if (result != null)
			throw result;
	}
	
	/** 
	 * Get the other objects associated with the data model object, which should
	 * be deleted along with it, and add them to objsToDel.
	 * 
	 * @param mData				Reference to the model.
	 * @param objsToDel			Buffer to store the objects to delete.
	 * @param object			The object to delete.
	 */
	public void getOtherDeleteObjs(MerlinData mData, Set<IMerlinObj> objsToDel, 
			T object)
	{
		// Adding to a Set means objects already queued for deletion are not added twice; a null
		// collection from the getter would make addAll throw.
		objsToDel.addAll(getOtherDeleteObjs.get(mData, object));
	}
	
	/**
	 * Delete any data associated with the object, not just the object itself.
	 * Note: Deletion of undoable data must be undoable.
	 * 
	 * @param mData				Reference to the model.
	 * @param object			The object to delete.
	 * @return					true if additional deletion was successful, 
	 * 							false otherwise.
	 */
	public boolean delete(MerlinData mData, T object)
	{
		// The third argument is not used by this entry point, so null is passed.
		return delete.perform(mData, object, null);
	}

	/**
	 * Check if a new instance of this model should be added to the group.
	 * Used in creating a new model item.
	 * 
	 * @param mData			Reference to the model.
	 * @param object		The model instance to indicate if it should be
	 * 						added to the group.
	 * @return				true if the new instance should be added to group,
	 * 						false otherwise.
	 */
	public boolean isAutoDeleteGroup(MerlinData mData, T object)
	{
		// A null Boolean from the getter throws NullPointerException during auto-unboxing; the
		// same applies to isVisible.
		return isAutoDeleteGroup.get(mData, object);
	}
	
	/**
	 * Checks if this an entity is visible.
	 * 
	 * @param mData
	 * @param object
	 */
	public boolean isVisible(MerlinData mData, T object)
	{
		return isVisible.get(mData, object);
	}
	
	/**
	 * Sets if this an entity is visible.
	 * 
	 * @param mData
	 * @param object
	 * @param visible
	 */
	public void setVisible(MerlinData mData, T object, boolean visible)
	{
		// The boolean is autoboxed to Boolean to match the Setter type.
		setVisible.set(mData, object, visible);
	}
	
}
