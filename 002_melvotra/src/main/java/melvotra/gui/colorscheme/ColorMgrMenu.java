/*
 * Builds a menu of radio items, one per scheme name in alphabetical order, with the current scheme
 * selected. The menu is rebuilt when it is created and each time it is selected, so it follows
 * added and removed schemes. Choosing an item makes that scheme current through the manager.
 */
package melvotra.gui.colorscheme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import melvotra.gui.guiMenu;

public class ColorMgrMenu extends guiMenu
{
	private ColorMgr d_mgr;
	
	public ColorMgrMenu(String text, ColorMgr mgr)
	{
		super(text);
		d_mgr = mgr;
		update();
	}
	
	protected void fireMenuSelected()
	{
		update();
		super.fireMenuSelected();
	}
	
	private void update()
	{
		// The old items are cleared first, otherwise each rebuild would add another copy of every
		// item.
		removeAll();
		
		// Add each available scheme to the menu.
		String[] schemes = d_mgr.getAvailableSchemes();
		String currScheme = d_mgr.getCurrentColorScheme().getName();
		Arrays.sort(schemes);
		ButtonGroup bg = new ButtonGroup();
		
		for(int i = 0; i < schemes.length; i++)
		{
			JRadioButtonMenuItem item = 
				new JRadioButtonMenuItem(schemes[i]);
			item.addActionListener(new ItemListener(schemes[i]));
			bg.add(item);
			add(item);
			// Identify current color scheme.
			if(schemes[i].equals(currScheme))
			{
				item.setSelected(true);
			}
		}
	}
	
	private class ItemListener
		implements ActionListener
	{
		private String d_name;
		
		public ItemListener(String name)
		{
			d_name = name;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The name is looked up when the item is clicked; a name removed in the meantime is
			// ignored by the manager.
			d_mgr.setCurrentColorScheme(d_name);
		}
	}
}
