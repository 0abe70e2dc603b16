package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A background layer shaded from one colour to another down the view. Heights are fractions of
 * the view height from the bottom: the first colour is pure at colour1Height, the second at
 * colour2Height; blendWidth is the part of the height around the middle over which most of the
 * change happens (1 for an even blend).
 */
public class GradientBG extends ANativelyMirrored implements ILayer {

	static final long serialVersionUID = 1;

	/**
	 * The shape values are final; only the colours change, through setColors.
	 */
	private final float d_colour1Height;
	private final float d_colour2Height;
	private final float d_blendWidth;
	/**
	 * Both colours start black, so until setColors a new gradient is plain black.
	 */
	private Color d_color1 = Color.BLACK;
	private Color d_color2 = Color.BLACK;

	public GradientBG(float colour1Height, float colour2Height, float blendWidth) {
		d_colour1Height = colour1Height;
		d_colour2Height = colour2Height;
		d_blendWidth = blendWidth;
		nativeConstructed(GradientBG.class);
	}

	public void setColors(Color color1, Color color2) {
		d_color1 = color1;
		d_color2 = color2;
		markNativeDirty();
	}

	/** The three shape values, then the two colours as four floats each. */
	@Override
	public void writeNativeData(INativeStream writer) {
		// The peer reads this order. For example, heights 0 and 1 with blendWidth 1 give an even
		// blend from the bottom colour to the top one.
		writer.writeFloats(d_colour1Height, d_colour2Height, d_blendWidth);
		writer.writeFloats(d_color1.getComponents(null));
		writer.writeFloats(d_color2.getComponents(null));
	}

	@Override
	public Class resolveNativeClass() {
		return GradientBG.class;
	}
}
