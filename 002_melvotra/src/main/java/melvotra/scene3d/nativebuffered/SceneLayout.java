/*
 * Container of layers that keeps its layers on the native side. Width and height are the only
 * fields it serializes. Layer changes and layout go out as native method calls by integer id.
 * removeLayer is the only method that flushes and then reads a reply back.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class SceneLayout extends ANativelyMirrored implements IRenderable, ILayer {
	private int d_width, d_height;

	@SuppressWarnings("unused")
	private static final int
	    method_layoutScenes = 0,
	    method_addLayer  = 1,
	    method_insertLayer = 2,
	    method_removeLayer = 3,
	    method_getBounds = 4;
	
	/**
	 * nativeConstructed runs before the loop, so each addLayer call goes to an object that is
	 * already registered. An empty varargs array makes no calls.
	 */
	public SceneLayout(ILayer... layers) {
		nativeConstructed(SceneLayout.class);
		for(ILayer layer : layers) {
			addLayer(layer);
		}
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		writer.writeInts(d_width, d_height);
	}

	@Override
	public Class resolveNativeClass() {
		return SceneLayout.class;
	}
	
	public void setSize(int width, int height) {
		d_width = width;
		d_height = height;
		markNativeDirty();
	}
	
	public int getWidth() {
		return d_width;
	}
	
	public int getHeight() {
		return d_height;
	}

	public void layoutScenes() {
		// Unlike removeLayer, these calls are not followed by a flush here.
		Native.manager.execMethod(SceneLayout.class, this, method_layoutScenes);
	}

	public void addLayer(ILayer layer) {
		Native.manager.execMethod(SceneLayout.class, this, method_addLayer, layer);
	}

	public void insertLayer(ILayer layer, int index) {
		Native.manager.execMethod(SceneLayout.class, this, method_insertLayer, layer, index);
	}

	public boolean removeLayer(ILayer layer) {
		// The write buffer stays locked from the request until the boolean reply has been read.
		// The flush comes before readBoolean so that the reply can be read after the request.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(SceneLayout.class, this, method_removeLayer, layer);
		Native.manager.flush();
		boolean result = Native.manager.readBoolean();
		Native.manager.unlockWriteBuffer();
		return result;
	}
}
