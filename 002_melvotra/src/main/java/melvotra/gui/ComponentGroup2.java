package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A ComponentGroup that gives back the states it took away: disabling records the enabled state
 * of each component inside, enabling restores it. So a field that another link keeps disabled
 * stays disabled when this group is enabled again.
 */
public class ComponentGroup2 extends ComponentGroup
{
	/**
	 * Identity keys, so each component keeps its own state whatever its equals says.
	 */
	private final Map<Component, Boolean> d_saved = new IdentityHashMap<Component, Boolean>();
	private boolean d_disabled = false;

	public ComponentGroup2(Component... components)
	{
		super(components);
	}

	public void setEnabled(boolean enabled)
	{
		if (!enabled)
		{
			// A second disable is ignored: saving again would record the disabled states and lose
			// the ones to restore.
			if (d_disabled)
				return;
			d_disabled = true;
			// States are saved before disabling, since afterwards every component would read as
			// disabled.
			d_saved.clear();
			for (Component c : getComponents())
				save(c);
			super.setEnabled(false);
		}
		else
		{
			if (!d_disabled)
			{
				// never disabled by this group: plain enable
				super.setEnabled(true);
				return;
			}
			d_disabled = false;
			for (Component c : getComponents())
				restore(c);
			d_saved.clear();
		}
	}

	private void save(Component c)
	{
		d_saved.put(c, c.isEnabled());
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				save(child);
	}

	private void restore(Component c)
	{
		Boolean state = d_saved.get(c);
		// A component with no saved state, such as one added while the group was disabled, is
		// enabled.
		c.setEnabled(state == null || state.booleanValue());
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				restore(child);
	}
}
