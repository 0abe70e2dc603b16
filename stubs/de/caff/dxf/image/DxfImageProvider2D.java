// Stand-in for the de.caff DXF library (not served by any registry): paints a DXF drawing in 2D.
package de.caff.dxf.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import de.caff.dxf.file.DxfColors;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfException;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.file.DxfOutlineSink;
import de.caff.trafo.Point3D;

/**
 * The model space of a DXF file seen from above (x right, y up): its visible entities, on layers
 * that are on, drawn in their colours. Colour 7 is drawn in white on a dark background and in
 * black on a light one.
 */
public class DxfImageProvider2D
{
	/** One outline, projected onto the x-y plane. */
	private static class Outline
	{
		final double[] d_x;
		final double[] d_y;
		final boolean d_closed;
		final boolean d_filled;
		final int d_color;

		Outline(Point3D[] pts, boolean closed, boolean filled, int color)
		{
			d_x = new double[pts.length];
			d_y = new double[pts.length];
			for (int i = 0; i < pts.length; ++i) {
				d_x[i] = pts[i].x;
				d_y[i] = pts[i].y;
			}
			d_closed = closed;
			d_filled = filled;
			d_color = color;
		}
	}

	private final List<Outline> d_outlines = new ArrayList<Outline>();
	private final Rectangle2D d_bounds;

	/**
	 * Reads the DXF file at the given path.
	 */
	public DxfImageProvider2D(String path) throws DxfException
	{
		this(new DxfFile(path));
	}

	private DxfImageProvider2D(DxfFile file)
	{
		file.getEntities().getModelSpaceEntitySet().outline(file, new DxfOutlineSink() {
			public void add(Point3D[] points, boolean closed, boolean filled, int color)
			{
				if (points.length > 0)
					d_outlines.add(new Outline(points, closed, filled, color));
			}

			public boolean accepts(DxfEntity e)
			{
				return !e.isInvisible() && e.getLayer().isVisible();
			}
		});
		Rectangle2D b = null;
		for (Outline o : d_outlines) {
			for (int i = 0; i < o.d_x.length; ++i) {
				if (b == null)
					b = new Rectangle2D.Double(o.d_x[i], o.d_y[i], 0, 0);
				else
					b.add(o.d_x[i], o.d_y[i]);
			}
		}
		d_bounds = (b == null) ? new Rectangle2D.Double() : b;
	}

	/** The drawing's extent in model units; empty (0 by 0 at the origin) for an empty drawing. */
	public Rectangle2D getBounds()
	{
		return (Rectangle2D)d_bounds.clone();
	}

	/**
	 * Paints the drawing so that its bounds fill the area (0,0)-(width,height), y up, after filling
	 * the area with the background colour.
	 */
	public void paint(Graphics2D g, int width, int height, Color background)
	{
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, width, height);
		}
		double bw = d_bounds.getWidth(), bh = d_bounds.getHeight();
		// the bounds' edges fall on the outermost pixels, so they stay visible
		double sx = bw > 0 ? Math.max(width - 1, 1) / bw : 1;
		double sy = bh > 0 ? Math.max(height - 1, 1) / bh : 1;
		double x0 = d_bounds.getMinX(), y1 = d_bounds.getMaxY();
		Color fg = isDark(background) ? Color.WHITE : Color.BLACK;
		g.setStroke(new BasicStroke(1f));
		for (Outline o : d_outlines) {
			g.setColor(o.d_color == 7 ? fg : new Color(DxfColors.red[o.d_color], DxfColors.green[o.d_color], DxfColors.blue[o.d_color]));
			int n = o.d_x.length;
			if (n == 1) {
				double x = (o.d_x[0] - x0) * sx, y = (y1 - o.d_y[0]) * sy;
				g.draw(new Line2D.Double(x, y, x, y));
				continue;
			}
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i < n; ++i) {
				double x = (o.d_x[i] - x0) * sx, y = (y1 - o.d_y[i]) * sy;
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			if (o.d_closed)
				path.closePath();
			if (o.d_filled)
				g.fill(path);
			g.draw(path);
		}
	}

	private static boolean isDark(Color c)
	{
		if (c == null)
			return false;
		return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() < 128;
	}
}
