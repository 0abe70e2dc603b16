package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.LinkedIdentityHashSet;

/**
 * A scene of model objects, drawn with its draw options. Scene objects (and displayables) are
 * drawn with the options and culled by the cull boxes: while there is any, only what lies inside
 * one of them is drawn. Renderables draw themselves.
 */
public class ModelScene extends Scene {

	static final long serialVersionUID = 1;

	/** Native method ids, in the order of the native dispatch table. */
	private static final int
		method_addObjects = 0,
		method_removeObjects = 1,
		method_addRenderables = 2,
		method_removeRenderables = 3,
		method_forceImmediate = 4;

	private SceneRenderOptions d_drawProps = new SceneRenderOptions();
	/**
	 * Scene objects and displayables share this set, so either add method finds an object already
	 * added by the other.
	 */
	private final Set<IRenderable> d_objects = new LinkedIdentityHashSet<IRenderable>();
	private final Set<IRenderable> d_renderables = new LinkedIdentityHashSet<IRenderable>();
	/**
	 * A list, so order of adding is kept. The contains check in addCullBox keeps it free of
	 * duplicates.
	 */
	private final List<ConvexHull> d_cullBoxes = new ArrayList<ConvexHull>();

	public ModelScene() {
		nativeConstructed(ModelScene.class);
	}

	@Override
	public Class resolveNativeClass() {
		return ModelScene.class;
	}

	public SceneRenderOptions getDrawProps() {
		return d_drawProps;
	}

	public void setDrawProps(SceneRenderOptions props) {
		d_drawProps = props;
		markNativeDirty();
	}

	/** Draws with immediate-mode calls instead of vertex buffers when set. */
	public void forceImmediate(boolean immediate) {
		// Sent as a call, not kept in the scene's data, so writeNativeData never re-sends it.
		Native.manager.execMethod(ModelScene.class, this, method_forceImmediate, immediate);
	}

	public void addObjects(IDisplayable... objs) {
		addObjects(Arrays.asList(objs));
	}

	public void addObjects(Collection<? extends IDisplayable> objs) {
		add(d_objects, method_addObjects, objs);
	}

	public void removeObjects(IDisplayable... objs) {
		removeObjects(Arrays.asList(objs));
	}

	public void removeObjects(Collection<? extends IDisplayable> objs) {
		remove(d_objects, method_removeObjects, objs);
	}

	public void addSceneObjects(ISceneObject... objs) {
		// Goes to the same set and native method as addObjects.
		add(d_objects, method_addObjects, Arrays.asList(objs));
	}

	public void removeSceneObjects(ISceneObject... objs) {
		remove(d_objects, method_removeObjects, Arrays.asList(objs));
	}

	public void addRenderableObjects(IRenderable... objs) {
		addRenderableObjects(Arrays.asList(objs));
	}

	public void addRenderableObjects(Collection<? extends IRenderable> objs) {
		add(d_renderables, method_addRenderables, objs);
	}

	public void removeRenderableObjects(IRenderable... objs) {
		removeRenderableObjects(Arrays.asList(objs));
	}

	public void removeRenderableObjects(Collection<? extends IRenderable> objs) {
		remove(d_renderables, method_removeRenderables, objs);
	}

	/** Only the objects not there yet are added, so the renderer never holds one twice. */
	private void add(Set<IRenderable> set, int method, Collection<? extends IRenderable> objs) {
		// Nulls and objects already held are skipped, and a repeat within one batch fails set.add
		// the second time. Example: adding a, a, null, b while a is held sends count 1 with b.
		List<IRenderable> added = new ArrayList<IRenderable>(objs.size());
		for (IRenderable obj : objs) {
			if (obj != null && set.add(obj))
				added.add(obj);
		}
		// An empty result sends no native call at all.
		if (!added.isEmpty())
			Native.manager.execMethod(ModelScene.class, this, method, added.size(), added.toArray());
	}

	private void remove(Set<IRenderable> set, int method, Collection<? extends IRenderable> objs) {
		List<IRenderable> removed = new ArrayList<IRenderable>(objs.size());
		for (IRenderable obj : objs) {
			// Nulls and objects not held are ignored, so removing twice is harmless.
			if (obj != null && set.remove(obj))
				removed.add(obj);
		}
		if (!removed.isEmpty())
			Native.manager.execMethod(ModelScene.class, this, method, removed.size(), removed.toArray());
	}

	/** Adding a box that is there already does nothing. */
	public void addCullBox(ConvexHull hull) {
		// contains compares with ConvexHull.equals, so an equal hull counts as present.
		if (d_cullBoxes.contains(hull))
			return;
		d_cullBoxes.add(hull);
		markNativeDirty();
	}

	public void removeCullBox(ConvexHull hull) {
		// Marks dirty only when a box was actually removed.
		if (d_cullBoxes.remove(hull))
			markNativeDirty();
	}

	/** Bounds of the objects and renderables that can tell them. */
	@Override
	protected void addBoundsTo(BoundsCalculator bc) {
		// Hidden objects, and renderables that are not Object3D, add no bounds.
		for (IRenderable obj : d_objects) {
			if (obj instanceof Object3D && ((Object3D) obj).isVisible())
				((Object3D) obj).addBoundsTo(bc);
		}
		for (IRenderable obj : d_renderables) {
			if (obj instanceof Object3D && ((Object3D) obj).isVisible())
				((Object3D) obj).addBoundsTo(bc);
		}
	}

	/**
	 * After the scene's own data: the draw options, then the cull boxes (count, then for each its
	 * plane count and planes as x, y, z, w).
	 */
	@Override
	public void writeNativeData(INativeStream writer) {
		super.writeNativeData(writer);
		writer.write(d_drawProps);
		// Example: one box of 6 planes writes 1, then 6, then 24 doubles.
		writer.writeInt(d_cullBoxes.size());
		for (ConvexHull hull : d_cullBoxes) {
			Plane3d[] planes = hull.getPlanes();
			writer.writeInt(planes.length);
			for (Plane3d p : planes)
				writer.writeDoubles(p.x, p.y, p.z, p.w);
		}
	}
}
