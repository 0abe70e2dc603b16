package melvotra.io.nativexfer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import melvotra.util.Keyable;
import melvotra.util.LinkedIdentityHashSet;

/**
 * The stream to the native renderer. Mirrored objects and method calls are written as commands;
 * each command starts with a header the native dispatch reads at the offsets handed to it with the
 * buffer:
 * <ul>
 * <li>CMD_CLASS: int id, string class name (sent before the first use of a class, and again after
 * a dispatch the renderer missed)</li>
 * <li>CMD_UPDATE: int class id, key, then the object's writeNativeData</li>
 * <li>CMD_CALL: int class id, key of the target, int method, int argument count, then the
 * arguments as writeObject writes them</li>
 * <li>CMD_RELEASE: key of an object the Java side no longer has</li>
 * </ul>
 * Values a call answers with are read from the read buffer after the flush that dispatched it.
 */
public class Native extends ABufferedNativeStream {

	/** Command codes; the native dispatch switches on them. */
	private static final int
		CMD_CLASS   = 1,
		CMD_UPDATE  = 2,
		CMD_CALL    = 3,
		CMD_RELEASE = 4;

	/** Room kept free for a command header so that a header never straddles two dispatches. */
	private static final int HEADER_ROOM = 32;

	/**
	 * Zero bytes used to blank the read buffer in chunks of this size when no renderer ran.
	 */
	private static final byte[] ZEROS = new byte[4096];

	public static final Native manager = new Native();

	private final int d_writeCapacity;
	private final Map<Class, Integer> d_classIds = new HashMap<Class, Integer>();
	/**
	 * Guarded by its own lock, since markDirty runs without the write buffer lock. The linked set
	 * keeps the order in which objects were marked.
	 */
	private final Set<ANativelyMirrored> d_dirty = new LinkedIdentityHashSet<ANativelyMirrored>();
	/**
	 * A concurrent queue, since released is called from finalize on the finalizer thread.
	 */
	private final ConcurrentLinkedQueue<Integer> d_released = new ConcurrentLinkedQueue<Integer>();
	/** Objects written since the last dispatch, and those whose update a failed dispatch dropped. */
	private final Set<ANativelyMirrored> d_written = new LinkedIdentityHashSet<ANativelyMirrored>();
	private final Set<ANativelyMirrored> d_lost = new LinkedIdentityHashSet<ANativelyMirrored>();
	/**
	 * Set when a dispatch failed; the next command first sends every class name again.
	 */
	private boolean d_resendClasses = false;
	/**
	 * Start offsets of the command headers in the current buffer; doubles when full.
	 */
	private int[] d_cmdOffsets = new int[1024];
	private int d_numCmds = 0;
	private boolean d_warnedNoRenderer = false;

	private Native() {
		this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
	}

	private Native(int writeCapacity, int readCapacity) {
		super(writeCapacity, readCapacity);
		d_writeCapacity = writeCapacity;
	}

	/**
	 * Queues a call of method number <code>method</code> of the native class mirroring
	 * <code>clazz</code> on <code>target</code>. The target and the mirrored arguments are brought
	 * up to date first, so the call sees their current state. The call runs at the next flush.
	 */
	public void execMethod(Class clazz, Keyable target, int method, Object... args) {
		lockWriteBuffer();
		try {
			// Releases go first, so a freed key's peer is dropped before any command names that
			// key again.
			writeReleased();
			restoreLost();
			// The target and Keyable arguments are written before the call header, so the call
			// sees their current state. Keyables inside an Object[] argument are checked one level
			// deep.
			writeIfDirty(target);
			for (Object arg : args) {
				if (arg instanceof Keyable)
					writeIfDirty((Keyable) arg);
				else if (arg instanceof Object[]) {
					for (Object o : (Object[]) arg) {
						if (o instanceof Keyable)
							writeIfDirty((Keyable) o);
					}
				}
			}
			// Taken before beginCommand, because a first use writes its CMD_CLASS, which must come
			// before the call header.
			int classId = classId(clazz);
			beginCommand(CMD_CALL, HEADER_ROOM);
			writeInt(classId);
			write(target);
			writeInt(method);
			writeInt(args.length);
			// Only the header is kept whole by HEADER_ROOM; the arguments may run on into the next
			// dispatch.
			writeObjects(args);
		} finally {
			unlockWriteBuffer();
		}
	}

	/**
	 * Writes everything still dirty, then hands the buffer to the renderer.
	 */
	@Override
	public void flush() {
		lockWriteBuffer();
		try {
			writeReleased();
			restoreLost();
			// Runs after restoreLost, so objects a failed dispatch dropped are written in this
			// flush.
			writeDirty();
			forceFlush();
		} finally {
			unlockWriteBuffer();
		}
	}

	/** Marks an object for writing at the next flush or call that names it. */
	void markDirty(ANativelyMirrored obj) {
		synchronized (d_dirty) {
			d_dirty.add(obj);
		}
	}

	void markClean(ANativelyMirrored obj) {
		synchronized (d_dirty) {
			d_dirty.remove(obj);
		}
	}

	boolean isDirty(ANativelyMirrored obj) {
		synchronized (d_dirty) {
			return d_dirty.contains(obj);
		}
	}

	/**
	 * The key of a collected object; its native peer is dropped ahead of the next command, before
	 * the key can name a new object.
	 */
	void released(Integer key) {
		if (key != null)
			d_released.add(key);
	}

