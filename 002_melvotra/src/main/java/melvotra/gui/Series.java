package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * One curve of a Graph: y values over x values (NaN values leave a gap), with a name for the
 * legend and its drawing style: colour, line style, line width and marker size. Markers are drawn
 * at the data points only where the points lie at least a marker apart on screen.
 */
public class Series
{
	/**
	 * Values for lineStyle; any other value draws a solid line, see getStroke.
	 */
	public static final int LINE_SOLID = 0;
	public static final int LINE_DASHED = 1;
	public static final int LINE_DOTTED = 2;
	public static final int LINE_DASH_DOT = 3;
	public static final int LINE_LONG_DASH = 4;

	private double[] d_x;
	private double[] d_y;
	private String d_name;
	private Color d_color;
	private int d_markerSize;
	private int d_lineStyle;
	private int d_lineWidth;

	/**
	 * @param x x values; the arrays are kept, not copied.
	 * @param y y values, as many as x values.
	 * @param markerSize size of the point markers in pixels, 0 for none.
	 * @param lineStyle one of the LINE_ constants.
	 * @param lineWidth line width in pixels.
	 */
	public Series(double[] x, double[] y, String name, Color color, int markerSize, int lineStyle, int lineWidth)
	{
		// Lengths are checked here before any other field is set.
		setData(x, y);
		d_name = name;
		d_color = color;
		d_markerSize = markerSize;
		d_lineStyle = lineStyle;
		d_lineWidth = lineWidth;
	}

	public Series(double[] x, double[] y, String name, Color color)
	{
		this(x, y, name, color, 0, LINE_SOLID, 1);
	}

	/** Replaces the data */
	public void setData(double[] x, double[] y)
	{
		// A null array throws a NullPointerException here.
		if (x.length != y.length)
			throw new IllegalArgumentException("x and y must have the same number of values");
		// Kept, not copied: later changes to the caller's arrays show in the series.
		d_x = x;
		d_y = y;
	}

	public double[] getX()
	{
		return d_x;
	}

	public double[] getY()
	{
		return d_y;
	}

	public String getName()
	{
		return d_name;
	}

	public Color getColor()
	{
		return d_color;
	}

	public int getMarkerSize()
	{
		return d_markerSize;
	}

	/** Largest x value (NaN ignored); NaN if there is none */
	public double getMaxX()
	{
		return max(d_x);
	}

	public double getMinX()
	{
		return min(d_x);
	}

	public double getMaxY()
	{
		return max(d_y);
	}

	public double getMinY()
	{
		return min(d_y);
	}

	private static double max(double[] v)
	{
		// Starts as NaN, so an empty or all-NaN array returns NaN; the first non-NaN value
		// replaces it.
		double m = Double.NaN;
		for (double d : v)
			if (!Double.isNaN(d) && (Double.isNaN(m) || d > m))
				m = d;
		return m;
	}

	private static double min(double[] v)
	{
		double m = Double.NaN;
		for (double d : v)
			if (!Double.isNaN(d) && (Double.isNaN(m) || d < m))
				m = d;
		return m;
	}

	/** The stroke of the line */
	public Stroke getStroke()
	{
		// Widths below 1 are drawn as 1, so the line stays visible; dash lengths scale with the
		// width.
		float w = Math.max(1, d_lineWidth);
		float[] dash;
		switch (d_lineStyle)
		{
			case LINE_DASHED:
				// E.g. width 2 gives 12-pixel dashes with 8-pixel gaps.
				dash = new float[] { 6 * w, 4 * w };
				break;
			case LINE_DOTTED:
				dash = new float[] { w, 3 * w };
				break;
			case LINE_DASH_DOT:
				dash = new float[] { 6 * w, 3 * w, w, 3 * w };
				break;
			case LINE_LONG_DASH:
				dash = new float[] { 12 * w, 5 * w };
				break;
			default:
				// Solid lines use round caps; dashed ones use butt caps so that caps do not eat
				// into the gaps.
				return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}
		// The miter limit 10 matters only for mitred joins; the dash pattern starts at phase 0.
		return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
	}

	public String toString()
	{
		// Null for a series made with a null name.
		return d_name;
	}
}
