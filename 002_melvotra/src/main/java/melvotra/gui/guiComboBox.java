package melvotra.gui;

import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box that records whether its selection changed since the last setModified(false).
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable
{
	private boolean d_modified = false;

	public guiComboBox()
	{
		super();
	}

	public guiComboBox(ComboBoxModel<T> model)
	{
		super(model);
	}

	@SafeVarargs
	public guiComboBox(T... items)
	{
		super(items);
	}

	public guiComboBox(Collection<? extends T> items)
	{
		// The collection is copied into a Vector, so later changes to it do not reach the box.
		super(new DefaultComboBoxModel<T>(new Vector<T>(items)));
	}

	/** A selection change marks the box modified before the listeners hear of it */
	protected void fireItemStateChanged(ItemEvent e)
	{
		// Every item event counts, including programmatic selection and the DESELECTED half of a
		// switch.
		d_modified = true;
		super.fireItemStateChanged(e);
	}

	/** Replaces the items; the selection stays on an equal item if there is one */
	public void setItems(T[] items)
	{
		setItems(java.util.Arrays.asList(items));
	}

	public void setItems(Collection<? extends T> items)
	{
		Object selected = getSelectedItem();
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<T>(new Vector<T>(items));
		// A new DefaultComboBoxModel selects its first item, so the old selection is kept only if
		// an equal item is still listed.
		if (selected != null && model.getIndexOf(selected) >= 0)
			model.setSelectedItem(selected);
		setModel(model);
	}

	/** True if an item equal to the given one is listed */
	public boolean contains(T item)
	{
		for (int i = 0; i < getItemCount(); i++)
		{
			T existing = getItemAt(i);
			// Null items are matched by identity, others with equals.
			if (existing == null ? item == null : existing.equals(item))
				return true;
		}
		return false;
	}

	/** Adds the item unless an equal item is listed already */
	public void add(T item)
	{
		if (!contains(item))
			addItem(item);
	}

	public boolean isModified()
	{
		return d_modified;
	}

	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
