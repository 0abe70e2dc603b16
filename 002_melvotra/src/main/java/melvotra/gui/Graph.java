/*
 * Draws a line plot into a Swing panel. Each paint runs drawGraph, which first has computeRanges
 * store the data ranges to draw in the d_p fields. It then sizes the margins from the font and
 * tick labels and stores the plot rectangle in d_plotArea. toScreenX and toScreenY read both to
 * map data to pixels for the grid, the series (clipped to the plot), the axes, titles, legend and
 * annotations, in that order. pickPoint reads the same fields, so it only works after a paint and
 * reflects the ranges and layout of the last one.
 */
package melvotra.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import melvotra.util.Global;

/**
 * A 2D line plot of one or more Series: title, axis titles, axes with ticks at round steps and a
 * light grid, an optional legend, and text annotations at data points. The ranges are fixed
 * (setRangeX/Y) or, with auto range, fit to the series shown.
 */
public class Graph extends JPanel
{
	/**
	 * PAD is the outer margin in pixels and TICK the length of a tick mark.
	 */
	private static final int PAD = 10;
	private static final int TICK = 4;
	private static final Color GRID_COLOR = new Color(0xe0, 0xe0, 0xe0);
	private static final Color AXIS_COLOR = Color.DARK_GRAY;

	private final List<Series> d_series = new ArrayList<Series>();
	private final List<Annotation> d_annotations = new ArrayList<Annotation>();

	private String d_title = "";
	private String d_xTitle = "";
	private String d_yTitle = "";
	private boolean d_legendVisible = true;

	private boolean d_autoRangeX = true;
	private boolean d_autoRangeY = true;
	/**
	 * The fixed ranges apply to an axis whose auto range is off, or to an auto axis when no series
	 * gives it a value.
	 */
	private double d_minX = 0, d_maxX = 1;
	private double d_minY = 0, d_maxY = 1;

	/** Plot area of the last paint, in component pixels */
	private final Rectangle d_plotArea = new Rectangle();
	/** Ranges of the last paint */
	private double d_pMinX = 0, d_pMaxX = 1, d_pMinY = 0, d_pMaxY = 1;

	public Graph()
	{
		super();
		setBackground(Color.WHITE);
		setOpaque(true);
		setPreferredSize(new Dimension(500, 350));
		setMinimumSize(new Dimension(150, 100));
	}

	//---------------------------------------------------------------------
	// Settings
	//---------------------------------------------------------------------

	public void setTitle(String title)
	{
		d_title = title != null ? title : "";
	}

	public void setXTitle(String title)
	{
		d_xTitle = title != null ? title : "";
	}

	public void setYTitle(String title)
	{
		d_yTitle = title != null ? title : "";
	}

	public void setLegendVisible(boolean visible)
	{
		d_legendVisible = visible;
	}

	public void setAutoRangeX(boolean auto)
	{
		d_autoRangeX = auto;
	}

	public void setAutoRangeY(boolean auto)
	{
		d_autoRangeY = auto;
	}

	/** Fixes the x range (a range set by hand is used while auto range is off) */
	public void setRangeX(double min, double max)
	{
		d_minX = min;
		d_maxX = max;
	}

	public void setRangeY(double min, double max)
	{
		d_minY = min;
		d_maxY = max;
	}

	/** Removes all series and annotations and turns auto range back on */
	public void reset()
	{
		d_series.clear();
		d_annotations.clear();
		d_autoRangeX = true;
		d_autoRangeY = true;
	}

	//---------------------------------------------------------------------
	// Series and annotations
	//---------------------------------------------------------------------

	/** Adds the series (once); false if it was there already */
	public boolean addSeries(Series s)
	{
		// contains uses the series' equals, so an equal series counts as already present.
		if (d_series.contains(s))
			return false;
		return d_series.add(s);
	}

	public boolean removeSeries(Series s)
	{
		return d_series.remove(s);
	}

	public boolean addAnnotation(Annotation a)
	{
		return d_annotations.add(a);
	}

	public boolean removeAnnotation(Annotation a)
	{
		return d_annotations.remove(a);
	}

