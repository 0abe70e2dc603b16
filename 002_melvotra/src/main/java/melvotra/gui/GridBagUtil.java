package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

/**
 * GridBagUtil is a utility class for using GridBagLayout.  The static methods
 * take a container, component, cell position, height, insets and weights...
 *
 */
public class GridBagUtil
{
	/**
	 * Convenience utility method for adding components in a simple way with very light use of defaults.
	 * This has horizontal fill, north-west anchoring, and 0 weights.  Those can be changed after the component
	 * is added.
	 *
	 * @param panel panel to add component to.
	 * @param c component to add to panel.
	 * @param x x cell of component.
	 * @param y y cell of component.
	 * @param w number of cells for component to span horizontally.
	 * @param h number of cells for component to span vertically.
	 * @param top top margin.
	 * @param left left margin.
	 * @param bottom bottom margin.
	 * @param right right margin.
	 */
	public static void add(Container panel, Component c, int x, int y, int w, int h, int top, int left, int bottom, int right)
	{
		// Zero weights mean the component never takes spare space. Horizontal fill only stretches
		// it to its column's width.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill      = GridBagConstraints.HORIZONTAL;
		gbc.weightx   = 0;
		gbc.weighty   = 0;
		gbc.anchor    = GridBagConstraints.NORTHWEST;
		gbc.gridx     = x;
		gbc.gridy     = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.insets    = new Insets(top,left,bottom,right);
		panel.add(c, gbc);
	}

	/**
	 * Convenience utility method for adding components in a simple way with light use of defaults.
	 * This has north-west anchoring.
	 *
	 * @param panel panel to add component to.
	 * @param c component to add to panel.
	 * @param x x cell of component.
	 * @param y y cell of component.
	 * @param w number of cells for component to span horizontally.
	 * @param h number of cells for component to span vertically.
	 * @param top top margin.
	 * @param left left margin.
	 * @param bottom bottom margin.
	 * @param right right margin.
	 * @param fill GridBagConstraints fill value.
	 * @param wx horizontal fill amount.
	 * @param wy vertical fill amount.
	 */
	public static void add(Container panel, Component c, int x, int y, int w, int h, int top, int left, int bottom, int right, int fill, double wx, double wy)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill      = fill;
		gbc.weightx   = wx;
		gbc.weighty   = wy;
		// The anchor is fixed at NORTHWEST here. Use the overload with an anchor argument for any
		// other placement.
		gbc.anchor    = GridBagConstraints.NORTHWEST;
		gbc.gridx     = x;
		gbc.gridy     = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.insets    = new Insets(top,left,bottom,right);
		panel.add(c, gbc);
	}

	/**
	 * Convenience utility method for adding components in a simple way with light use of defaults.
	 *
	 * @param panel panel to add component to.
	 * @param c component to add to panel.
	 * @param x x cell of component.
	 * @param y y cell of component.
	 * @param w number of cells for component to span horizontally.
	 * @param h number of cells for component to span vertically.
	 * @param top top margin.
	 * @param left left margin.
	 * @param bottom bottom margin.
	 * @param right right margin.
	 * @param fill fill value.
	 * @param wx horizontal fill amount.
	 * @param wy vertical fill amount.
	 * @param anchor anchor value.
	 */
	public static void add(Container panel, Component c, int x, int y, int w, int h, int top, int left, int bottom, int right, int fill, double wx, double wy, int anchor)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill      = fill;
		gbc.weightx   = wx;
		gbc.weighty   = wy;
		gbc.anchor    = anchor;
		gbc.gridx     = x;
		gbc.gridy     = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.insets    = new Insets(top,left,bottom,right);
		panel.add(c, gbc);
	}

	/**
	 * Adds a glue to stop things from growing everywhere.
	 *
	 * @param panel panel to add glue to.
	 */
	public static void addGlue(Container panel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx   = 1;
		gbc.weighty   = 1;
		// Cell (99, 99) puts the glue below and right of every cell with lower indices. Its
		// weights of 1 take all spare space, which keeps zero-weight cells packed at the top-left.
		// Cells at index 99 or above would not be pushed this way.
		gbc.gridx     = 99;
		gbc.gridy     = 99;
		panel.add(Box.createGlue(),gbc);
	}

	/**
	 * Adds a vertical glue to the panel.
	 *
	 * @param panel panel to add glue to.
	 */
	public static void addVerticalGlue(Container panel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor  = GridBagConstraints.SOUTH;
		gbc.fill    = GridBagConstraints.VERTICAL;
		gbc.weighty = 1.0;
		// Only the row is fixed. At row 99 the glue falls below all lower rows, and its vertical
		// weight takes the spare height.
		gbc.gridy   = 99;
		panel.add(Box.createGlue(), gbc);
	}

	/**
	 * Adds a horizontal glue to the panel.
	 *
	 * @param panel panel to add glue to.
	 */
	public static void addHorizontalGlue(Container panel)
	{
		GridBagConstraints gbc = new GridBagConstraints();
	    gbc.anchor  = GridBagConstraints.EAST;
	    gbc.fill    = GridBagConstraints.HORIZONTAL;
	    gbc.weightx = 1.0;
	    // Only the column is fixed. At column 99 the glue lies right of all lower columns, and its
	    // horizontal weight takes the spare width.
	    gbc.gridx   = 99;
	    panel.add(Box.createGlue(), gbc);
	}
}
