package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A layer that keeps a copy of what the layers below it drew, so that a redraw of only the layers
 * above (a moving tool) can start from the copy.
 */
public class QuickSaveRestoreLayer extends ANativelyMirrored implements ILayer {

	static final long serialVersionUID = 1;

	public QuickSaveRestoreLayer() {
		nativeConstructed(QuickSaveRestoreLayer.class);
	}

	/** The layer has no state beyond its place in the layout. */
	@Override
	public void writeNativeData(INativeStream writer) {
	}

	@Override
	public Class resolveNativeClass() {
		// Returns the same class that the constructor gives nativeConstructed; the two are kept
		// alike.
		return QuickSaveRestoreLayer.class;
	}
}
