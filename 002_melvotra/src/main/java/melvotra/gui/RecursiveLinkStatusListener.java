package melvotra.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * Keeps the enabled state of a group of components (and everything inside them) following the
 * selection of a button: selected enables them, or disables them when inverted. The state is set
 * once at construction so that the components start right.
 */
public class RecursiveLinkStatusListener implements ItemListener
{
	private final AbstractButton d_button;
	private final ComponentGroup d_group;
	private final boolean d_invert;

	public RecursiveLinkStatusListener(AbstractButton button, boolean invert, Component... components)
	{
		this(button, new ComponentGroup(components), invert);
	}

	public RecursiveLinkStatusListener(AbstractButton button, Component... components)
	{
		this(button, new ComponentGroup(components), false);
	}

	public RecursiveLinkStatusListener(AbstractButton button, ComponentGroup group)
	{
		this(button, group, false);
	}

	public RecursiveLinkStatusListener(AbstractButton button, ComponentGroup group, boolean invert)
	{
		d_button = button;
		d_group = group;
		d_invert = invert;
		// Sets the state now so the components start in line with the button; the listener must
		// still be added to the button to follow later changes.
		update();
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Reads the button's current state instead of the event's, so select and deselect events
		// are handled alike.
		update();
	}

	/** Applies the button's state to the components */
	public void update()
	{
		// Selected XOR inverted: e.g. selected with invert true gives true != true, which is
		// false, so the components are disabled.
		boolean enable = d_button.isSelected() != d_invert;
		d_group.setEnabled(enable);
	}
}
