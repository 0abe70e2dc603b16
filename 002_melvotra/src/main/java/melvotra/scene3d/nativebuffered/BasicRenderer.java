package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A layer that draws its renderables, in the order added, through one camera (none: each scene's
 * own camera, or the plain window coordinates for the others).
 */
public class BasicRenderer extends ANativelyMirrored implements ILayer {

	static final long serialVersionUID = 1;

	/**
	 * Fixed for the renderer's life; null means no camera of the renderer's own.
	 */
	private final Camera d_camera;
	private final List<IRenderable> d_renderables = new ArrayList<IRenderable>();

	public BasicRenderer() {
		// An empty array, since the main constructor passes it to Arrays.asList.
		this(null, new IRenderable[0]);
	}

	/** Draws the scene through its own camera. */
	public BasicRenderer(Scene scene) {
		this(null, new IRenderable[] { scene });
	}

	public BasicRenderer(Camera camera, IRenderable[] renderables) {
		d_camera = camera;
		d_renderables.addAll(Arrays.asList(renderables));
		// After the list is filled, so the first write holds the initial renderables.
		nativeConstructed(BasicRenderer.class);
	}

	public void add(IRenderable renderable) {
		d_renderables.add(renderable);
		markNativeDirty();
	}

	public void clear() {
		// Already empty: no write is queued.
		if (d_renderables.isEmpty())
			return;
		d_renderables.clear();
		markNativeDirty();
	}

	/** The camera (null for none), the number of renderables and the renderables. */
	@Override
	public void writeNativeData(INativeStream writer) {
		writer.write(d_camera);
		// The count goes ahead of the keys, so the peer knows how many to read.
		writer.writeInt(d_renderables.size());
		writer.write(d_renderables);
	}

	@Override
	public Class resolveNativeClass() {
		return BasicRenderer.class;
	}
}
