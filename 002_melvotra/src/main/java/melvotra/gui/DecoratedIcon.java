package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon drawn with a small decoration icon over one of its corners (e.g. a warning sign or a
 * pin over a toolbar icon). The corner is one of the constants below.
 */
public class DecoratedIcon implements Icon
{
	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;

	private Icon d_base;
	private final Icon d_decoration;
	private final int d_corner;

	/** A decoration waiting for its base icon (setBaseIcon) */
	public DecoratedIcon(Icon decoration, int corner)
	{
		// Until setBaseIcon, only the decoration is drawn and the size is the decoration's.
		this(null, decoration, corner);
	}

	public DecoratedIcon(Icon base, Icon decoration, int corner)
	{
		d_base = base;
		d_decoration = decoration;
		d_corner = corner;
	}

	public Icon getBase()
	{
		return d_base;
	}

	/** Sets the icon decorated and returns this icon */
	public DecoratedIcon setBaseIcon(Icon base)
	{
		d_base = base;
		// Returns this, so it can be set and passed on in one expression.
		return this;
	}

	public int getIconWidth()
	{
		int w = d_base != null ? d_base.getIconWidth() : 0;
		// Each dimension is the larger of base and decoration; a missing icon counts as 0.
		return Math.max(w, d_decoration != null ? d_decoration.getIconWidth() : 0);
	}

	public int getIconHeight()
	{
		int h = d_base != null ? d_base.getIconHeight() : 0;
		return Math.max(h, d_decoration != null ? d_decoration.getIconHeight() : 0);
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (d_base != null)
			d_base.paintIcon(c, g, x, y);
		if (d_decoration == null)
			return;
		// A corner value other than the three below draws at the top left.
		int dx = x, dy = y;
		// The decoration's right edge meets the icon's: width 24 with an 8 wide decoration puts it
		// at x + 16.
		if (d_corner == TOP_RIGHT || d_corner == BOTTOM_RIGHT)
			dx = x + getIconWidth() - d_decoration.getIconWidth();
		if (d_corner == BOTTOM_LEFT || d_corner == BOTTOM_RIGHT)
			dy = y + getIconHeight() - d_decoration.getIconHeight();
		d_decoration.paintIcon(c, g, dx, dy);
	}
}
