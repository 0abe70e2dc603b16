/*
 * Groups MutuallyExclusiveAction objects, held by identity, so that selecting any one deselects
 * every other member, like a radio group.
 */
package melvotra.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import melvotra.util.IdentityHashSet;

public class ActionGroup
    implements PropertyChangeListener
{
    private final Set<MutuallyExclusiveAction> d_actions =
        new IdentityHashSet<MutuallyExclusiveAction>();

    public void add(MutuallyExclusiveAction action)
    {
        d_actions.add(action);
        action.addPropertyChangeListener(this);
    }

    public void remove(MutuallyExclusiveAction action)
    {
        action.removePropertyChangeListener(this);
        d_actions.remove(action);
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Treats every property change as a Boolean selection change; only a change to true
        // deselects the rest.
        boolean selected = (Boolean) evt.getNewValue();
        if (!selected) return;

        MutuallyExclusiveAction actionSrc =
            (MutuallyExclusiveAction) evt.getSource();
        for (SelectableAction action : d_actions) {
            if (action != actionSrc) {
                action.setSelected(false);
            }
        }
    }
}
