/*
 * Writes a small FDS input to a temporary file and loads it with PyroLoader, with hole cutting on
 * and merlin's supported geometry types. The result is imported under a fresh GeomComposite root
 * with no app. The checks find the "Model" and "Grids" children of the root, index the imported
 * geometry by name and compare its bounds with the XB extents in the input.
 */
package merlin.actions.importpyro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import melvotra.geometry.AABox;

/**
 * A small FDS input file through the loader stand-in and merlin's importer: obstructions become
 * boxes (with holes cut out), closed vents planes, meshes grids; open vents and holes add no
 * model geometry of their own.
 */
public class PyroImporterTest
{
	/**
	 * The input covers several parsing cases. The wall's namelist goes on over a second line with
	 * text after its slash, and the table has no comma before COLOR. One vent uses SURF_ID 'OPEN'
	 * and the other a real surface, and the hole overlaps the wall.
	 */
	private static final String FDS =
		"&HEAD CHID='room', TITLE='a room / test'/\n"
		+ "&MESH ID='Room', IJK=10,10,3, XB=0.0,10.0,0.0,10.0,0.0,3.0/\n"
		+ "&SURF ID='BRICK', RGB=200,100,50/\n"
		+ "&OBST ID='Wall', XB=0.0,10.0,4.9,5.1,0.0,3.0,\n"
		+ "      SURF_ID='BRICK'/ a comment\n"
		+ "&HOLE ID='Door', XB=4.0,5.0,4.8,5.2,0.0,2.0/\n"
		+ "&OBST ID='Table', XB=1,2,1,2,0,1 COLOR='RED' /\n"
		+ "&VENT ID='Exit', XB=10.0,10.0,0.0,2.0,0.0,2.0, SURF_ID='OPEN'/\n"
		+ "&VENT ID='Burner', XB=2,3,2,3,0,0, SURF_ID='BRICK'/\n"
		+ "&TAIL /\n";

	/**
	 * Writes the text as ISO-8859-1 to a temporary file that is deleted when the JVM exits.
	 */
	private static File write(String content, String ext) throws IOException
	{
		File f = File.createTempFile("pyrotest", ext);
		f.deleteOnExit();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.ISO_8859_1)) {
			w.write(content);
		}
		return f;
	}

	private static PyroLoadOptions options()
	{
		PyroLoadOptions o = new PyroLoadOptions();
		// With hole cutting on, the HOLE is cut out of the wall instead of being kept as a shape
		// of its own.
		o.setCutHoles(true);
		o.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());
		return o;
	}

	/**
	 * Returns the first direct member that is a Composite with that name, or null; the cast is
	 * unchecked, so the element type is not verified.
	 */
	@SuppressWarnings("unchecked")
	private static Composite<ICompElement> child(Composite<?> parent, String name)
	{
		for (Object o : parent.getMembers()) {
			if (o instanceof Composite && name.equals(((Composite<?>)o).getName()))
				return (Composite<ICompElement>)o;
		}
		return null;
	}

	@Test
	public void importsObstructionsVentsAndGrids() throws Exception
	{
		IPyroDataStore data = new PyroLoader(null).loadFDS(write(FDS, ".fds").getPath(), options());
		// The loader reports six geometry objects, as many as the input has MESH, OBST, HOLE and
		// VENT lines.
		assertEquals(6, data.getGeomObjs().size());

		GeomComposite<ICompElement> root = new GeomComposite<ICompElement>("root");
		// The app argument is null; all imported groups go under root.
		PyroImporter.importPyroData(null, "room.fds", root, data);

		Composite<ICompElement> model = child(root, "Model");
		assertNotNull(model);
		Map<String, ImportedGeom> byName = new HashMap<String, ImportedGeom>();
		// Geometry is gathered at any depth below Model; a repeated name would replace the earlier
		// entry in the map.
		for (ImportedGeom g : model.getDeepMembers(ImportedGeom.class))
			byName.put(g.getName(), g);
		// the open vent and the hole are not model geometry
		assertEquals(byName.keySet().toString(), 3, byName.size());

		// The wall keeps its XB extents: x 0..10, y from 4.9 and a top at z 3, even though the
		// hole below z 2 is cut out of it.
		AABox wall = byName.get("Wall").getBounds();
		assertEquals(0, wall.getMinX(), 1e-9);
		assertEquals(10, wall.getMaxX(), 1e-9);
		assertEquals(4.9, wall.getMinY(), 1e-9);
		assertEquals(3, wall.getMaxZ(), 1e-9);

		// The table spans XB 1,2,1,2,0,1, so min x 1 and top z 1, even with COLOR after a missing
		// comma.
		AABox table = byName.get("Table").getBounds();
		assertEquals(1, table.getMinX(), 1e-9);
		assertEquals(1, table.getMaxZ(), 1e-9);

		// The closed vent is flat at z 0, because its XB z range is 0,0, and it ends at x 3.
		AABox burner = byName.get("Burner").getBounds();
		assertEquals(0, burner.getMinZ(), 1e-9);
		assertEquals(0, burner.getMaxZ(), 1e-9);
		assertEquals(3, burner.getMaxX(), 1e-9);

		// The mesh "Room" becomes a member of a "Grids" composite beside Model.
		Composite<ICompElement> grids = child(root, "Grids");
		assertNotNull(grids);
		assertNotNull(child(grids, "Room"));
	}
}
