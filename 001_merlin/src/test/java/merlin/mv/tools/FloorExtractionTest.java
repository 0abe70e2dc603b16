/*
 * Writes a small FDS or DXF file, imports it on the data's worker queue through the same call the
 * Import menu uses, then clicks the floor extraction tool in the top view and checks the one room
 * it makes. For the slab, the room takes the slab's top face and a wall standing on it cuts the
 * walkable area off; for the lines, the room matches the outline's bounds. The DXF import opens a
 * units dialog, so that test answers the dialog before blocking on the import's future, each wait
 * capped at 60 seconds.
 */
package merlin.mv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.MerlinApp;
import merlin.AppFixture;
import merlin.actions.Import;
import merlin.data.ImportedGeom;
import merlin.data.egress.geom.EgressRoom;

import melvotra.geometry.AABox;

/**
 * Job 32: the floor extraction tool, clicked on imported geometry in the top view, makes a room:
 * from the top face of an imported slab (3D extraction, walls standing on it cut it off), or from
 * the outline of imported 2D lines at the working Z (2D extraction).
 */
public class FloorExtractionTest
{
	private static File write(String content, String ext) throws Exception
	{
		// The temporary file is removed when the JVM exits; try-with-resources closes the writer
		// so the content is on disk before the import reads it.
		File f = File.createTempFile("extract", ext);
		f.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1)) {
			w.write(content);
		}
		return f;
	}

	/** File > Import of the file, run on the worker as the menu runs it; dialogs it opens are answered by the caller. */
	private static Future<?> importFile(final MerlinApp app, final File f)
	{
		// The returned future ends when the import does; an import that waits on a dialog must
		// have that dialog answered before get is called.
		return app.getData().pushWorkerOp(new Runnable() { public void run() {
			Import.open(app, app.getData(), f.getPath(), false);
		} });
	}

	@Test
	public void extractFromASlab() throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		// The slab spans X 0–10 and Y 0–6 with its top at Z 0; the wall stands on it from X 6 to
		// 6.2 and Z 0 to 3. Each obstruction becomes one imported geometry.
		File fds = write("&OBST ID='Slab', XB=0,10,0,6,-0.2,0 /\n"
				+ "&OBST ID='Wall', XB=6,6.2,0,6,0,3 /\n", ".fds");
		importFile(app, fds).get(60, TimeUnit.SECONDS);
		assertEquals(2, app.getData().sceneGeom.getDeepMembers(ImportedGeom.class).size());
		AppFixture.topViewOfAll();

		FloorExtractionTool tool = AppFixture.pickTool(FloorExtractionTool.class);
		// The click at (3, 3) is left of the wall, so the room starts at X 0 with its top at Z 0,
		// and (8, 3) beyond the wall is not walkable.
		AppFixture.click(tool, 1, new Point3d(3, 3, 0));
		AppFixture.flush();
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());
		EgressRoom r = rooms.get(0);
		AABox box = r.getBounds();
		assertEquals(box.toString(), 0, box.getMinX(), 1e-6);
		assertEquals(box.toString(), 6, box.getMaxY(), 1e-6);
		assertEquals(box.toString(), 0, box.getMaxZ(), 1e-6);
		assertTrue(r.isWalkable(new Point3d(3, 3, 0)));
		assertFalse(r.isWalkable(new Point3d(8, 3, 0)));
	}

	@Test
	public void extractFromLines() throws Exception
	{
		AppFixture.newModel();
		MerlinApp app = AppFixture.app();
		// Four LINE entities in the ENTITIES section trace the 10 × 6 rectangle from (0, 0).
		String dxf = "0\nSECTION\n2\nENTITIES\n"
				+ line(0, 0, 10, 0) + line(10, 0, 10, 6) + line(10, 6, 0, 6) + line(0, 6, 0, 0)
				+ "0\nENDSEC\n0\nEOF\n";
		Future<?> f = importFile(app, write(dxf, ".dxf"));
		AppFixture.pressInDialog("DXF Units", "OK", null);
		f.get(60, TimeUnit.SECONDS);
		AppFixture.flush();
		// The expected box is built from the imported geometry instead of the file's numbers, so
		// the checks hold whatever scale the accepted units apply.
		List<ImportedGeom> geoms = new java.util.ArrayList<ImportedGeom>(app.getData().sceneGeom.getDeepMembers(ImportedGeom.class));
		assertFalse(geoms.isEmpty());
		AABox lines = new AABox();
		for (ImportedGeom g : geoms)
			lines.add(g.getBounds());
		AppFixture.topViewOfAll();

		// The click goes to the middle of the outline at Z 0.
		Point3d mid = new Point3d((lines.getMinX() + lines.getMaxX()) / 2, (lines.getMinY() + lines.getMaxY()) / 2, 0);
		FloorExtractionTool tool = AppFixture.pickTool(FloorExtractionTool.class);
		AppFixture.click(tool, 1, mid);
		AppFixture.flush();
		List<EgressRoom> rooms = AppFixture.rooms();
		assertEquals(1, rooms.size());
		AABox box = rooms.get(0).getBounds();
		assertEquals(box.toString(), lines.getMinX(), box.getMinX(), 1e-6);
		assertEquals(box.toString(), lines.getMaxX(), box.getMaxX(), 1e-6);
		assertEquals(box.toString(), lines.getMaxY(), box.getMaxY(), 1e-6);
	}

	private static String line(double x0, double y0, double x1, double y1)
	{
		// Each LINE is on layer 0 with both ends at Z 0; coordinates are written by Java's double
		// formatting, so 10 appears as "10.0".
		return "0\nLINE\n8\n0\n10\n" + x0 + "\n20\n" + y0 + "\n30\n0\n11\n" + x1 + "\n21\n" + y1 + "\n31\n0\n";
	}
}
