package melvotra.scene3d.nativebuffered;

/**
 * A renderable that a scene holds and shows with the scene's draw options.
 */
public interface IDisplayable extends IRenderable {
}
