/*
 * Exercises model persistence along three paths. A direct save and reopen goes through
 * Save.saveToFile and Open.open on the data's worker queue. The same happens through the Save As
 * and Open actions, with their file choosers driven by code. Two hand-built older files are opened
 * with MerlinIO.openModel. The older files are made by serializing the current model behind an
 * older version number, then patching class names in the raw bytes. Each test first empties the
 * model with New.newModel, so the room counts it checks start from zero.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;

/**
 * Save and Open of a .pth model through the actions' own code (MerlinIO, MerlinOOS/MerlinOIS),
 * and a file of an older version whose classes carry their old names.
 */
public class OpenSaveTest
{
	/**
	 * Queues c on the model's worker and blocks up to 60 seconds for its result; a timeout, or an
	 * exception thrown by c, comes out of Future.get and fails the test.
	 */
	private static <T> T onWorker(Callable<T> c) throws Exception
	{
		return MerlinApp.getApp().getData().pushWorkerOp(c).get(60, TimeUnit.SECONDS);
	}

	@Test
	public void saveThenOpenRoundTrip() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		final File file = File.createTempFile("roundtrip", ".pth");
		file.deleteOnExit();
		onWorker(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, data);
		} });
		// The area is kept as text, so the reloaded room can be compared exactly without a
		// tolerance.
		final String area = AppFixture.room(0, 0, 6, 3).getArea().toString();
		AppFixture.write(new Runnable() { public void run() {
			// Setting filename inside a write block gives saveToFile the path to write to.
			data.filename = file.getPath();
		} });

		assertTrue(onWorker(new Callable<Boolean>() { public Boolean call() {
			return Save.saveToFile(app, data, false);
		} }));
		// A successful save clears the modified flag and leaves a non-empty file.
		assertFalse(data.modified);
		assertTrue(file.length() > 0);

		// Emptying the model first means that any room seen after Open can only have come from the
		// file.
		onWorker(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, data);
		} });
		assertEquals(0, data.floors.getDeepMembers(EgressRoom.class).size());
		assertTrue(onWorker(new Callable<Boolean>() { public Boolean call() {
			return Open.open(app, data, file.getPath());
		} }));
		AppFixture.flush();
		assertEquals(1, data.floors.getDeepMembers(EgressRoom.class).size());
		EgressRoom room = data.floors.getDeepMembers(EgressRoom.class).iterator().next();
		assertEquals(area, room.getArea().toString());
		// Open records the path it read from as the model's filename.
		assertEquals(file.getPath(), data.filename);
	}

	/** Picks the file in the action's file chooser, as the user does. */
	private static void choose(final File f) throws Exception
	{
		// Polls up to 200 times at 50 ms, about 10 seconds, through every showing dialog for one
		// that holds a JFileChooser. The file is picked and approved on the event thread, as Swing
		// requires. If no chooser appears, the test fails with an AssertionError.
		for (int i = 0; i < 200; ++i) {
			for (final java.awt.Window w : java.awt.Window.getWindows()) {
				final javax.swing.JFileChooser fc = w.isShowing() && w instanceof javax.swing.JDialog
					? AppFixture.find(((javax.swing.JDialog)w).getContentPane(), javax.swing.JFileChooser.class) : null;
				if (fc != null) {
					AppFixture.onEdt(new Runnable() { public void run() {
						fc.setSelectedFile(f);
						fc.approveSelection();
					} });
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser");
	}

	@Test
	public void saveAsAndOpenThroughTheirFileChoosers() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		onWorker(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, data);
		} });
		AppFixture.room(0, 0, 3, 3);
		File dir = java.nio.file.Files.createTempDirectory("saveas").toFile();
		File saved = new File(dir, "model.pth");
		saved.deleteOnExit();
		dir.deleteOnExit();

		java.util.concurrent.Future<?> op = SaveAs.UI_HOOK.run();
		// the chooser adds the extension
		choose(new File(dir, "model"));
		// The Save As operation ends only after the chooser is approved, so choose has to run
		// before this wait.
		op.get(60, TimeUnit.SECONDS);
		assertTrue(saved.isFile());
		assertEquals(saved.getPath(), data.filename);

		onWorker(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, data);
		} });
		// The model was emptied just before, so the one room counted after Open comes from the
		// saved file.
		op = Open.UI_HOOK.run();
		choose(saved);
		op.get(60, TimeUnit.SECONDS);
		AppFixture.flush();
		assertEquals(saved.getPath(), data.filename);
		assertEquals(1, data.floors.getDeepMembers(EgressRoom.class).size());
	}

	/** A version 14 file: floors and rooms were stored as merlin.data.Floor and merlin.data.EgressRoom. */
	@Test
	public void olderFileWithLegacyClassNamesOpens() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		onWorker(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, data);
		} });
		AppFixture.room(0, 0, 2, 2);
		// Writes the model as a version 14 file, then swaps the current class names of floors and
		// rooms for their legacy names. Opening it then depends on the reader mapping those names
		// back.
		byte[] b = rename(olderFile(data, 14), Floor.class.getName(), "merlin.data.Floor");
		b = rename(b, EgressRoom.class.getName(), "merlin.data.EgressRoom");
		File file = write("legacy", b);

		// The first argument is null here, and the result is checked through its reason; err is
		// turned into the assert's message, so a failure shows its cause.
		MerlinIO.OpenResult r = new MerlinIO().openModel(null, file.getPath());
		assertEquals(String.valueOf(r.err), MerlinIO.OpenResult.Reason.SUCCEEDED, r.reason);
		assertEquals(1, r.data.floors.getDeepMembers(EgressRoom.class).size());
		assertEquals(1, r.data.floors.getMembers(Floor.class).size());
		// upgrades of files before versions 17 and 20
		assertNotNull(r.data.behaviors);
		assertNotNull(r.data.elevators);
	}

	/** A version 15 file with imported geometry straight under a floor: it moves to the scene geometry. */
	@Test
	public void olderFileWithGeometryUnderAFloorOpens() throws Exception
	{
		final MerlinApp app = AppFixture.app();
		final MerlinData data = app.getData();
		onWorker(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, data);
		} });
		AppFixture.write(new Runnable() { public void run() {
			// Imported geometry put directly under the active floor is the layout the version 15
			// reader has to move into sceneGeom.
			data.activeFloor().add(new ImportedGeom("wall"));
		} });
		File file = write("pre16", olderFile(data, 15));

		MerlinIO.OpenResult r = new MerlinIO().openModel(null, file.getPath());
		assertEquals(String.valueOf(r.err), MerlinIO.OpenResult.Reason.SUCCEEDED, r.reason);
		assertEquals(1, r.data.sceneGeom.getDeepMembers(ImportedGeom.class).size());
		assertEquals(0, r.data.floors.getDeepMembers(ImportedGeom.class).size());
	}

	/** The model as a file of an older version writes it: version, library version, "old", the data. */
	private static byte[] olderFile(final MerlinData data, final int version) throws Exception
	{
		// Builds a stream header of the given file version, the current library version and the
		// string "old", followed by the serialized model. Only the file version is made older. The
		// read lock is held while the model is written and released in finally, even if
		// serialization throws.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		onWorker(new Callable<Object>() { public Object call() throws Exception {
			data.beginRead();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeInt(version);
				oos.writeInt(MerlinIO.TECI_VERSION);
				oos.writeObject("old");
				oos.writeObject(data);
			} finally {
				data.endRead();
			}
			return null;
		} });
		return bytes.toByteArray();
	}

	private static File write(String prefix, byte[] b) throws Exception
	{
		File file = File.createTempFile(prefix, ".pth");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b);
		}
		return file;
	}

	/** Replaces a class name stored in the stream (a length-prefixed UTF string) by another. */
	private static byte[] rename(byte[] in, String from, String to)
	{
		// Scans left to right. At each match it writes the replacement and jumps past the whole
		// match, so replaced bytes are never scanned again. Java serialization stores class names
		// as a two-byte length followed by the name's bytes, and the prefix is matched as well. So
		// a name that is only part of a longer one does not match. For example,
		// merlin.data.egress.Floor (length 0,24) becomes merlin.data.Floor (length 0,17), and the
		// stream shrinks by 7 bytes.
		byte[] f = utf(from), t = utf(to);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int found = 0;
		for (int i = 0; i < in.length; ) {
			if (matches(in, i, f)) {
				out.write(t, 0, t.length);
				i += f.length;
				++found;
			} else {
				out.write(in[i++]);
			}
		}
		// Fails loudly if the name never occurs, since a missed rename would leave the legacy path
		// untested.
		assertTrue(from + " is not in the stream", found > 0);
		return out.toByteArray();
	}

	private static byte[] utf(String s)
	{
		// Big-endian two-byte length followed by the UTF-8 bytes; for names made only of ASCII
		// characters this matches the stream's modified UTF-8.
		byte[] n = s.getBytes(StandardCharsets.UTF_8);
		byte[] r = new byte[n.length + 2];
		r[0] = (byte)(n.length >> 8);
		r[1] = (byte)n.length;
		System.arraycopy(n, 0, r, 2, n.length);
		return r;
	}

	private static boolean matches(byte[] in, int at, byte[] p)
	{
		// A pattern that would run past the end of the buffer cannot match.
		if (at + p.length > in.length)
			return false;
		for (int i = 0; i < p.length; ++i)
			if (in[at + i] != p[i])
				return false;
		return true;
	}
}
