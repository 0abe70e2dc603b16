/*
 * Scene root mirrored natively and registered through nativeConstructed. Its only serialized state
 * is its camera, written as an object reference, and setCamera marks native data dirty.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;

public class Scene extends Object3D implements IRenderable
{
	private Camera d_camera = null;

	public Scene() {
		nativeConstructed(Scene.class);
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		writer.write(d_camera);
	}

	@Override
	public Class resolveNativeClass() {
		return Scene.class;
	}

	public Camera getCamera() {
		return d_camera;
	}

	public void setCamera(Camera camera) {
		d_camera = camera;
		markNativeDirty();
	}
}
