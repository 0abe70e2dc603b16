package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Action with a selection status, stored under the "SwingSelectedKey"
 * property. Triggering the action from a button copies the button's
 * selection; otherwise it toggles the selection.
 */
public class BooleanAction extends guiAction implements SelectableAction,
        PropertyChangeListener
{
	public BooleanAction(String name, boolean state) {
		super(name);

		setSelected(state);

		// The listener is registered after the initial setSelected, so stateChanged is not called
		// for the starting state.
		addPropertyChangeListener(this);
	}

	public BooleanAction(String name, boolean state, Icon icon) {
		super(name, icon);

		setSelected(state);

		addPropertyChangeListener(this);
	}

    /**
     * A button source gives its own selection state, which is already toggled. Any other source
     * flips the current state.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) e.getSource() ;
            
            setSelected(b.isSelected());
        }
        else
        {
            setSelected(!isSelected());
        }
    }

    /**
     * Returns the current selection status value.
     */
    public boolean isSelected() {
        // Throws if "SwingSelectedKey" has never been set. Both constructors set it first.
        return ((Boolean)getValue("SwingSelectedKey")).booleanValue();
    }

    /**
     * Sets whether or not the status is selected.
     */
    public void setSelected(boolean selected) {
        putValue("SwingSelectedKey", selected);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("SwingSelectedKey"))
            stateChanged();
    }
    
    /**
     * ItemListener implementation.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getID() == ItemEvent.ITEM_STATE_CHANGED) {
            setSelected(e.getStateChange() == ItemEvent.SELECTED);
        }
    }

    /**
     * Override this to handle changes to the selection status.  By default,
     * does nothing.
     */
    protected void stateChanged() {
    }	
}
