package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * Surface colour shared by several primitives; a null material means the primitive's own colour.
 */
public class Material extends ANativelyMirrored {

	static final long serialVersionUID = 1;

	/**
	 * Final and set once. A different colour needs a new Material.
	 */
	private final Color d_color;

	public Material(Color color) {
		d_color = color;
		nativeConstructed(Material.class);
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		// Four floats, RGBA, each from 0 to 1.
		writer.writeFloats(d_color.getComponents(null));
	}

	@Override
	public Class resolveNativeClass() {
		return Material.class;
	}
}
