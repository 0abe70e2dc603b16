package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * GridBagHelper is a utility class for using GridBagLayout<br><br>
 * <p>
 * Call the addRow() method to add a row of components to the panel. By
 * default, the number of columns to span, and the horizontal fill are 1
 * and 0, respectively.<br><br>
 * The insets of the cells are set based on the colSpace and rowSpace member variables.<br><br>
 * Use indent() or unindent() to change the left-side inset, which can be useful if
 * different numbers of components are included in each row. Note that this should be called
 * *before* the addRow() call.<br><br>
 * <p>
 * If you want a horizontal row of components along a border (left, right, top, bottom), call
 * the addFilledRow() method to add the final row pushing all the previous components away.
 *
 */
public class GridBagHelper
{
	public enum Anchor{ TOP_LEFT, TOP, TOP_RIGHT,
						 LEFT, CENTER, RIGHT,
						 BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT }; //!< Represents the 9 different anchor points for GridBagConstraint values.

	/**
	 * Zero is the GridBagConstraints.REMAINDER value, so a cell with this span ends its row, and
	 * the column counter does not advance past it.
	 */
	public 		static int 	REMAINING 			= 0;   //!< Number of columns to use the remaining horizontal space - toward east.
    public static final int DEF_COL_SPACE 		= 6;   //!< Default number of pixels to space between columns (horizontal).
    public static final int DEF_ROW_SPACE   	= 6;   //!< Default number of pixels to space between rows (vertical).
    public static final int DEF_INDENT 			= 18;  //!< Default number of pixels to indent when calling indent().
    public static final Anchor DEF_ANCHOR       = Anchor.LEFT; //!< Default anchor for non-column-spanning components.
    public static final double DEF_FILL			= 0.0; //!< Default horizontal/vertical fill.

    private final Container d_panel; //!< Panel that components will be added to.
    public 		  int 		d_colSpace; //!< Horizontal spacing between columns.
    public 		  int 		d_rowSpace; //!< Vertical spacing between rows.
    public 		  int 		d_indent; //!< Indentation when indent() is called.
    public 		  Anchor    d_anchor; //!< Anchor point for components when fill is false.
    public     	  double 	d_hfill; //!< Horizontal fill of the row.
    public     	  double 	d_vfill; //!< Vertical fill of the row.
	/**
	 * This is true until the first nextRow(). While it is true, cells get no top inset, so the
	 * first row sits flush against the panel top.
	 */
	private boolean d_firstRowAdded = true; //!< Flag used to indicate if vertical insets are needed or not.
	private int 	d_currRow; //!< Current/last row completed.
	private int 	d_currCol; //!< Current/last column completed.
	private int 	d_indentLevel; //!< Current level of indentation.

	/**
	 * Constructs this helper with the specified parameters.
	 *
	 * @param panel panel being added to (will be set to GridBagLayout if it isn't a GridBagLayout already).
	 * @param setBorder true if a border is desired.
	 * @param colSpace number of pixels to space between columns.
	 * @param rowSpace number of pixels to space between rows.
	 */
    public GridBagHelper(Container panel, boolean setBorder, int colSpace, int rowSpace)
    {
    	d_panel = panel;

    	// An existing GridBagLayout is kept, so components and constraints already in the panel
    	// stay in place. Any other layout is replaced.
    	if (!(panel.getLayout() instanceof GridBagLayout))
    		panel.setLayout(new GridBagLayout());

    	d_colSpace = colSpace;
    	d_rowSpace = rowSpace;
    	d_indent   = DEF_INDENT;
    	d_anchor   = DEF_ANCHOR;
    	d_vfill	   = DEF_FILL;
    	d_hfill	   = DEF_FILL;
    	d_currCol  = 0;
    	d_currRow  = 0;
    	d_indentLevel = 0;

    	// The border only takes effect when the panel is a JComponent.
    	if (setBorder) addBorder();
    }

    /**
     * Constructs this helper with a default column and row space, with no empty border.
     *
     * @param panel panel being added to.
     */
    public GridBagHelper(Container panel)
    { this(panel, false, DEF_COL_SPACE, DEF_ROW_SPACE); }

    /**
     * Constructs this helper with a default column and row space.
     *
     * @param panel panel being added to.
     * @param setBorder true if an empty border is needed.
     */
    public GridBagHelper(Container panel, boolean setBorder)
    { this(panel, setBorder, DEF_COL_SPACE, DEF_ROW_SPACE); }

