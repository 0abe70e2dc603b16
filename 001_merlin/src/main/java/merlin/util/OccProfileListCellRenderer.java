package merlin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.vecmath.Tuple3f;

import merlin.data.egress.agents.OccProfile;

/**
 * Renders an occupant profile in a list by its name, with a swatch of its colour.
 */
public class OccProfileListCellRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus)
	{
		// A null value renders as an empty label.
		OccProfile profile = (OccProfile)value;
		String name = profile != null ? profile.getName() : "";
		// The name, not the profile, is passed on, so the label shows the name and not toString().
		JLabel label = (JLabel)super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		Object color = profile != null ? profile.getProperty(OccProfile.PROP_COLOR) : null;
		// Only a Tuple3f colour gets a swatch; a missing or other value clears the icon, which the
		// reused label may still hold from an earlier row.
		label.setIcon(color instanceof Tuple3f ? new Swatch((Tuple3f)color) : null);
		return label;
	}

	/** A small square filled with the profile's colour. */
	private static class Swatch implements Icon
	{
		private static final int SIZE = 10;
		private final Color d_color;

		Swatch(Tuple3f c)
		{
			// Color(float, float, float) rejects values outside 0..1, so each component is clamped
			// first: (1.2, 0.5, -0.1) becomes (1, 0.5, 0).
			d_color = new Color(clamp(c.x), clamp(c.y), clamp(c.z));
		}

		private static float clamp(float v)
		{ return Math.max(0f, Math.min(1f, v)); }

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(d_color);
			g.fillRect(x, y, SIZE, SIZE);
			g.setColor(Color.DARK_GRAY);
			// drawRect covers width + 1 pixels, so SIZE - 1 keeps the border inside the SIZE by
			// SIZE fill.
			g.drawRect(x, y, SIZE - 1, SIZE - 1);
		}

		public int getIconWidth()
		{ return SIZE; }

		public int getIconHeight()
		{ return SIZE; }
	}
}