	/** A text shown at a point of the plot (in data coordinates), in a colour */
	public static class Annotation
	{
		public final String text;
		public final Point2D point;
		public final Color color;

		public Annotation(String text, Point2D point, Color color)
		{
			this.text = text;
			this.point = point;
			this.color = color;
		}
	}

	/** Result of pickPoint: the series and the index of its point */
	public static class PickPointVal
	{
		public Series series;
		/**
		 * Stays -1 on a fresh object when pickPoint finds nothing, since the result is written
		 * only on a hit.
		 */
		public int i = -1;
		/** Distance from the pick position, in pixels */
		public double distance;
	}

	/**
	 * Finds the data point of the series shown that is nearest the component position, as
	 * drawn at the last paint.
	 * @param maxDist largest distance in pixels that counts.
	 * @return true if a point was found (written into result).
	 */
	public boolean pickPoint(int px, int py, int maxDist, PickPointVal result)
	{
		// Before the first paint d_plotArea is an empty Rectangle, so nothing can be picked.
		if (d_plotArea.width <= 0 || d_plotArea.height <= 0)
			return false;
		// Starting at maxDist ignores points farther away; with <= a later point at the same
		// distance replaces an earlier one.
		double best = maxDist;
		boolean found = false;
		for (Series s : d_series)
		{
			double[] x = s.getX(), y = s.getY();
			for (int i = 0; i < x.length; i++)
			{
				if (Double.isNaN(x[i]) || Double.isNaN(y[i]))
					continue;
				double sx = toScreenX(x[i]), sy = toScreenY(y[i]);
				// Points outside the plot area cannot be picked, matching the clipping in
				// drawGraph.
				if (!d_plotArea.contains(sx, sy))
					continue;
				double d = Math.hypot(sx - px, sy - py);
				if (d <= best)
				{
					best = d;
					result.series = s;
					result.i = i;
					result.distance = d;
					found = true;
				}
			}
		}
		return found;
	}

	//---------------------------------------------------------------------
	// Drawing
	//---------------------------------------------------------------------

	private double toScreenX(double x)
	{
		// Linear map from data to pixels. For example, range 0..10 and a plot at x = 50 with width
		// 400 put x = 5 at 50 + 0.5 * 400 = 250. computeRanges keeps max above min, so the divisor
		// is never zero.
		return d_plotArea.x + (x - d_pMinX) / (d_pMaxX - d_pMinX) * d_plotArea.width;
	}

	private double toScreenY(double y)
	{
		// Flipped because screen y grows downward: minY lands on the bottom edge and maxY on the
		// top.
		return d_plotArea.y + d_plotArea.height - (y - d_pMinY) / (d_pMaxY - d_pMinY) * d_plotArea.height;
	}

	/** The ranges to draw: fixed, or fitted to the series; never empty */
	private void computeRanges()
	{
		double minX = d_minX, maxX = d_maxX, minY = d_minY, maxY = d_maxY;
		if (d_autoRangeX || d_autoRangeY)
		{
			double aMinX = Double.NaN, aMaxX = Double.NaN, aMinY = Double.NaN, aMaxY = Double.NaN;
			for (Series s : d_series)
			{
				aMinX = minOf(aMinX, s.getMinX());
				aMaxX = maxOf(aMaxX, s.getMaxX());
				aMinY = minOf(aMinY, s.getMinY());
				aMaxY = maxOf(aMaxY, s.getMaxY());
			}
			if (d_autoRangeX && !Double.isNaN(aMinX))
			{
				minX = aMinX;
				maxX = aMaxX;
			}
			if (d_autoRangeY && !Double.isNaN(aMinY))
			{
				minY = aMinY;
				maxY = aMaxY;
			}
		}
		// !(max > min) catches equal, reversed and NaN bounds. If every point has x = 3, the range
		// becomes 2.5..3.5; a NaN bound is centred on 0 instead.
		if (!(maxX > minX))
		{
			double c = Double.isNaN(minX) ? 0 : minX;
			minX = c - 0.5;
			maxX = c + 0.5;
		}
		if (!(maxY > minY))
		{
			double c = Double.isNaN(minY) ? 0 : minY;
			minY = c - 0.5;
			maxY = c + 0.5;
		}
		d_pMinX = minX;
		d_pMaxX = maxX;
		d_pMinY = minY;
		d_pMaxY = maxY;
	}

