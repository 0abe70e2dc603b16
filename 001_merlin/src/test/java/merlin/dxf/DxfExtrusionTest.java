package merlin.dxf;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import de.caff.dxf.file.DxfFile;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;

import melvotra.geometry.AABox;

/**
 * An entity drawn with the downward extrusion (0,0,-1), as mirrored blocks are written, lands
 * where DXF's arbitrary axis rule puts it: its object x runs along world -x, its y along world y.
 */
public class DxfExtrusionTest
{
	@Test
	public void downwardExtrusionFollowsTheArbitraryAxisRule() throws Exception
	{
		// Vertices (100,0), (200,0), (200,100) in cm, with the normal (0,0,-1) in 210/220/230. The
		// rule gives Ax = Wy × N = (-1,0,0) and Ay = N × Ax = (0,1,0). So x 100..200 becomes
		// -200..-100 cm, i.e. -2..-1 m, and y stays 0..1 m.
		File f = DxfTestFiles.write(DxfTestFiles.pairs(0, "SECTION", 2, "ENTITIES",
				0, "LWPOLYLINE", 8, "0", 90, 3, 70, 0,
				10, 100, 20, 0, 10, 200, 20, 0, 10, 200, 20, 100, 210, 0, 220, 0, 230, -1,
				0, "ENDSEC", 0, "EOF"));
		DxfFile dxf = new DxfFile(f.getPath());
		GeomComposite<ICompElement> root = new GeomComposite<ICompElement>("root");
		// defaults: read in centimetres, stored in metres
		dxf.getEntities().getModelSpaceEntitySet().convert(new MerlinDxfCvt(new Settings(), root), dxf, null);
		AABox box = null;
		// One object is expected, and the last box read is the one checked.
		for (ImportedGeom g : root.getDeepMembers(ImportedGeom.class))
			box = g.getBounds();
		assertEquals(box.toString(), -2, box.getMinX(), 1e-9);
		assertEquals(box.toString(), -1, box.getMaxX(), 1e-9);
		assertEquals(box.toString(), 0, box.getMinY(), 1e-9);
		assertEquals(box.toString(), 1, box.getMaxY(), 1e-9);
	}
}
