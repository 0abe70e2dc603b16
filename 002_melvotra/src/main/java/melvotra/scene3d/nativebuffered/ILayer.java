package melvotra.scene3d.nativebuffered;

/**
 * One layer of a {@link SceneLayout}; layers are drawn in the order they were added.
 */
public interface ILayer extends IRenderable {
}