	private static double minOf(double a, double b)
	{
		// NaN stands for "no value yet", so the NaN start in computeRanges is replaced by the
		// first series value.
		return Double.isNaN(a) ? b : (Double.isNaN(b) ? a : Math.min(a, b));
	}

	private static double maxOf(double a, double b)
	{
		return Double.isNaN(a) ? b : (Double.isNaN(b) ? a : Math.max(a, b));
	}

	/** Tick step of about the given number of ticks over the range: 1, 2 or 5 times a power of 10 */
	private static double tickStep(double range, int ticks)
	{
		// For range 7 and 5 ticks: raw = 1.4, mag = 1, f = 1.4, so the step is 2. For range 0.37
		// and 4 ticks: raw = 0.0925, mag = 0.01, f = 9.25, so the step is 10 * 0.01 = 0.1.
		double raw = range / Math.max(1, ticks);
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / mag;
		double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
		return nice * mag;
	}

	private static List<Double> ticks(double min, double max, double step)
	{
		List<Double> t = new ArrayList<Double>();
		// The first tick is the smallest multiple of step at or above min; the 1e-9 slack keeps a
		// min that is a multiple up to rounding. For example, min -0.3 and step 0.2 give
		// ceil(-1.5) = -1, so the first tick is -0.2.
		double first = Math.ceil(min / step - 1e-9) * step;
		// At most 1000 ticks are produced, whatever the range and step.
		for (int i = 0; i < 1000; i++)
		{
			double v = first + i * step;
			// The slack lets max itself be a tick despite rounding error in first + i * step.
			if (v > max + step * 1e-9)
				break;
			// avoid "-0.0"
			t.add(Math.abs(v) < step * 1e-9 ? 0.0 : v);
		}
		return t;
	}

