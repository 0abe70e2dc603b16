// Stand-in for the de.caff DXF library (not served by any registry): the base of all DXF entities.
package de.caff.dxf.file;

import java.util.ArrayList;
import java.util.List;

import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

/**
 * An entity with the groups all entities share: layer (8), line type (6), colour (62, 256 by
 * layer, 0 by block), thickness (39), elevation (38), extrusion direction (210/220/230),
 * visibility (60) and paper space (67). Coordinates kept in the entity's own coordinate system
 * (OCS) map to world coordinates through getArbitraryAxisTransformationOrUnity.
 */
public abstract class DxfEntity
{
	private final String d_type;
	private final String d_className;
	private String d_layerName = "0";
	private String d_ltypeName = "BYLAYER";
	private short d_color = 256;
	private double d_thickness = 0;
	private double d_elevation = 0;
	private final Vector3D d_extrusion = new Vector3D(0, 0, 1);
	private boolean d_invisible = false;
	private boolean d_paperSpace = false;
	private DxfLayer d_layer;

	/** Smallest angle step used when curves are drawn as polylines, in radians. */
	static final double ARC_STEP = Math.PI / 36;

	protected DxfEntity(String type, String className)
	{
		d_type = type;
		d_className = className;
	}

	/**
	 * Reads one group of this entity. Subclasses handle their own codes and hand the rest here.
	 */
	void read(int code, String value) throws DxfException
	{
		switch (code) {
			case 8:
				d_layerName = value;
				break;
			case 6:
				d_ltypeName = value;
				break;
			case 62:
				d_color = (short)DxfGroupReader.toInt(value);
				break;
			case 39:
				d_thickness = DxfGroupReader.toDouble(value);
				break;
			case 38:
				d_elevation = DxfGroupReader.toDouble(value);
				break;
			case 210:
				d_extrusion.x = DxfGroupReader.toDouble(value);
				break;
			case 220:
				d_extrusion.y = DxfGroupReader.toDouble(value);
				break;
			case 230:
				d_extrusion.z = DxfGroupReader.toDouble(value);
				break;
			case 60:
				d_invisible = DxfGroupReader.toInt(value) == 1;
				break;
			case 67:
				d_paperSpace = DxfGroupReader.toInt(value) == 1;
				break;
			default:
				break;
		}
	}

	/** Called once all groups are read, with the file's tables complete. */
	void finish(DxfFile file)
	{
		d_layer = file.getLayer(d_layerName);
	}

	/** Calls the converter's method for this entity's type. */
	public abstract void convert(AbstractBasicDxf14Converter cvt, DxfFile file, Object params);

	/**
	 * Sends this entity's outline, mapped by t, to the sink. blockColor is what colour 0 (by
	 * block) resolves to; inside a block, layerColor is what colour 256 (by layer) resolves to on
	 * layer 0, which takes the layer of the INSERT (0 outside blocks).
	 */
	abstract void outline(DxfFile file, Transformation3D t, int blockColor, int layerColor, DxfOutlineSink sink, int depth);

	/** The DXF entity name, e.g. "LINE". */
	public String getEntityType()
	{
		return d_type;
	}

	/** The DXF subclass name of the entity, e.g. "AcDbLine". */
	public String getMainAutocadClassName()
	{
		return d_className;
	}

	public String getLayerName()
	{
		return d_layerName;
	}

	/** The entity's layer; a layer missing from the table is made with default values. */
	public DxfLayer getLayer()
	{
		return d_layer;
	}

	public String getLtypeName()
	{
		return d_ltypeName;
	}

	/** Palette index; 256 by layer, 0 by block. */
	public short getColor()
	{
		return d_color;
	}

	public double getThickness()
	{
		return d_thickness;
	}

	/** Elevation (group 38) along the extrusion direction; 0 when not given. */
	public double getElevation()
	{
		return d_elevation;
	}

	/** A copy of the extrusion direction (group 210), (0,0,1) by default. */
	public Vector3D getUpwardDirection()
	{
		return new Vector3D(d_extrusion);
	}

	public boolean isInvisible()
	{
		return d_invisible;
	}

	public boolean isInPaperSpace()
	{
		return d_paperSpace;
	}

