package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.io.nativexfer.INativeStream;

/**
 * Draws points, lines and triangles given one by one. Build the data between resetData and
 * finalizeData; an element added without a colour takes the actor's vertex, edge or face colour.
 */
public class GenericActor extends ISceneObject {

	static final long serialVersionUID = 1;

	/**
	 * One point, line or triangle: one, two or three corners. A null colour means the actor's
	 * colour for that kind.
	 */
	private static class Element {
		final Point3d[] pts;
		final Color color;

		Element(Color color, Point3d... pts) {
			this.color = color;
			this.pts = new Point3d[pts.length];
			// The corners are copied, so later changes to the caller's points do not alter stored
			// data.
			for (int i = 0; i < pts.length; ++i)
				this.pts[i] = new Point3d(pts[i]);
		}
	}

	private final List<Element> d_points = new ArrayList<Element>();
	private final List<Element> d_lines = new ArrayList<Element>();
	private final List<Element> d_triangles = new ArrayList<Element>();
	private Color d_vertexColor = Color.WHITE;
	private Color d_edgeColor = Color.WHITE;
	private Color d_faceColor = Color.WHITE;
	private double d_pointSize = 1;
	private double d_lineWidth = 1;
	/** 32 bits, one per pixel along a line, drawn where set; all set is a solid line. */
	private int d_stipple = 0xFFFFFFFF;

	public GenericActor() {
		nativeConstructed(GenericActor.class);
	}

	@Override
	public Class resolveNativeClass() {
		return GenericActor.class;
	}

	/** Sets the vertex, edge and face colours together. */
	public void setColor(Color c) {
		// All three colours change at once, with a single dirty mark.
		d_vertexColor = d_edgeColor = d_faceColor = c;
		markNativeDirty();
	}

	public void setVertexColor(Color c) {
		d_vertexColor = c;
		markNativeDirty();
	}

	public void setEdgeColor(Color c) {
		d_edgeColor = c;
		markNativeDirty();
	}

	public void setFaceColor(Color c) {
		d_faceColor = c;
		markNativeDirty();
	}

	public void setPointSize(double size) {
		d_pointSize = size;
		markNativeDirty();
	}

	public void setLineWidth(double width) {
		d_lineWidth = width;
		markNativeDirty();
	}

	public void setLineStipplePattern(int pattern) {
		d_stipple = pattern;
		markNativeDirty();
	}

	/** Drops all points, lines and triangles. */
	public void resetData() {
		d_points.clear();
		d_lines.clear();
		d_triangles.clear();
	}

	public void addPoint(Point3d p) {
		addPoint(p, null);
	}

	public void addPoint(Point3d p, Color c) {
		d_points.add(new Element(c, p));
	}

	public void addLine(Point3d p1, Point3d p2) {
		addLine(p1, p2, null);
	}

	public void addLine(Point3d p1, Point3d p2, Color c) {
		d_lines.add(new Element(c, p1, p2));
	}

	public void addTriangle(Point3d p1, Point3d p2, Point3d p3) {
		addTriangle(p1, p2, p3, null);
	}

	public void addTriangle(Point3d p1, Point3d p2, Point3d p3, Color c) {
		d_triangles.add(new Element(c, p1, p2, p3));
	}

	/** The data is complete: it goes to the renderer. */
	public void finalizeData() {
		markNativeDirty();
	}

	@Override
	protected void addBoundsTo(BoundsCalculator bc) {
		// Every corner of every element counts, whatever its colour. An actor with no data adds
		// nothing.
		for (List<Element> list : new List[] { d_points, d_lines, d_triangles }) {
			for (Element e : list) {
				for (Point3d p : e.pts)
					bc.add(p);
			}
		}
	}

	/**
	 * After visibility: point size, line width, stipple; then points, lines and triangles, each as
	 * a count followed by, per element, its RGBA colour and its corners as three floats each.
	 */
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		// Narrowed to float here. Sizes beyond float precision lose digits.
		writer.writeFloats((float) d_pointSize, (float) d_lineWidth);
		writer.writeInt(d_stipple);
		write(writer, d_points, d_vertexColor);
		write(writer, d_lines, d_edgeColor);
		write(writer, d_triangles, d_faceColor);
	}

	private static void write(INativeStream writer, List<Element> elements, Color defColor) {
		writer.writeInt(elements.size());
		for (Element e : elements) {
			// The default colour is read at write time. Changing the actor colour later recolours
			// every element that has none of its own.
			writer.writeFloats((e.color != null ? e.color : defColor).getComponents(null));
			for (Point3d p : e.pts)
				writer.writeFloats((float) p.x, (float) p.y, (float) p.z);
		}
	}
}
