package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;
import melvotra.util.Keyable;

/**
 * Something the renderer draws: it has a native peer, made from resolveNativeClass, that reads
 * writeNativeData.
 */
public interface IRenderable extends Keyable {
	/**
	 * The peer reads the fields in exactly the order written here.
	 */
	public void writeNativeData(INativeStream writer);

	/**
	 * In the classes here this is the class given to nativeConstructed.
	 */
	public Class resolveNativeClass();

	/** Queues a write of the object's state to its peer. */
	public void markNativeDirty();

	public void markNativeClean();
}