	/**
	 * Writes the object's state now, as an update command.
	 */
	void writeUpdate(ANativelyMirrored obj) {
		lockWriteBuffer();
		try {
			writeReleased();
			// Cleared before writing, so a mark made while writing brings the object back in a
			// later batch.
			markClean(obj);
			// Kept until the dispatch succeeds, so a failed one can queue the object again.
			d_written.add(obj);
			int classId = classId(obj.resolveNativeClass());
			beginCommand(CMD_UPDATE, HEADER_ROOM);
			writeInt(classId);
			write(obj);
			obj.writeNativeData(this);
		} finally {
			unlockWriteBuffer();
		}
	}

	private void restoreLost() {
		for (ANativelyMirrored obj : d_lost)
			markDirty(obj);
		d_lost.clear();
	}

	private void resendClasses() {
		for (Map.Entry<Class, Integer> e : d_classIds.entrySet()) {
			String name = e.getKey().getName();
			// The name is counted at two bytes a char: a 20-character name needs 52 bytes free.
			beginCommand(CMD_CLASS, 12 + 2 * name.length());
			writeInt(e.getValue().intValue());
			writeString(name);
		}
	}

	private void writeIfDirty(Keyable obj) {
		// Keyables that are not mirrored, and clean objects, write nothing here.
		if (obj instanceof ANativelyMirrored && isDirty((ANativelyMirrored) obj))
			writeUpdate((ANativelyMirrored) obj);
	}

	private void writeDirty() {
		while (true) {
			List<ANativelyMirrored> batch;
			synchronized (d_dirty) {
				if (d_dirty.isEmpty())
					return;
				// Copied out and cleared under the lock, since writing calls markClean and
				// markDirty on this same set.
				batch = new ArrayList<ANativelyMirrored>(d_dirty);
				d_dirty.clear();
			}
			// writing may mark others dirty; they come in the next batch
			for (ANativelyMirrored obj : batch)
				obj.forceUpdate();
		}
	}

	private void writeReleased() {
		Integer key;
		while ((key = d_released.poll()) != null) {
			beginCommand(CMD_RELEASE, HEADER_ROOM);
			writeInt(key.intValue());
		}
	}

	/**
	 * The id of a class on the native side; the first use sends its name.
	 */
	private int classId(Class clazz) {
		Integer id = d_classIds.get(clazz);
		if (id == null) {
			// Ids start at 1 in order of first use; entries are never removed, so size()+1 is
			// always new.
			id = d_classIds.size() + 1;
			d_classIds.put(clazz, id);
			String name = clazz.getName();
			beginCommand(CMD_CLASS, 12 + 2 * name.length());
			writeInt(id.intValue());
			writeString(name);
		}
		return id.intValue();
	}

	/**
	 * Starts a command whose header needs <code>room</code> bytes, flushing first when they don't
	 * fit, and records where it starts.
	 */
	private void beginCommand(int cmd, int room) {
		// Flushes ahead of a header that does not fit, so no header straddles two dispatches.
		if (d_writeCapacity - getWritePosition() < room)
			forceFlush();
		if (d_resendClasses) {
			// Cleared before resending, since resendClasses calls back into this method.
			d_resendClasses = false;
			resendClasses();
			// Checked again, because the resent names may have used the room.
			if (d_writeCapacity - getWritePosition() < room)
				forceFlush();
		}
		if (d_numCmds == d_cmdOffsets.length) {
			int[] grown = new int[d_cmdOffsets.length * 2];
			System.arraycopy(d_cmdOffsets, 0, grown, 0, d_numCmds);
			d_cmdOffsets = grown;
		}
		// The recorded offset points at the command code.
		d_cmdOffsets[d_numCmds++] = getWritePosition();
		writeInt(cmd);
	}

	@Override
	protected void dispatch(ByteBuffer writeBuff, ByteBuffer readBuff) {
		markStrongRefsFinished();
		int length = writeBuff.position();
		// Taken and reset before the native call, so the next buffer starts with no offsets even
		// if this dispatch fails.
		int numCmds = d_numCmds;
		d_numCmds = 0;
		try {
			dispatch(writeBuff, length, d_cmdOffsets, numCmds, readBuff);
			d_written.clear();
			return;
		} catch (UnsatisfiedLinkError e) {
			// The renderer saw nothing of this buffer: queue its objects again and resend the
			// class names.
			d_lost.addAll(d_written);
			d_written.clear();
			d_resendClasses = true;
			// the library may still be loaded later, so the next flush tries again
			if (!d_warnedNoRenderer) {
				d_warnedNoRenderer = true;
				System.err.println("Native: the renderer library is not loaded, nothing is drawn ("
						+ e.getMessage() + ")");
			}
		}
		// no renderer: every reply reads as empty
		ByteBuffer all = readBuff.duplicate();
		all.clear();
		while (all.hasRemaining())
			all.put(ZEROS, 0, Math.min(ZEROS.length, all.remaining()));
	}

	/**
	 * Runs the commands of <code>writeBuff</code> (its first <code>length</code> bytes); headers
	 * start at the first <code>numCmds</code> entries of <code>cmdOffsets</code>, and bytes ahead
	 * of the first belong to a command begun in an earlier buffer. Replies go to
	 * <code>readBuff</code> from position 0.
	 */
	private static native void dispatch(ByteBuffer writeBuff, int length, int[] cmdOffsets,
			int numCmds, ByteBuffer readBuff);
}
