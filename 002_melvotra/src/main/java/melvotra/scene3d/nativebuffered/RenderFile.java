/*
 * Render buffer that writes its output to a file through a native counterpart. It adds a filename
 * to the inherited serialized data. render and writeFile are sent as native method calls by
 * integer id, each followed by a flush of the manager.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class RenderFile extends RenderBuffer {
	@SuppressWarnings("unused")
	private static final int
	    method_writeFile     = 0,
	    method_render        = 1;

	private String d_filename = null;

	public RenderFile(IConcreteRenderSurface backingSurface) {
		super(backingSurface);
		markNativeDirty();
	}

	public void setFilename(String filename) {
		d_filename = filename;
		markNativeDirty();
	}

	public String getFilename() {
		return d_filename;
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		// The superclass data goes first and the filename last, so the stream is the inherited
		// layout plus one trailing string.
		super.writeNativeData(writer);
		writer.writeString(d_filename);
	}

	@Override
	public Class resolveNativeClass() {
		return RenderFile.class;
	}

	@Override
	public void render(Viewport clippingVP) {
		Native.manager.execMethod(RenderFile.class, this, method_render, clippingVP);
		Native.manager.flush();
	}

	public void writeFile(String filename, Viewport clippingVP) {
		// The filename argument is passed with the call itself and does not replace d_filename, so
		// it does not mark native data dirty.
		Native.manager.execMethod(RenderFile.class, this, method_writeFile, filename, clippingVP);
		Native.manager.flush();
	}

	public void writeFile(String filename) {
		// The default viewport covers the whole buffer. For example, a 640x480 buffer gives
		// Viewport(0, 0, 640, 480).
		writeFile(filename, new Viewport(0,0,getWidth(),getHeight()));
	}
}
