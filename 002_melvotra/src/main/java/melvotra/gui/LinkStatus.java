package melvotra.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

/**
 * LinkStatus connects an abstract button to a component,
 * or list of components.
 */
public class LinkStatus
{
	/**
	 * Links the component to the supplied button so that the
	 * when the button is selected, the enabled state of the
	 * component is set.
	 *
	 * @param button button to use as the trigger for recursively disabling
	 * 				    components.
	 * @param invert inverts the enabling order such that when the checkbox
	 * 				   is selected, the components are disabled.
	 * @param components list of components to link to state of button.
	 */
	public static void link(AbstractButton button, boolean invert, Component... components)
	{
		// Each call adds another listener, and the button keeps it for as long as it lives.
		// Nothing in this class removes it.
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, invert, components);
		button.addItemListener(listener);
	}

	/**
	 * Links the component to the supplied button so that the
	 * when the button is selected, the enabled state of the
	 * component is set.
	 *
	 * @param button button to use as the trigger for recursively disabling
	 * 				    components.
	 * @param components list of components to link to state of button.
	 */
	public static void link(AbstractButton button, Component... components)
	{
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, components);
		button.addItemListener(listener);
	}

	/**
	 * Links the component to the supplied button so that the
	 * when the button is selected, the enabled state of the
	 * component is set.
	 *
	 * @param button button to use as the trigger for recursively disabling
	 * 				    components.
	 * @param cg list of components to link to state of button.
	 */
	public static void link(AbstractButton button, ComponentGroup cg)
	{
		// The group is handed over as given rather than built from a component list.
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, cg);
		button.addItemListener(listener);
	}

	/**
	 * Links the component to the supplied button so that the
	 * when the button is selected, the enabled state of the
	 * component is set.
	 *
	 * @param button button to use as the trigger for recursively disabling
	 * 				    components.
	 * @param components list of components to link to state of button.
	 */
	public static void link2(AbstractButton button, Component... components)
	{
		// link2 wraps the components in a ComponentGroup2 instead of handing them over directly.
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, new ComponentGroup2(components));
		button.addItemListener(listener);
	}

	/**
	 * Links the component to the supplied button so that the
	 * when the button is selected, the enabled state of the
	 * component is set.
	 *
	 * @param button button to use as the trigger for recursively disabling
	 * 				    components.
	 * @param invert inverts the enabling order such that when the checkbox
	 * 				   is selected, the components are disabled.
	 * @param components list of components to link to state of button.
	 */
	public static void link2(AbstractButton button, boolean invert, Component... components)
	{
		// In this constructor the invert flag comes after the group, unlike in link().
		RecursiveLinkStatusListener listener = new RecursiveLinkStatusListener(button, new ComponentGroup2(components), invert);
		button.addItemListener(listener);
	}
}
