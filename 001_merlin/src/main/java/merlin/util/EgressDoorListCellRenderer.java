/*
 * Shows egress doors in a Swing list by their names, and shows the translated label "Nearest" for
 * a null entry.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

public class EgressDoorListCellRenderer extends DefaultListCellRenderer
{

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus)
	{
		// A non-null value that is not an EgressDoor makes this cast throw.
		EgressDoor door = (EgressDoor) value;
		return super.getListCellRendererComponent(list, door != null ? door
				.getName()
				: Intl.__("Nearest"), index, isSelected, cellHasFocus);
	}
}
