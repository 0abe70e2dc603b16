package melvotra.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import melvotra.Intl;
import melvotra.gui.BooleanAction;
import melvotra.util.IdentityHashSet;

/**
* This utility class provides an easy way to manage a group of tools for a
* single canvas. It has three main responsibilities:
* <ul>
* <li>Makes sure that only one tool registered with it receives GUI events
* <li>Keeps things sane (deactivates a tool when another is selected)
* <li>Creates interface items (menu items and toolbar buttons) for a tools
* </ul>
*/
public class ToolManager
{
	private Component d_target;
	private Tool d_currentTool;
	private ToolPropsAction d_propsAction;
	private ButtonGroup d_toolbarGroup;
	private ButtonGroup d_menuGroup;
	private Map <Tool,ToolStuff> d_tools;
	private ToolActivatedListener d_toolListener;
	private Set<ToolChangeListener> d_toolChangeListeners;

	/**
	 * @param target may be null
	 */
	public ToolManager (Component target)
	{
		d_target = target;
		// Tools are keyed by identity, so two equal but distinct tools are registered separately.
		d_tools = new IdentityHashMap<Tool,ToolStuff>();
		d_propsAction = new ToolPropsAction();
		d_toolbarGroup = new ButtonGroup();
		d_menuGroup = new ButtonGroup();
		d_toolListener = new ToolActivatedListener();
		// Listeners are also held by identity; adding the same instance twice keeps one entry.
		d_toolChangeListeners = new IdentityHashSet<ToolChangeListener>();
	}

	public void addToolChangeListener(ToolChangeListener listener)
	{
		d_toolChangeListeners.add(listener);
	}

	public void removeToolChangeListener(ToolChangeListener listener)
	{
		d_toolChangeListeners.remove(listener);
	}

	/**
	 * Adds the tool to the ToolManager. Menu items and toolbar buttons for
	 * the tool are created on request.
	 *
	 * @param t the tool
	 * @param name can be null
	 * @param toolTip can be null
	 * @param icon can be null
	 */
	public void addTool (Tool t, String name, String toolTip, Icon icon)
	{
		ToolStuff stuff = new ToolStuff();
		ToolAction action = new ToolAction(t, name, toolTip, icon);

		stuff.d_toolAction = action;
		action.addPropertyChangeListener(d_toolListener);

		// Registering the same tool again replaces its entry, and any cached button or menu item
		// is forgotten without being removed from its group.
		d_tools.put(t, stuff);
	}

	public void removeTool(Tool t)
	{
		ToolStuff data = d_tools.remove(t);
		if(data != null)
		{
			if(data.d_menuItem != null)
			{
				d_menuGroup.remove(data.d_menuItem);
			}

			if(data.d_toolbarBtn != null)
			{
				d_toolbarGroup.remove(data.d_toolbarBtn);
			}
		}

	}

	private JToggleButton createToolbarBtn(Tool t, ToolAction a)
	{
		JToggleButton toolBtn = new JToggleButton(a);

		if(a.getIcon() != null)
			toolBtn.setText("");

		// The group makes toolbar buttons mutually exclusive, so selecting one tool clears the
		// others.
		d_toolbarGroup.add(toolBtn);

		toolBtn.addPropertyChangeListener(a);

		return toolBtn;
	}

	private JRadioButtonMenuItem createRadioItem(Tool t, ToolAction a)
	{
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a);

		d_menuGroup.add(menuItem);

		menuItem.addPropertyChangeListener(a);