	protected void paintComponent(Graphics g0)
	{
		super.paintComponent(g0);
		// Drawing on a copy keeps the hints, clip and transform set here out of the caller's
		// Graphics; the copy is disposed in finally.
		Graphics2D g = (Graphics2D)g0.create();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			drawGraph(g);
		}
		finally
		{
			g.dispose();
		}
	}

	private void drawGraph(Graphics2D g)
	{
		// Must run before any call to toScreenX or toScreenY in this paint, since they read the
		// ranges it stores.
		computeRanges();

		Font font = getFont() != null ? getFont() : new Font("Dialog", Font.PLAIN, 12);
		Font titleFont = font.deriveFont(Font.BOLD, font.getSize2D() + 2);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		FontMetrics tfm = g.getFontMetrics(titleFont);

		int width = getWidth(), height = getHeight();

		// y tick labels decide the left margin
		double yStep = tickStep(d_pMaxY - d_pMinY, Math.max(2, height / 60));
		List<Double> yTicks = ticks(d_pMinY, d_pMaxY, yStep);
		// The widest y label is measured before the layout because the left margin must fit it.
		// The y tick count comes from the component height, about one tick per 60 pixels and at
		// least 2.
		int yLabelWidth = 0;
		for (double v : yTicks)
			yLabelWidth = Math.max(yLabelWidth, fm.stringWidth(Global.formatGraph(v)));

		// top fits the title. left fits the y title, the widest y label, the tick and a gap.
		// bottom fits the x labels and the x title. right leaves half a four-digit width so an x
		// label centred on the right edge is not cut off.
		int top = PAD + (d_title.length() > 0 ? tfm.getHeight() + PAD / 2 : 0);
		int left = PAD + (d_yTitle.length() > 0 ? fm.getHeight() + PAD / 2 : 0) + yLabelWidth + TICK + 4;
		int bottom = PAD + fm.getHeight() + TICK + 2 + (d_xTitle.length() > 0 ? fm.getHeight() + PAD / 2 : 0);
		int right = PAD + fm.stringWidth("0000") / 2;
		// Clamped to at least 1 pixel each way, so a very small component still gets a positive
		// plot area.
		d_plotArea.setBounds(left, top, Math.max(1, width - left - right), Math.max(1, height - top - bottom));
		Rectangle pa = d_plotArea;

		// The x ticks use the plot width, about one tick per 80 pixels and at least 2.
		double xStep = tickStep(d_pMaxX - d_pMinX, Math.max(2, pa.width / 80));
		List<Double> xTicks = ticks(d_pMinX, d_pMaxX, xStep);

		// grid
		g.setStroke(new BasicStroke(1f));
		g.setColor(GRID_COLOR);
		for (double v : xTicks)
		{
			int sx = (int)Math.round(toScreenX(v));
			g.drawLine(sx, pa.y, sx, pa.y + pa.height);
		}
		for (double v : yTicks)
		{
			int sy = (int)Math.round(toScreenY(v));
			g.drawLine(pa.x, sy, pa.x + pa.width, sy);
		}

		// series, clipped to the plot area
		Shape oldClip = g.getClip();
		// The extra pixel keeps lines lying on the right and bottom edges from being clipped away.
		g.clipRect(pa.x, pa.y, pa.width + 1, pa.height + 1);
		for (Series s : d_series)
			drawSeries(g, s);
		// The old clip is restored so the axes, labels, titles and legend outside the plot area
		// are drawn.
		g.setClip(oldClip);

		// axes box, ticks and labels
		g.setStroke(new BasicStroke(1f));
		g.setColor(AXIS_COLOR);
		g.drawRect(pa.x, pa.y, pa.width, pa.height);
		for (double v : xTicks)
		{
			int sx = (int)Math.round(toScreenX(v));
			g.drawLine(sx, pa.y + pa.height, sx, pa.y + pa.height + TICK);
			String label = Global.formatGraph(v);
			g.drawString(label, sx - fm.stringWidth(label) / 2, pa.y + pa.height + TICK + 2 + fm.getAscent());
		}
		for (double v : yTicks)
		{
			int sy = (int)Math.round(toScreenY(v));
			g.drawLine(pa.x - TICK, sy, pa.x, sy);
			String label = Global.formatGraph(v);
			// Right-aligns the label against the tick and roughly centres it on the tick line.
			g.drawString(label, pa.x - TICK - 4 - fm.stringWidth(label), sy + fm.getAscent() / 2 - 1);
		}

		// titles
		g.setColor(Color.BLACK);
		if (d_title.length() > 0)
		{
			g.setFont(titleFont);
			g.drawString(d_title, pa.x + (pa.width - tfm.stringWidth(d_title)) / 2, PAD + tfm.getAscent());
			g.setFont(font);
		}
		if (d_xTitle.length() > 0)
		{
			g.drawString(d_xTitle, pa.x + (pa.width - fm.stringWidth(d_xTitle)) / 2, height - PAD - fm.getDescent());
		}
		if (d_yTitle.length() > 0)
		{
			AffineTransform old = g.getTransform();
			int tx = PAD + fm.getAscent();
			int ty = pa.y + (pa.height + fm.stringWidth(d_yTitle)) / 2;
			// Rotates -90 degrees about the text anchor so the title reads bottom to top. ty
			// starts half the text width below the plot's centre, so the rotated text ends up
			// centred.
			g.rotate(-Math.PI / 2, tx, ty);
			g.drawString(d_yTitle, tx, ty);
			g.setTransform(old);
		}

		if (d_legendVisible && !d_series.isEmpty())
			drawLegend(g, fm);

		// Annotations are drawn after the clip is restored, so a point outside the ranges can show
		// outside the plot area.
		for (Annotation a : d_annotations)
			drawAnnotation(g, fm, a);
	}

	private void drawSeries(Graphics2D g, Series s)
	{
		double[] x = s.getX(), y = s.getY();
		GeneralPath path = new GeneralPath();
		boolean penDown = false;
		// A NaN x or y, or an infinite y, lifts the pen, so a gap in the data breaks the line
		// instead of joining across it.
		for (int i = 0; i < x.length; i++)
		{
			if (Double.isNaN(x[i]) || Double.isNaN(y[i]) || Double.isInfinite(y[i]))
			{
				penDown = false;
				continue;
			}
			float sx = (float)toScreenX(x[i]), sy = (float)toScreenY(y[i]);
			if (penDown)
				path.lineTo(sx, sy);
			else
				path.moveTo(sx, sy);
			penDown = true;
		}
		g.setColor(s.getColor() != null ? s.getColor() : Color.BLACK);
		g.setStroke(s.getStroke());
		g.draw(path);

		// markers where the points are far enough apart to be told apart
		int m = s.getMarkerSize();
		if (m > 0 && x.length > 0)
		{
			int n = 0;
			for (int i = 0; i < x.length; i++)
				if (!Double.isNaN(x[i]) && x[i] >= d_pMinX && x[i] <= d_pMaxX)
					n++;
			// Markers are drawn only if each point inside the x range gets at least m pixels of
			// plot width. For example, 400 pixels and 50 points give 8 per point, enough for m =
			// 8; 100 points give 4, and the markers are skipped.
			if (n > 0 && d_plotArea.width / (double)n >= m)
			{
				// Squares of side 2r. For m = 8, r = max(2, 2) = 2, giving 4-pixel squares.
				int r = Math.max(2, m / 4);
				g.setStroke(new BasicStroke(1f));
				for (int i = 0; i < x.length; i++)
				{
					if (Double.isNaN(x[i]) || Double.isNaN(y[i]))
						continue;
					int sx = (int)Math.round(toScreenX(x[i])), sy = (int)Math.round(toScreenY(y[i]));
					g.fillRect(sx - r, sy - r, 2 * r, 2 * r);
				}
			}
		}
	}

	private void drawLegend(Graphics2D g, FontMetrics fm)
	{
		int sample = 24;
		int lineH = fm.getHeight();
		int w = 0;
		for (Series s : d_series)
			w = Math.max(w, fm.stringWidth(s.getName() != null ? s.getName() : ""));
		w += sample + 16;
		int h = lineH * d_series.size() + 8;
		Rectangle pa = d_plotArea;
		// The legend sits in the top-right corner inside the plot area, inset 6 pixels.
		int lx = pa.x + pa.width - w - 6;
		int ly = pa.y + 6;

		// An alpha of 230 makes the box nearly opaque, so lines behind it show only faintly.
		g.setColor(new Color(255, 255, 255, 230));
		g.fillRect(lx, ly, w, h);
		g.setColor(AXIS_COLOR);
		g.setStroke(new BasicStroke(1f));
		g.drawRect(lx, ly, w, h);

		int y = ly + 4;
		for (Series s : d_series)
		{
			int cy = y + lineH / 2;
			g.setColor(s.getColor() != null ? s.getColor() : Color.BLACK);
			g.setStroke(s.getStroke());
			g.drawLine(lx + 6, cy, lx + 6 + sample, cy);
			g.setStroke(new BasicStroke(1f));
			g.setColor(Color.BLACK);
			g.drawString(s.getName() != null ? s.getName() : "", lx + 10 + sample, y + fm.getAscent());
			y += lineH;
		}
	}

	private void drawAnnotation(Graphics2D g, FontMetrics fm, Annotation a)
	{
		int sx = (int)Math.round(toScreenX(a.point.getX()));
		int sy = (int)Math.round(toScreenY(a.point.getY()));
		Color c = a.color != null ? a.color : Color.BLACK;
		g.setStroke(new BasicStroke(1.5f));
		g.setColor(c);
		// A circle of radius 4 pixels around the point, in the annotation colour.
		g.drawOval(sx - 4, sy - 4, 8, 8);

		int tw = fm.stringWidth(a.text) + 8;
		int th = fm.getHeight() + 2;
		int tx = sx + 8, ty = sy - th - 4;
		// keep the tag inside the component
		if (tx + tw > getWidth())
			tx = sx - 8 - tw;
		if (ty < 0)
			ty = sy + 6;
		g.setColor(new Color(255, 255, 225));
		g.fillRect(tx, ty, tw, th);
		g.setColor(c);
		g.drawRect(tx, ty, tw, th);
		g.setColor(Color.BLACK);
		g.drawString(a.text, tx + 4, ty + 1 + fm.getAscent());
	}
}