    /**
     * Sets the current row number used (for adding components to specific rows).
     *
     * @param row row.
     */
    public void setCurrentRow(int row)
    { d_currRow = row; }

    /**
     * Returns the current row.
     *
     * @return The number of rows used.
     */
    public int getCurrentRow()
    { return d_currRow; }

    /**
     * Sets the indentation of the following components in the current row.
     *
     * @param forward true if indent() is called, false otherwise.
     */
    public void indent(boolean forward)
    {
    	if (forward) indent();
    	else         unindent();
    }

    /**
     * Indents the following components of the current row.
     */
    public void indent()
    { d_indentLevel++; }

    /**
     * Revereses an indentation of the following components of the current row.
     */
    public void unindent()
    { d_indentLevel--; }

    /**
     * Adds a row to the end of the panel, where the component will span a number of
     * columns that fill the remaining horizontal space.  If a string is specified
     * instead, it will be added as a label.
     *
     * @param component component associated with row (or a String).
     */
    public void addFilledRow(Object component)
    { addRow(component, 1.0, REMAINING); }

    /**
     * Helper to indent a row that is added.
     *
     * @param components components to add to row.  If strings, added as labels.
     */
    public void addIdentRow(Object... components)
    {
    	// The indent covers just this one row, and the level is stepped back afterwards so later
    	// rows keep their indentation.
    	indent(true);
    	addRow(components);
    	indent(false);
    }

    /**
     * Adds a row with the specified components (or string labels) to the panel.
     *
     * @param components components to add to row - if strings, added as labels.
     */
    public void addRow(Object... components)
    {
    	// Convert string components to ones auto-created labels...
    	for (int i=0; i<components.length; i++)
    		if (components[i] instanceof String)
    				components[i] = new guiLabel((String)components[i]);

    	// Strings were replaced in the argument array itself, so a caller passing an explicit
    	// Object[] finds guiLabel objects in it afterwards.
    	Component comp;
    	// Each null or Component opens a cell, and addCol consumes the modifiers after it and
    	// returns the index of the next cell. Modifiers before the first cell are skipped.
    	for (int i=0; i<components.length;)
    	{
    		if (components[i] == null || components[i] instanceof Component)
    		{
    			comp = (Component)components[i];
    			i = addCol(comp, components, i+1);
    		}
    		else    i++;
    	}
    	// The row advances even when no cell was added, so an empty call still uses up a row index
    	// and turns on row spacing.
    	nextRow();
    }

    /**
     * Completes current row and advances to next row.
     */
    public void nextRow()
    {
    	d_currRow++;
        // From now on every cell gets d_rowSpace as its top inset.
        d_firstRowAdded = false;
    	d_currCol  = 0;
    }

    /**
     * Adds a column to the current row.
     *
     * @param comp component to place in the column
     * @param constraints either:
     * 			  @li an Integer: number of columns to span
     * 		      @li a Double: Horizontal fill ratio of component
     * 			  @li an Anchor: how the component should be placed if fill weight is zero.
     * 			  @li int {i,j}: number of columns to span for horizontal (j for vertical).
     * 			  @li double {i,j}: horizontal fill ratio of component (j for vertical).
     * 			  .
     * 			  Defaults are used if nothing is specified.
     */
    public void addCol(Component comp, Object... constraints)
    { addCol(comp, constraints, 0); }

    /**
     * Adds a column to the current row with the specified label.
     *
     * @param lbl string label for column.
     * @param contraints constraints for the column (see addCol()).
     */
    public void addCol(String lbl, Object...contraints)
    { addCol(new guiLabel(lbl), contraints); }

