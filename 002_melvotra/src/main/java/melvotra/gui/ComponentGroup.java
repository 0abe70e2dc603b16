package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Components enabled and disabled together; a container is set with everything inside it.
 */
public class ComponentGroup
{
	private final List<Component> d_components = new ArrayList<Component>();

	public ComponentGroup(Component... components)
	{
		// Called with no components, the group is empty; there is no way to add members later.
		d_components.addAll(Arrays.asList(components));
	}

	public List<Component> getComponents()
	{
		// Read-only view, so members cannot change outside the constructor.
		return Collections.unmodifiableList(d_components);
	}

	/** Sets the enabled state of every component of the group and of their children */
	public void setEnabled(boolean enabled)
	{
		for (Component c : d_components)
			setEnabledRecursive(c, enabled);
	}

	protected void setEnabledRecursive(Component c, boolean enabled)
	{
		// Each component is set before its children, at every depth.
		c.setEnabled(enabled);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				setEnabledRecursive(child, enabled);
	}
}
