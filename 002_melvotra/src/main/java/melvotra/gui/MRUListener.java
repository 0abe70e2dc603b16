package melvotra.gui;

/**
 * MRUListener is a listener interface called by the
 * MRUMenu when an item is selected. The method should
 * return true if it was able to accept this item.
 */
public interface MRUListener
{
	/**
	 * If this returns false, the menu drops that name from the list.
	 */
	public boolean itemSelected(int index, String name);
}
