/*
 * Runs a small generated DXF file through MerlinDxfCvt and checks the GeomComposite tree it
 * builds. The convert helper writes the shared sample to disk, parses it with DxfFile and has the
 * model-space entity set call the converter, which is bound to a fresh root; it checks the
 * converter's per-type counts before the tests look at the tree. The tests find layer nodes by
 * name, merge the bounds of the imported geometry, and compare coordinates against the length unit
 * chosen in Settings. The last test builds its own entity stream instead of using the shared
 * sample.
 */
package merlin.dxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import org.jscience.physics.units.SI;

import de.caff.dxf.file.DxfFile;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;

import melvotra.geometry.AABox;

/**
 * A small DXF file through merlin's converter: geometry lands under per-layer nodes, block
 * inserts become groups, and coordinates are scaled from the import unit to the stored unit.
 */
public class MerlinDxfCvtTest
{
	/**
	 * The cast to Composite<ICompElement> cannot be checked at run time, hence the suppression.
	 * Only direct members are searched, and the first Composite whose name matches wins.
	 */
	@SuppressWarnings("unchecked")
	private static Composite<ICompElement> child(Composite<?> parent, String name)
	{
		for (Object o : parent.getMembers()) {
			if (o instanceof Composite && name.equals(((Composite<?>)o).getName()))
				return (Composite<ICompElement>)o;
		}
		// A null result lets callers report a missing layer node through assertNotNull rather than
		// failing inside the loop.
		return null;
	}

	/**
	 * Both tests that call this share its count checks, so the INSERT and LINE totals must hold
	 * whatever length unit the settings give.
	 */
	private static GeomComposite<ICompElement> convert(Settings settings) throws Exception
	{
		File f = DxfTestFiles.write(DxfTestFiles.sample());
		DxfFile dxf = new DxfFile(f.getPath());
		GeomComposite<ICompElement> root = new GeomComposite<ICompElement>("root");
		MerlinDxfCvt cvt = new MerlinDxfCvt(settings, root);
		// The converter counts each supported entity by its DXF type name, and getSupportedCount
		// exposes those counts.
		dxf.getEntities().getModelSpaceEntitySet().convert(cvt, dxf, null);
		assertEquals(2, cvt.getSupportedCount().get("INSERT"));
		// two lines in model space, one in each of the two inserted blocks
		assertEquals(4, cvt.getSupportedCount().get("LINE"));
		return root;
	}

	@Test
	public void convertsIntoLayersAndBlocksInMetres() throws Exception
	{
		// defaults: read in centimetres, stored in metres
		GeomComposite<ICompElement> root = convert(new Settings());

		Composite<ICompElement> walls = child(root, "WALLS");
		Composite<ICompElement> faces = child(root, "FACES");
		Composite<ICompElement> furn = child(root, "FURN");
		assertNotNull(walls);
		assertNotNull(faces);
		assertNotNull(furn);

		// getDeepMembers collects ImportedGeom at any depth under the layer node, not only its
		// direct children.
		Collection<ImportedGeom> wallGeom = walls.getDeepMembers(ImportedGeom.class);
		assertEquals(3, wallGeom.size());
		// all stays null until the first box seeds it; each later box widens it corner by corner
		// through min and max.
		AABox all = null;
		for (ImportedGeom g : wallGeom) {
			AABox b = g.getBounds();
			if (all == null)
				all = new AABox(b.getMin(), b.getMax());
			else
				all = new AABox(min(all, b), max(all, b));
		}
		// At the default scale of 0.01 the walls span 0 to 1000 cm in the file, which gives 0 to
		// 10 m here; importUnitSetsTheScale reads the same file as metres and gets 1000.
		assertEquals(0, all.getMinX(), 1e-9);
		assertEquals(10, all.getMaxX(), 1e-9);
		assertEquals(5, all.getMaxY(), 1e-9);

		ImportedGeom face = faces.getDeepMembers(ImportedGeom.class).iterator().next();
		assertTrue(face.getGeom().getNumPrims(1) > 0);
		// 1 m here is 100 cm in the file at the default scale.
		assertEquals(1, face.getBounds().getMinZ(), 1e-9);
		assertEquals(1, face.getBounds().getMaxX(), 1e-9);

		// each insert is a DESK group holding the block's line, moved by the base point
		List<Composite<ICompElement>> desks = new ArrayList<Composite<ICompElement>>();
		// Every member of FURN is cast to a group, so any other kind of member would throw
		// ClassCastException here.
		for (Object o : furn.getMembers())
			desks.add((Composite<ICompElement>)o);
		assertEquals(2, desks.size());
		List<Double> starts = new ArrayList<Double>();
		for (Composite<ICompElement> desk : desks) {
			assertEquals("DESK", desk.getName());
			ImportedGeom line = (ImportedGeom)desk.getDeepMembers(ImportedGeom.class).iterator().next();
			// The block's line is 50 cm long, so each copy is 0.5 m wide wherever it is inserted.
			assertEquals(0.5, line.getBounds().getMaxX() - line.getBounds().getMinX(), 1e-9);
			starts.add(line.getBounds().getMinX());
		}
		// inserted at 100 and 300 cm
		assertEquals(1.0, Math.min(starts.get(0), starts.get(1)), 1e-9);
		// The groups' order under FURN is not assumed, so the two starts are compared as a
		// smallest and a largest value.
		assertEquals(3.0, Math.max(starts.get(0), starts.get(1)), 1e-9);
	}

