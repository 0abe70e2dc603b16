package melvotra.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import melvotra.io.MRUFileList;

/**
 * MRUMenu is a menu component that traffics in most-recently-used file names.
 * The menu list contains a listing of the filenames and supports the selection
 * and execution of an operation based on that list.  Generally, this will be
 * to open/import into an application.<br><br>
 *
 * The most recently used filename list is actually managed within a single
 * MRUFileList and the menu is linked. Consequently, multiple instances of
 * a MRU menu linked to the same MRU file list will present the same menu
 * items.
 *
 */
public class MRUMenu extends guiMenu
{
	private MRUFileList d_mru;
	private MRUListener d_listener;

	/**
	 * Constructs a MRU menu with the specified text and MRU file list
	 * that will be managed by the menu.
	 *
	 * @param text text of menu item.
	 * @param mru list of MRU files.
	 * @param listener listener called when item selected from this menu.
	 */
	public MRUMenu(String text, MRUFileList mru, MRUListener listener)
	{
		super(text);
		d_mru = mru;
		d_listener = listener;

		// Building the items here means the menu starts disabled when the list is empty.
		update();
	}

	/**
	 * Notifies the underlying MRU file list object that a file has been used, and
	 * updates itself.
	 *
	 * @param filename filename of the file just used.
	 */
	public void usedFile(String filename)
	{
		// The shared list is changed first, so the rebuild below reflects the new order.
		d_mru.usedFile(filename);
		update();
	}

	/**
	 * Calls the MRU file list to remove a file from the list and updates itself.
	 *
	 * @param filename filename of the file to remove.
	 */
	public void removeFile(String filename)
	{
		d_mru.removeFile(filename);
		update();
	}

	/**
	 * Recreates the menu based on the updated names of the MRU files.  This will
	 * also control the enabled state of this menu - if there are no items, it'll
	 * be set to not active.
	 */
	private void update()
	{
		// The items are rebuilt from scratch each time, so every item's index matches its list
		// position as of this rebuild.
		removeAll();
		String menu[] = d_mru.getFileList();
		for (int i = 0; i < menu.length; i++)
		{
			JMenuItem item = new JMenuItem(menu[i]);
			item.addActionListener(new ItemListener(menu[i],i));
			add(item);
		}
		setEnabled(menu.length > 0);
	}

	/**
	 * ItemListener calls the file list listener when a menu item is
	 * selected.
	 */
	private class ItemListener implements ActionListener, Runnable
	{
		private String d_name;
		protected int d_index;

		public ItemListener ( String name, int index )
		{
			d_name  = name;
			d_index = index;
		}

		/**
		 * The listener runs after the current event has been dispatched, so the menu is not
		 * rebuilt while it is still handling the click.
		 */
		@Override
		public void actionPerformed ( ActionEvent e )
		{ EventQueue.invokeLater(this); }

		@Override
		public void run()
		{
			// Without a listener, a selection does nothing and the list is left unchanged.
			if (d_listener != null)
			{
				// Either branch changes the shared list and rebuilds this menu.
				if (d_listener.itemSelected(d_index, d_name)) usedFile(d_name);
				else removeFile(d_name);
			}
		}
	}
}