	/**
	 * The transformation from the entity's coordinate system to world coordinates by the
	 * arbitrary axis rule; unity when the extrusion direction is the z axis.
	 */
	public Transformation3D getArbitraryAxisTransformationOrUnity()
	{
		Vector3D n = new Vector3D(d_extrusion).normalize();
		if (n.length() == 0 || (n.x == 0 && n.y == 0 && n.z > 0))
			return new Transformation3D();
		Vector3D ax;
		if (Math.abs(n.x) < 1.0 / 64 && Math.abs(n.y) < 1.0 / 64)
			ax = new Vector3D(0, 1, 0).cross(n);
		else
			ax = new Vector3D(0, 0, 1).cross(n);
		ax.normalize();
		Vector3D ay = n.cross(ax).normalize();
		return Transformation3D.axes(ax, ay, n);
	}

	/** The box around this entity in world coordinates. */
	public BoundingBox getBoundingBox(DxfFile file)
	{
		final BoundingBox bb = new BoundingBox();
		outline(file, new Transformation3D(), 7, 0, new DxfOutlineSink() {
			public void add(Point3D[] points, boolean closed, boolean filled, int color)
			{
				for (Point3D p : points)
					bb.add(p);
			}
		}, 0);
		return bb;
	}

	/**
	 * The palette index this entity is drawn in: by layer, by block, or its own.
	 */
	int resolveColor(int blockColor, int layerColor)
	{
		int c = d_color;
		if (c == 256 && layerColor != 0 && "0".equals(d_layerName))
			c = layerColor;
		else if (c == 256)
			c = (d_layer == null) ? 7 : d_layer.getColor();
		else if (c == 0)
			c = blockColor;
		c = Math.abs(c);
		return (c == 0 || c > 255) ? 7 : c;
	}

	/** True when the entity is drawn: visible itself and on a layer that is on and thawed. */
	boolean isDrawn()
	{
		return !d_invisible && (d_layer == null || d_layer.isVisible());
	}

	/** Maps OCS points to world coordinates by ocs, then by t, and sends them. */
	void emit(Transformation3D t, Transformation3D ocs, List<Point3D> pts, boolean closed, boolean filled, int color, DxfOutlineSink sink)
	{
		Point3D[] a = new Point3D[pts.size()];
		for (int i = 0; i < a.length; ++i) {
			Point3D p = new Point3D(pts.get(i));
			if (ocs != null)
				ocs.transform(p);
			a[i] = t.transform(p);
		}
		sink.add(a, closed, filled, color);
	}

	/**
	 * Adds points of the arc around (cx,cy) at height z from angle a0 to a1 (radians, counter-
	 * clockwise), with both end points, to pts.
	 */
	static void addArc(List<Point3D> pts, double cx, double cy, double z, double rx, double ry, double a0, double a1)
	{
		while (a1 < a0)
			a1 += 2 * Math.PI;
		int n = Math.max(1, (int)Math.ceil((a1 - a0) / ARC_STEP));
		for (int i = 0; i <= n; ++i) {
			double a = a0 + (a1 - a0) * i / n;
			pts.add(new Point3D(cx + rx * Math.cos(a), cy + ry * Math.sin(a), z));
		}
	}

	/**
	 * Adds the points of a polyline segment from p0 to p1 (2D, in the polyline's plane at height
	 * z) with the given bulge, without p0 but with p1. A bulge is the tangent of a quarter of the
	 * included angle, positive counter-clockwise.
	 */
	static void addBulgeSeg(List<Point3D> pts, double x0, double y0, double x1, double y1, double z, double bulge)
	{
		if (bulge == 0) {
			pts.add(new Point3D(x1, y1, z));
			return;
		}
		double dx = x1 - x0, dy = y1 - y0;
		double chord = Math.sqrt(dx * dx + dy * dy);
		if (chord == 0) {
			pts.add(new Point3D(x1, y1, z));
			return;
		}
		double angle = 4 * Math.atan(bulge);
		double radius = chord / (2 * Math.sin(Math.abs(angle) / 2));
		// distance from the chord's middle to the centre, signed to the left of p0->p1
		double h = radius * Math.cos(angle / 2) * Math.signum(bulge);
		double mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
		double cx = mx - dy / chord * h, cy = my + dx / chord * h;
		double a0 = Math.atan2(y0 - cy, x0 - cx);
		int n = Math.max(1, (int)Math.ceil(Math.abs(angle) / ARC_STEP));
		for (int i = 1; i <= n; ++i) {
			double a = a0 + angle * i / n;
			pts.add(i == n ? new Point3D(x1, y1, z) : new Point3D(cx + radius * Math.cos(a), cy + radius * Math.sin(a), z));
		}
	}

	static List<Point3D> list()
	{
		return new ArrayList<Point3D>();
	}
}