	@Test
	public void importUnitSetsTheScale() throws Exception
	{
		Settings s = new Settings();
		// With the source unit equal to the stored unit, the scale factor is 1.
		s.set(Settings.SRC_LENGTH_UNIT, SI.METER);
		GeomComposite<ICompElement> root = convert(s);
		// Starting at 0 is enough because the sample's wall x coordinates are not negative.
		double maxX = 0;
		for (ImportedGeom g : child(root, "WALLS").getDeepMembers(ImportedGeom.class))
			maxX = Math.max(maxX, g.getBounds().getMaxX());
		// 1000 here against 10 under the defaults shows the factor of 100 between centimetres and
		// metres.
		assertEquals(1000, maxX, 1e-6);
	}

	/** A closed 3D POLYLINE whose vertices lack the 3D vertex flag is skipped; the rest imports. */
	@Test
	public void polylineWithoutThreeDVerticesIsSkipped() throws Exception
	{
		// Group code 70 = 9 combines the closed flag (1) and the 3D polyline flag (8). The VERTEX
		// records carry no 70 group, so none has the 3D vertex flag.
		File f = DxfTestFiles.write(DxfTestFiles.pairs(0, "SECTION", 2, "ENTITIES",
				0, "POLYLINE", 8, "WALLS", 66, 1, 70, 9,
				0, "VERTEX", 8, "WALLS", 10, 0, 20, 0, 30, 0,
				0, "VERTEX", 8, "WALLS", 10, 100, 20, 0, 30, 0,
				0, "VERTEX", 8, "WALLS", 10, 100, 20, 100, 30, 0,
				0, "SEQEND", 8, "WALLS")
			+ DxfTestFiles.line("WALLS", 0, 0, 300, 0)
			+ DxfTestFiles.pairs(0, "ENDSEC", 0, "EOF"));
		DxfFile dxf = new DxfFile(f.getPath());
		GeomComposite<ICompElement> root = new GeomComposite<ICompElement>("root");
		MerlinDxfCvt cvt = new MerlinDxfCvt(new Settings(), root);
		dxf.getEntities().getModelSpaceEntitySet().convert(cvt, dxf, null);
		// Only the trailing LINE is counted; the polyline adds nothing under any type.
		assertEquals(1, cvt.getSupportedCount().get("LINE"));
		Collection<ImportedGeom> wallGeom = child(root, "WALLS").getDeepMembers(ImportedGeom.class);
		assertEquals(1, wallGeom.size());
		// 300 cm at the default scale gives 3 m, so the single wall geometry is the LINE.
		assertEquals(3, wallGeom.iterator().next().getBounds().getMaxX(), 1e-9);
	}

	/**
	 * Takes the lowest corner of the two boxes, axis by axis.
	 */
	private static javax.vecmath.Point3d min(AABox a, AABox b)
	{
		return new javax.vecmath.Point3d(Math.min(a.getMinX(), b.getMinX()), Math.min(a.getMinY(), b.getMinY()), Math.min(a.getMinZ(), b.getMinZ()));
	}

	/**
	 * Takes the highest corner of the two boxes, axis by axis, to pair with min.
	 */
	private static javax.vecmath.Point3d max(AABox a, AABox b)
	{
		return new javax.vecmath.Point3d(Math.max(a.getMaxX(), b.getMaxX()), Math.max(a.getMaxY(), b.getMaxY()), Math.max(a.getMaxZ(), b.getMaxZ()));
	}
}
