package melvotra.io.nativexfer;

import melvotra.util.KeyableObject;

/**
 * An object with a peer on the native side. Its state goes to the peer through writeNativeData:
 * markNativeDirty queues a write, done at the next flush of {@link Native#manager} or before the
 * next call that names the object. The peer is made from the class resolveNativeClass names.
 */
public abstract class ANativelyMirrored extends KeyableObject {

	static final long serialVersionUID = 1;

	/**
	 * Nesting depth of pauseUpdates; markNativeDirty only queues a write while this is 0.
	 */
	private transient int d_pauseCount = 0;
	private transient boolean d_dirtyWhilePaused = false;
	/**
	 * Set once a write has been queued or made, so the peer may exist; only then does finalize
	 * report the key as released.
	 */
	private transient boolean d_sent = false;

	/** Writes the state the native peer reads, in the order it reads it. */
	public abstract void writeNativeData(INativeStream writer);

	/** The class whose native peer mirrors this object. */
	public abstract Class resolveNativeClass();

	/**
	 * Called at the end of the constructor of <code>clazz</code>. Only the constructor of the class
	 * the peer is made from counts, so the first write sees every field set.
	 */
	protected void nativeConstructed(Class clazz) {
		if (clazz == resolveNativeClass())
			markNativeDirty();
	}

	public void markNativeDirty() {
		if (d_pauseCount > 0) {
			d_dirtyWhilePaused = true;
			return;
		}
		// Set before queuing, so the key is released even if the object is collected before the
		// flush writes it.
		d_sent = true;
		Native.manager.markDirty(this);
	}

	public void markNativeClean() {
		d_dirtyWhilePaused = false;
		Native.manager.markClean(this);
	}

	/** Writes the state to the stream now. */
	protected void forceUpdate() {
		d_sent = true;
		Native.manager.writeUpdate(this);
	}

	/**
	 * Holds back the writes that markNativeDirty asks for until the matching resumeUpdates, so
	 * that several changes reach the peer as one.
	 */
	public void pauseUpdates() {
		++d_pauseCount;
	}

	public void resumeUpdates() {
		// A resume with no matching pause does nothing, so the count never goes below zero.
		if (d_pauseCount > 0 && --d_pauseCount == 0 && d_dirtyWhilePaused) {
			d_dirtyWhilePaused = false;
			markNativeDirty();
		}
	}

	/**
	 * The copy has its own key and peer; it is written at the next flush.
	 */
	@Override
	public Object clone() {
		ANativelyMirrored cloned = (ANativelyMirrored) super.clone();
		// super.clone copies these fields, so reset them: the copy starts unpaused and not yet
		// sent.
		cloned.d_pauseCount = 0;
		cloned.d_dirtyWhilePaused = false;
		cloned.d_sent = false;
		cloned.markNativeDirty();
		return cloned;
	}

	@Override
	protected void finalize() throws Throwable {
		// Objects never sent have no peer and release nothing.
		if (d_sent)
			Native.manager.released(getKey());
		super.finalize();
	}
}
