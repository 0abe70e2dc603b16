package melvotra.io.nativexfer;

import melvotra.scene3d.nativebuffered.IRenderable;

/**
 * Mirrors an object that cannot extend {@link ANativelyMirrored} because it has another base
 * class: the helper owns the key and the peer, and writes the owner's data.
 */
public class NativelyMirroredHelper extends ANativelyMirrored {

	static final long serialVersionUID = 1;

	/**
	 * Transient: after deserialization this is null.
	 */
	private final transient IRenderable d_owner;
	private boolean d_peerCreated = false;

	public NativelyMirroredHelper(IRenderable owner) {
		d_owner = owner;
	}

	/** Makes the helper ready to name the owner's peer; called before the owner's fields are set. */
	public void createPeer() {
		ensureKeyed();
		d_peerCreated = true;
	}

	/** Public, since the owner sits in another package. */
	@Override
	public void nativeConstructed(Class clazz) {
		// Checked by assertion only, so the order is enforced only with assertions on.
		assert d_peerCreated : "createPeer must come first";
		super.nativeConstructed(clazz);
	}

	@Override
	public void writeNativeData(INativeStream writer) {
		d_owner.writeNativeData(writer);
	}

	@Override
	public Class resolveNativeClass() {
		// The peer class is the owner's, so only the owner's nativeConstructed call queues the
		// first write.
		return d_owner.resolveNativeClass();
	}
}
