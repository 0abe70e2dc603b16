package melvotra.scene3d.nativebuffered;

/**
 * An object a {@link ModelScene} draws with the scene's draw options (lighting, outlines,
 * wireframe) and culls with the scene's cull boxes.
 */
public abstract class ISceneObject extends Object3D {

	/**
	 * Adds no state: it writes only Object3D's visibility flag before the subclass data.
	 */
	static final long serialVersionUID = 1;
}