    /**
     * Helper method that adds a column to the current row starting with the index of constraints specified.
     *
     * @param comp component to add
     * @param constraints list of constraints (see addCol() for full description).  It is assumed
     * 					  that the list has been expanded such that consecutive elements in the
     * 					  list correspond to vertical values.
     * @param constraintBegin index to start looking through the constraints for column modifiers.
     * @return index of the first constraint element that was not consumed as a modifier.
     */
    public int addCol(Component comp, Object[] constraints, int constraintBegin)
    {
		int left      = d_indentLevel*d_indent;
		int top       = d_firstRowAdded ? 0 : d_rowSpace;
		double hfill  = d_hfill;
		double vfill  = d_vfill;
		int numCols   = 1;
		int numRows   = 1;
		Anchor anchor = d_anchor;

		int i;
		// Modifiers are applied in order, so a later one of the same kind wins, and unrecognised
		// types are ignored. Array modifiers must hold at least two elements.
		for (i=constraintBegin; i<constraints.length; i++)
		{
			Object mod = constraints[i]; // Pull off any modifier arguments.
			// Stopping here leaves i on the next cell for the caller's loop.
			if (mod instanceof Component || mod == null) break;
			else if (mod instanceof Anchor) anchor = (Anchor)mod;
			else if (mod instanceof Double) hfill  = (Double)mod;
			else if (mod instanceof double[]) // both horz and vert double should given.
			{
				hfill = ((double[])mod)[0];
				vfill = ((double[])mod)[1];
			}
			else if (mod instanceof Integer) numCols = (Integer)mod;
			else if (mod instanceof int[]) // both horz and vert int should be given.
			{
				numCols = ((   int[])mod)[0];
				numRows = ((   int[])mod)[1];
			}
		}
		// Only the first cell of a row carries the indent, and later cells get d_colSpace. At
		// indent level 2 with d_indent 18, the first cell has a 36 pixel left inset.
		int colLeft = d_currCol == 0 ? left : d_colSpace;

		// A null component only reserves numCols columns and acts as a blank spacer.
		if (comp == null)
		{
			d_currCol += numCols;
			return i;
		}

		GridBagConstraints cons = new GridBagConstraints();
		// Fill follows the weights, so a direction that receives extra space also stretches into
		// it. For example, hfill 1.0 with vfill 0.0 gives HORIZONTAL.
		if ((hfill == 0.0) && (vfill == 0.0))  	cons.fill = GridBagConstraints.NONE;
		else if (hfill == 0.0)          		cons.fill = GridBagConstraints.VERTICAL;
		else if (vfill == 0.0)  				cons.fill = GridBagConstraints.HORIZONTAL;
		else				    				cons.fill = GridBagConstraints.BOTH;
		cons.weightx = hfill;
		cons.weighty = vfill;

		// The anchor only positions the component within space it does not fill.
		switch(anchor)
		{
			case TOP_LEFT:  cons.anchor 	= GridBagConstraints.NORTHWEST; break;
			case TOP:   	cons.anchor 	= GridBagConstraints.NORTH;     break;
			case TOP_RIGHT:  cons.anchor 	= GridBagConstraints.NORTHEAST; break;
			case LEFT:  	cons.anchor   	= GridBagConstraints.WEST; 		break;
			case CENTER:   	cons.anchor   	= GridBagConstraints.CENTER;	break;
			case RIGHT:  	cons.anchor 	= GridBagConstraints.EAST;     	break;
			case BOTTOM_LEFT:  cons.anchor 	= GridBagConstraints.SOUTHWEST; break;
			case BOTTOM:   	cons.anchor 	= GridBagConstraints.SOUTH;      break;
			case BOTTOM_RIGHT:  cons.anchor = GridBagConstraints.SOUTHEAST; break;
		}

		cons.gridx     = d_currCol;	      // col position
		cons.gridy     = d_currRow;	   	  // row position
		cons.gridwidth = numCols;	 	  // col span
		cons.gridheight = numRows;	 	  // row span
		// Only top and left insets are set, so spacing sits before each cell and nothing trails
		// the last row or column.
		cons.insets    = new Insets(top,colLeft,0,0);
		d_panel.add(comp, cons);
		d_currCol += numCols;
		return i;
	}

	/**
	 * Should be called when adding components - adds glue to right side and bottom of panel.
	 */
	public void finalizeRows()
	{ GridBagUtil.addGlue(d_panel); }

	/**
	 * Adds an empty border with 12 pixels spacing all around
	 */
	public void addBorder()
	{ addBorder(12,12,12,12); }

	/**
	 * Adds an empty border around the panel
	 *
	 * @param top top padding
	 * @param left left padding
	 * @param bottom bottom padding
	 * @param right right padding
	 */
	public void addBorder(int top, int left, int bottom, int right)
	{
		// Other containers have no border property, so the call does nothing for them.
		if (d_panel instanceof JComponent)
			((JComponent)d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
	}
}
