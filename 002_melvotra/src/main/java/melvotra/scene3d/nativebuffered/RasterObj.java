package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.NativeImageMgr.NativeImage;

/**
 * An image drawn as a rectangle: in its own coordinates it covers (0,0) to (width,height) pixels on
 * the plane z=0, and its transform places it in the world. The colour tints it (its alpha is the
 * opacity); a selected raster is drawn highlighted.
 */
public class RasterObj extends ISceneObject {

	static final long serialVersionUID = 1;

	private NativeImage d_image = null;
	private final Matrix4d d_transform = new Matrix4d();
	private Color d_color = Color.WHITE;
	private boolean d_selected = false;

	public RasterObj() {
		d_transform.setIdentity();
		nativeConstructed(RasterObj.class);
	}

	@Override
	public Class resolveNativeClass() {
		return RasterObj.class;
	}

	public NativeImage getImage() {
		return d_image;
	}

	/** A null image draws nothing. */
	public void setImage(NativeImage image) {
		d_image = image;
		markNativeDirty();
	}

	public void setTransform(Matrix4d m) {
		d_transform.set(m);
		markNativeDirty();
	}

	public void setColor(Color c) {
		d_color = c;
		markNativeDirty();
	}

	public void setSelected(boolean selected) {
		// An unchanged flag returns early so no needless native update is marked.
		if (d_selected == selected)
			return;
		d_selected = selected;
		markNativeDirty();
	}

	/** The four transformed corners. */
	@Override
	protected void addBoundsTo(BoundsCalculator bc) {
		// A null image adds no bounds.
		if (d_image == null)
			return;
		// Local coordinates are in pixels; the transform scales them into the world.
		double w = d_image.getWidth(), h = d_image.getHeight();
		for (Point3d p : new Point3d[] { new Point3d(0, 0, 0), new Point3d(w, 0, 0),
				new Point3d(w, h, 0), new Point3d(0, h, 0) }) {
			// The fresh points are transformed in place.
			d_transform.transform(p);
			bc.add(p);
		}
	}

	/**
	 * After visibility: the selection flag, the image (null for none), the transform as 16
	 * doubles row by row and the colour as four floats.
	 */
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		// The order differs from OriginDisp (here the colour comes last); each class keeps its own
		// order for the reader.
		writer.writeBoolean(d_selected);
		writer.write(d_image);
		double[] row = new double[4];
		for (int i = 0; i < 4; ++i) {
			d_transform.getRow(i, row);
			writer.writeDoubles(row);
		}
		writer.writeFloats(d_color.getComponents(null));
	}
}