		return menuItem;
	}

	public ToolAction getToolAction(Tool t)
	{
		ToolStuff s = d_tools.get(t);
		if(s != null)
			return s.d_toolAction;
		return null;
	}

	public AbstractButton getToolbarButton(Tool t)
	{
		ToolStuff s = d_tools.get(t);
		if(s != null)
		{
			if(s.d_toolbarBtn == null)
				s.d_toolbarBtn = createToolbarBtn(t, s.d_toolAction);
			return s.d_toolbarBtn;
		}
		return null;
	}

	/**
	 * Initializes and returns a JRadioButtonMenuItem for the tool t.
	 */
	public JMenuItem getMenuItem(Tool t)
	{
		ToolStuff s = d_tools.get(t);
		if(s != null)
		{
			if(s.d_menuItem == null)
				s.d_menuItem = createRadioItem(t, s.d_toolAction);
			return s.d_menuItem;
		}
		return null;
	}

	/**
	 * Activate tool t.
	 *
	 * @param t may be null
	 */
	public void setCurrentTool(Tool t)
	{
		// Passing true also marks the tool's action as selected, which keeps the buttons and menu
		// items in sync.
		d_toolListener.setCurrentTool(t, true); // also select the tool's action
	}

	public void repaintTarget()
	{
		// Throws NullPointerException when the manager was built with a null target.
		d_target.repaint();
	}

	public Tool getCurrentTool()
	{
		return d_currentTool;
	}

	public Action getToolPropsAction()
	{
		return d_propsAction;
	}

	///////////////////////////////////////////////////////////////////////////
	// Inner Classes
	///////////////////////////////////////////////////////////////////////////
	class ToolStuff
	{
		public ToolAction d_toolAction;
		public JToggleButton d_toolbarBtn;
		public JMenuItem d_menuItem;
	}

	public interface ToolChangeListener
	{
		void toolWillChanged(Tool oldTool, Tool newTool);
	}

	public class ToolAction extends BooleanAction
	{
		private Tool d_tool;
		private Icon d_icon;

		public ToolAction(Tool tool, String name, String toolTip, Icon icon)
		{
			super(name, false, icon);
			d_icon = icon;
			d_tool = tool;
			putValue(SHORT_DESCRIPTION, toolTip);
		}

		public Icon getIcon()
		{
			return d_icon;
		}

		@Override
		public boolean isSelected()
		{
			// Cast and unboxing fail if SELECTED_KEY was never set; the constructor is expected to
			// set it through the super call.
			return (Boolean)getValue(SELECTED_KEY);
		}

		@Override
		public void setSelected(boolean selected)
		{
			putValue(SELECTED_KEY, selected);
		}

		public Tool getTool()
		{
			return d_tool;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public class ToolPropsAction extends AbstractAction
	{
		public ToolPropsAction()
		{
			super(Intl.__("Tool Properties"),
				  new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/Preferences16.gif")));
			putValue(SHORT_DESCRIPTION, Intl.__("Tool Properties"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if(d_currentTool instanceof PropertyEditor)
			    ((PropertyEditor)d_currentTool).editProperties();
		}
	}

	private class ToolActivatedListener implements PropertyChangeListener
	{
		public ToolActivatedListener()
		{
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Only a change to selected counts; deselecting a tool never clears the current tool,
			// since the next selection replaces it.
			if(evt.getPropertyName().equals(AbstractAction.SELECTED_KEY) &&
			   evt.getNewValue().equals(Boolean.TRUE))
			{
				ToolAction a = (ToolAction)evt.getSource();
				Tool t = a.getTool();
				// False here because the action already reports itself selected, and setting it
				// again would fire this listener a second time.
				setCurrentTool(t, false); // the action is already selected
			}
		}

		public void setCurrentTool(Tool t, boolean notifyAction)
		{
			// Guard against re-entry: selecting the action below fires propertyChange again with
			// the same tool, which stops here.
			if(t == d_currentTool)
				return;

			Tool oldTool = d_currentTool;

			d_currentTool = t;
			// Listeners are told before the old tool is deactivated, so they still see the old
			// tool attached.
			for(ToolChangeListener listener : d_toolChangeListeners)
				listener.toolWillChanged(oldTool, d_currentTool);

			if(oldTool != null)
			{
				if(d_target != null)
				{
					d_target.removeMouseListener(oldTool);
					d_target.removeMouseMotionListener(oldTool);
					d_target.removeKeyListener(oldTool);
					d_target.removeMouseWheelListener(oldTool);
				}

				oldTool.deactivate();
				// The old tool may have been removed with removeTool, in which case
				// getToolAction returns null and there is no action to deselect.
				ToolAction oldAction = getToolAction(oldTool);
				if(oldAction != null)
					oldAction.setSelected(false);
			}
			if(d_currentTool != null)
				d_currentTool.activate();
			d_propsAction.setEnabled(d_currentTool instanceof PropertyEditor);

			if(notifyAction && d_currentTool != null)
				getToolAction(d_currentTool).setSelected(true);

			// Listeners are attached only after activate, so the new tool gets no input events
			// before it is ready.
			if(d_currentTool != null && d_target != null)
			{
				d_target.addMouseListener(d_currentTool);
				d_target.addMouseMotionListener(d_currentTool);
				d_target.addKeyListener(d_currentTool);
				d_target.addMouseWheelListener(d_currentTool);
			}
			if(d_currentTool != null)
				d_currentTool.repaintSurface();
		}
	}
}
