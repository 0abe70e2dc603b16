/*
 * Font and label settings mirrored natively. Setters store a value and mark native data dirty.
 * setMode, setRenderType and setLeaderEnabled return early when the value is unchanged, so
 * repeated calls with the same value do not mark dirty. writeNativeData sends all settings in a
 * fixed order, and the font face defaults to a path resolved once when each instance is created.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.vecmath.Matrix4d;

import melvotra.gui.Application;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class TextRenderer extends Object3D implements IRenderable {
	public final static int MODE_2D = 0;
	public final static int MODE_3D = 1;
	
	public final static int RENDERTYPE_PIXMAP = 0;
	public final static int RENDERTYPE_TEXTURE = 1;
	public final static int RENDERTYPE_BITMAP = 2;

	@SuppressWarnings("unused")
	private static final int
	    method_setRenderSurface = 0;
	
	private static final String DEFAULT_FACE_NAME = "lib/kochi-gothic-subst.ttf";

	/**
	 * Each new instance runs getDefaultFont, so the file system and classpath are checked every
	 * time one is built.
	 */
	private String      d_face       = getDefaultFont();
	private Color       d_fontColor  = Color.BLACK;
	private float       d_fontSize   = 12;
	private Camera      d_camera     = null;
	/**
	 * Four ints that start at zero. setPadding replaces the array by reference.
	 */
	private int[]       d_padding    = new int[4];
	private Matrix4d    d_xform      = null;
	private boolean     d_showLeader = false;
	private int d_mode = MODE_2D;
	private int d_renderType = RENDERTYPE_TEXTURE;

	public static String getDefaultFont() {
		// The lookup is tried in three steps. First it looks for the file under the install
		// directory and returns its absolute path. Otherwise it looks for a system classpath
		// resource and returns its URL-decoded file path. If there is no resource, it returns the
		// relative name unchanged.
		String installDir = Application.getApp().getInstallDir();
		File file = new File(installDir, DEFAULT_FACE_NAME);
		if(file.exists()) {
			return file.getAbsolutePath();
		}	else {
			URL fonturl = ClassLoader.getSystemResource(DEFAULT_FACE_NAME);
			if(fonturl == null) {
				return DEFAULT_FACE_NAME;
			}
			String path = fonturl.getFile();
			File defaultFont = null;
			try {
				// Decoding turns URL escapes such as %20 back into spaces. UTF-8 is a charset the
				// JVM must support, so the catch block leads to the final return only in theory.
				defaultFont = new File(URLDecoder.decode(path, "UTF-8"));
				return defaultFont.getPath();
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return DEFAULT_FACE_NAME;
	}
	
	public TextRenderer() {
		nativeConstructed(TextRenderer.class);
	}

	public void setGraphicsContext(IRenderSurface surface) {
		Native.manager.execMethod(TextRenderer.class, this, method_setRenderSurface, surface);
	}

	public void setMode(int mode) {
		// An unchanged mode returns before markNativeDirty.
		if(mode == d_mode)
			return;
		d_mode = mode;
		markNativeDirty();
	}
	
	public int getMode(int mode) {
		return d_mode;
	}
	
	public void setRenderType(int type) {
		if(type == d_renderType) 
			return;
		d_renderType = type;
		markNativeDirty();
	}
	
	public int getRenderType() {
		return d_renderType;
	}
	
	public void setTransform(Matrix4d xform) {
		d_xform = xform;
		markNativeDirty();
	}

	public void setLeaderEnabled(boolean enabled) {
		if(d_showLeader == enabled)
			return;
		d_showLeader = enabled;
		markNativeDirty();
	}
	
	public boolean isLeaderEnabled() {
		return d_showLeader;
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		writer.writeString(d_face);
		// Color.getComponents(null) returns the components of the colour space followed by alpha,
		// for example four floats for an sRGB colour.
		writer.writeFloats(d_fontColor.getComponents(null));
		writer.writeFloat(d_fontSize);
		writer.writeInt(d_renderType);
		writer.writeInt(d_mode);
		writer.writeInts(d_padding);
		writer.write(d_camera);
		// A boolean flag tells the reader whether the 16 matrix doubles follow, written row by row
		// from m00 to m33.
		writer.writeBoolean(d_xform != null);
		if(d_xform != null) {
			writer.writeDoubles(d_xform.m00, d_xform.m01, d_xform.m02, d_xform.m03,
					d_xform.m10, d_xform.m11, d_xform.m12, d_xform.m13,
					d_xform.m20, d_xform.m21, d_xform.m22, d_xform.m23,
					d_xform.m30, d_xform.m31, d_xform.m32, d_xform.m33);
		}
		writer.writeBoolean(d_showLeader);		
	}

	@Override
	public Class resolveNativeClass() {
		return TextRenderer.class;
	}

	public void setFace(String face) {
		d_face = face;
		markNativeDirty();
	}

	public void setFontColor(Color c) {
		d_fontColor = c;
		markNativeDirty();
	}

	public void setFontSize(float size) {
		d_fontSize = size;
		markNativeDirty();
	}

	public void setCamera(Camera c) {
		d_camera = c;
		markNativeDirty();
	}

	public void setPadding(int[] padding) {
		// The assert runs only when assertions are enabled. Otherwise an array of any length is
		// stored and written.
		assert padding.length == 4;
		d_padding = padding;
		markNativeDirty();
	}
}
