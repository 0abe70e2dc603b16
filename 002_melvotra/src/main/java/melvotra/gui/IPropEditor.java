package melvotra.gui;

import javax.swing.JComponent;

/**
 * Editor of one property: a row of components (label, fields) laid out in a grid by the caller.
 */
public interface IPropEditor
{
	/** Loads the property value into the components */
	public void setValue(Object value);

	/** Returns the value edited */
	public Object getValue();

	/** Number of components in the editor's row */
	public int getNumComponents();

	/**
	 * Index runs from 0 to getNumComponents() - 1, in the order the components sit in the grid
	 * row.
	 */
	public JComponent getEditorComponent(int index);

	/** Number of grid columns the component spans */
	public int getComponentWidth(int index);
}
