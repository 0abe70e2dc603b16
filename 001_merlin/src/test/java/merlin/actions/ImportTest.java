/*
 * Imports small generated files through Import.open and inspects the result. The write helper
 * writes a temp file with the chosen extension, and importFile makes a new model and then runs the
 * import on the model's worker. The import's Future is returned without waiting, so the test can
 * answer the dialogs the import opens before it waits for the result. The imported geometry is
 * found as the top-level scene composite named after the file.
 */
package merlin.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.RasterImage;

/**
 * File > Import through Import.open, the code the action runs: a DXF file (units dialog, the 2D/3D
 * question, the background image rendered from the drawing), an FDS file, and a .psm file, which
 * the loader refuses.
 */
public class ImportTest
{
	/**
	 * Two DXF LINE entities on layer WALLS from the origin, one to x 1000 and one to y 500 (group
	 * codes 10/20/30 give the start, 11/21/31 the end). Read in centimetres they come out as 10 m
	 * and 5 m.
	 */
	private static final String LINES =
		"0\nLINE\n8\nWALLS\n10\n0\n20\n0\n30\n0\n11\n1000\n21\n0\n31\n0\n"
		+ "0\nLINE\n8\nWALLS\n10\n0\n20\n0\n30\n0\n11\n0\n21\n500\n31\n0\n";
	/**
	 * One 3DFACE on layer FACES with corners at 0 and 100 in x and y, which adds 3D data to the
	 * lines.
	 */
	private static final String FACE =
		"0\n3DFACE\n8\nFACES\n10\n0\n20\n0\n30\n0\n11\n100\n21\n0\n31\n0\n12\n100\n22\n100\n32\n0\n13\n0\n23\n100\n33\n0\n";

	/**
	 * Written as ISO-8859-1, with the extension chosen by the caller; the extension is what the
	 * tests change to get DXF, FDS or .psm handling.
	 */
	private static File write(String content, String ext) throws Exception
	{
		File f = File.createTempFile("import", ext);
		f.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1)) {
			w.write(content);
		}
		return f;
	}

	private static String dxf(String entities)
	{
		// Wraps the entities in an ENTITIES section and ends the file with EOF.
		return "0\nSECTION\n2\nENTITIES\n" + entities + "0\nENDSEC\n0\nEOF\n";
	}

	/** Runs Import.open on the model's worker, as the Import action does, into a new model. */
	private static Future<Boolean> importFile(final File f) throws Exception
	{
		final MerlinApp app = MerlinApp.getApp();
		// The new model is made and waited for first, so each import lands in an empty model.
		app.getData().pushWorkerOp(new Callable<Boolean>() { public Boolean call() {
			return New.newModel(app, app.getData());
		} }).get(60, TimeUnit.SECONDS);
		return app.getData().pushWorkerOp(new Callable<Boolean>() { public Boolean call() {
			return Import.open(app, app.getData(), f.getPath(), false);
		} });
	}

	private static Composite<?> imported(MerlinData data, File f)
	{
		// Looks only at the direct members of sceneGeom and returns null when no composite has the
		// file's name.
		for (Object o : data.sceneGeom.getMembers())
			if (o instanceof Composite && f.getName().equals(((Composite<?>)o).getName()))
				return (Composite<?>)o;
		return null;
	}

	private static void press(final JDialog dlg, final String button) throws Exception
	{
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.button(dlg.getContentPane(), button).doClick();
		} });
	}

	@Test
	public void dxfWithUnitsDialogAndBackgroundImage() throws Exception
	{
		MerlinData data = AppFixture.app().getData();
		File f = write(dxf(LINES), ".dxf");
		// The rendered background image is expected next to the DXF, with the same base name and a
		// .png extension.
		File png = new File(f.getPath().replaceAll("dxf$", "png"));
		png.deleteOnExit();

		Future<Boolean> op = importFile(f);
		// The units dialog is accepted as it stands; the 10 m extent checked below shows it reads
		// centimetres.
		press(AppFixture.dialog("DXF Units"), "OK");
		assertTrue(op.get(60, TimeUnit.SECONDS));
		AppFixture.flush();

		// One ImportedGeom for each of the two lines.
		assertEquals(2, imported(data, f).getDeepMembers(ImportedGeom.class).size());
		// 10 m by 5 m: the drawing is read in centimetres
		double maxX = 0;
		for (ImportedGeom g : imported(data, f).getDeepMembers(ImportedGeom.class))
			maxX = Math.max(maxX, g.getBounds().getMaxX());
		assertEquals(10, maxX, 1e-6);
		assertTrue(png.isFile());
		assertEquals(1, data.sceneGeom.getDeepMembers(RasterImage.class).size());
	}

	@Test
	public void dxfWith2DAnd3DDataAsksWhatToKeep() throws Exception
	{
		MerlinData data = AppFixture.app().getData();
		File f = write(dxf(LINES + FACE), ".dxf");
		Future<Boolean> op = importFile(f);
		press(AppFixture.dialog("DXF Units"), "OK");
		// With lines and a face together the import asks what to keep; "Import only 3D data"
		// leaves just the face, so one geometry.
		final JDialog ask = AppFixture.dialog("2D and 3D Data Detected");
		AppFixture.onEdt(new Runnable() { public void run() {
			AppFixture.find(ask.getContentPane(), JComboBox.class).setSelectedItem("Import only 3D data");
		} });
		press(ask, "OK");
		assertTrue(op.get(60, TimeUnit.SECONDS));
		AppFixture.flush();
		assertEquals(1, imported(data, f).getDeepMembers(ImportedGeom.class).size());
	}

	@Test
	public void fdsObstructionsAreImported() throws Exception
	{
		MerlinData data = AppFixture.app().getData();
		// Two FDS OBST records, each with an XB box, which are expected to become two imported
		// geometries.
		File f = write("&OBST XB=0,2,0,1,0,3 /\n&OBST XB=4,5,0,1,0,3 /\n", ".fds");
		assertTrue(importFile(f).get(60, TimeUnit.SECONDS));
		AppFixture.flush();
		assertEquals(2, imported(data, f).getDeepMembers(ImportedGeom.class).size());
	}

	@Test
	public void psmIsRefusedWithAMessage() throws Exception
	{
		MerlinData data = AppFixture.app().getData();
		File f = write("binary", ".psm");
		Future<Boolean> op = importFile(f);
		JDialog msg = null;
		// Polls up to 200 times at 50 ms (about 10 s) for a showing dialog whose option-pane
		// message mentions ".psm".
		for (int i = 0; i < 200 && msg == null; ++i) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && AppFixture.find(((JDialog)w).getContentPane(), JOptionPane.class) != null
						&& String.valueOf(AppFixture.find(((JDialog)w).getContentPane(), JOptionPane.class).getMessage()).contains(".psm"))
					msg = (JDialog)w;
			Thread.sleep(50);
		}
		assertTrue("no message about the .psm file", msg != null);
		press(msg, "OK");
		// The operation still completes with true, but nothing named after the file is added to
		// the scene.
		assertTrue(op.get(60, TimeUnit.SECONDS));
		assertFalse(imported(data, f) != null);
	}
}
