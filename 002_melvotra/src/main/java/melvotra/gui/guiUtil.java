/*
 * Static Swing helpers. They load icons from the class path and can shrink them proportionally,
 * build custom cursors that fall back to the default cursor, and place modeless dialogs. They also
 * wire SelectableActions into check-box menu items, radio groups and toolbar toggles, make grayed
 * disabled icons and find the tab that encloses a component.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import melvotra.util.Pair;

public class guiUtil
{
	/**
	 * Returns the ImageIcon at the given filename in the teci dir (no scaling)
	 */
	public static ImageIcon loadTeciIcon(String filename)
	{
		// Integer.MAX_VALUE means no image can exceed the limit, so the icon is never scaled.
		return loadTeciIcon(filename, Integer.MAX_VALUE);
	}
	
	/**
	 * Returns the ImageIcon at the given filename in the teci dir (will be
	 * scaled to fit a square of max dimensions)
	 */
	public static ImageIcon loadTeciIcon(String filename, int maxDimension)
	{
		// The filename is resolved under "melvotra/gui/graphics/" on the system class path.
		return loadIcon("melvotra/gui/graphics/" + filename, maxDimension);
	}
	
	/**
	 * Returns the ImageIcon, or null if an error occurred (no scaling)
	 */
	public static ImageIcon loadIcon(String filename)
	{
		return loadIcon(filename, Integer.MAX_VALUE);
	}
	
	/**
	 * Returns the ImageIcon, or null if an error occurred (will be scaled
	 * to fit a square of max dimensions)
	 */
	public static ImageIcon loadIcon(String filename, int maxDimension)
	{
		try
		{
			// A missing resource gives a null URL, which ImageIO.read rejects by throwing. An
			// unreadable image gives null, and getWidth then throws. Either way the catch below
			// turns the failure into a null return.
			BufferedImage image = ImageIO.read(
				ClassLoader.getSystemResource(filename));
			Image resultImage = image;
			
			int width = image.getWidth();
			int height = image.getHeight();
			
			// Resize if necessary
			if (width > maxDimension || height > maxDimension)
			{
				// Example: a 200x100 image with a limit of 50 has aspect 2.0 and becomes 50x25; a
				// 100x200 image becomes 25x50. Square images take the else branch.
				float aspect = (float)width / height;
				
				if (width > height)
				{
					width = maxDimension;
					height = (int)(width / aspect);
				}
				else
				{
					height = maxDimension;
					width = (int)(height * aspect);
				}
				
				resultImage = image.getScaledInstance(width, height, Image.SCALE_DEFAULT);
			}
			
			return new ImageIcon(resultImage);
		}
		catch (Exception e) { }
		
		return null;
	}
	
	public static Cursor createTeciCursor(String name, String iconName, int hotx, int hoty)
	{
		return createCursor(name, "melvotra/gui/graphics/" + iconName, hotx, hoty);
	}
	
	/**
	 * loadIcon returns null on failure, so a missing icon file falls back to the default cursor.
	 */
	public static Cursor createCursor(String name, String iconName, int hotx, int hoty)
	{
		try 
		{
			Image image = loadIcon(iconName).getImage();
			return Toolkit.getDefaultToolkit().createCustomCursor(
				image, new Point(hotx, hoty), name);
		}
		catch (Exception e) { }
		
		// Fallback: default cursor
		return Cursor.getDefaultCursor();
	}
    
    public static void startModelessAtTop(Component parent, guiDialog dlg)
    {
		// The anchor keeps the dialog's center x and lifts y by half the parent's height, then
		// adds back the dialog's height. Example: center y 400, parent height 600 and dialog
		// height 100 give y 200.
		dlg.prepareSize();
		
		Dimension dlgSize = dlg.getSize();
		Dimension mvSize = parent.getSize();
		Point center = dlg.getCenter();
		
		Point anchor = new Point(center.x, 
			center.y - (mvSize.height / 2) + dlgSize.height);
		
		dlg.doModeless(anchor);
    }
	
	public static void addSelectableMenuItem(JMenu menu, SelectableAction action)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		// The action is also added as the item's ItemListener, so it receives selection changes as
		// well as action events.
		item.addItemListener(action);
		menu.add(item);
	}
	
	public static JToggleButton createToolbarToggleButton(SelectableAction action)
	{
		JToggleButton button = new JToggleButton(action);
		
		initToolbarBtn(action, button);
		
		button.addItemListener(action);
		
		return button;
	}
	
	public static JButton createToolbarButton(Action action)
	{
		JButton btn = new JButton(action);
		
		initToolbarBtn(action, btn);
		
		return btn;
	}
	
	private static void initToolbarBtn(Action action, AbstractButton btn)
	{
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		
		if (icon != null)
		{
			// With an icon, the label is cleared so the toolbar shows only the icon. Without one,
			// the action's name stays as the button text.
			btn.setText("");
			
			// If our toolbar icon doesn't have a tooltip,
			// use the name for the tooltip (BEATS NO TOOLTIP AT ALL)
			String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
			
			// A tooltip made only of whitespace counts as missing.
			if (ttt == null || ttt.trim().equals(""))
				btn.setToolTipText((String)action.getValue(Action.NAME));
		}
	}
	
	public static void addMEMenuItems(JMenu menu, 
		SelectableAction...actions)
	{
		// Each call makes its own ButtonGroup, so items are mutually exclusive only with the
		// others added in the same call.
		ButtonGroup group = new ButtonGroup();
		
		for (int m = 0; m < actions.length; m++)
		{
			SelectableAction action = actions[m];
			
			JRadioButtonMenuItem item =
				new JRadioButtonMenuItem(action);
			
			item.addItemListener(action);
			
			menu.add(item);
			
			group.add(item);
		}
	}
	
	public static void addMEToolbarItems(JToolBar tb, 
		SelectableAction...actions)
	{
		ButtonGroup group = new ButtonGroup();
		
		for (int m = 0; m < actions.length; m++)
		{
			JToggleButton item = createToolbarToggleButton(actions[m]);
			
			tb.add(item);
			
			group.add(item);
		}
	}
	
	public static Icon createDisabledIcon(Icon i)
	{
		if (i == null) return null;
		
		if (i instanceof ImageIcon)
			return new ImageIcon(GrayFilter.createDisabledImage(
				((ImageIcon)i).getImage()));
		
		// Any other icon is first painted into an ARGB buffer of its size. An icon that reports
		// zero width or height makes this constructor throw.
		BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), 
			BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		i.paintIcon(null, g, 0, 0);
		g.dispose();
		
		return new ImageIcon(GrayFilter.createDisabledImage(bi));
	}
	
	public static Pair<JTabbedPane, Component> findTab(Component c)
	{
		if (c == null) return null;
		
		Container parent = c.getParent();
		
		// The walk climbs the parent chain until it reaches a JTabbedPane. c ends as that pane's
		// direct child, which is the tab's component. If no ancestor is a JTabbedPane, the result
		// is null.
		while (parent != null && !(parent instanceof JTabbedPane))
		{
			c = parent;
			parent = c.getParent();
		}
		
		return parent instanceof JTabbedPane
			? new Pair<JTabbedPane, Component>((JTabbedPane)parent, c)
			: null;
	}
}
