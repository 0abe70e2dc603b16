package merlin.dxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.Test;

import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfException;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.file.DxfINSERT;
import de.caff.dxf.file.DxfLWPOLYLINE;
import de.caff.dxf.image.DxfImageProvider2D;
import de.caff.geom.BoundingBox;

/**
 * The DXF reader stand-in: entities, layers, blocks, bounding box and the 2D image.
 */
public class DxfReaderTest
{
	@Test
	public void readsEntitiesLayersAndBlocks() throws Exception
	{
		File f = DxfTestFiles.write(DxfTestFiles.sample());
		DxfFile dxf = new DxfFile(f.getPath());
		List<DxfEntity> ents = dxf.getEntities().getModelSpaceEntitySet().getEntities();
		assertEquals(6, ents.size());
		assertEquals("LINE", ents.get(0).getEntityType());
		assertEquals("WALLS", ents.get(0).getLayerName());
		assertEquals(256, ents.get(0).getColor());
		assertEquals(1, ents.get(0).getLayer().getColor());
		// a layer missing from the table is made with colour 7
		assertEquals(7, ents.get(3).getLayer().getColor());

		DxfLWPOLYLINE pl = (DxfLWPOLYLINE)ents.get(2);
		assertEquals(4, pl.getVertices().length);
		assertEquals(1, pl.getType() & 1);

		DxfINSERT ins = (DxfINSERT)ents.get(4);
		assertEquals("DESK", ins.getBlockName());
		assertEquals(1, ins.getSubEntities(dxf).getNrOfEntities());
		assertEquals(1, ins.getRows());
		assertEquals(1, ins.getColumns());

		BoundingBox bb = dxf.getEntities().getModelBoundingBox(dxf);
		assertEquals(0, bb.getMinimalCorner().x, 1e-9);
		assertEquals(1000, bb.getMaximalCorner().x, 1e-9);
		assertEquals(500, bb.getMaximalCorner().y, 1e-9);
		assertEquals(100, bb.getMaximalCorner().z, 1e-9);
	}

	@Test
	public void insertPlacesTheBlockScaledRotatedAndInAnArray() throws Exception
	{
		String content = DxfTestFiles.pairs(0, "SECTION", 2, "BLOCKS",
				0, "BLOCK", 8, "0", 2, "B", 70, 0, 10, 1, 20, 0, 30, 0)
			+ DxfTestFiles.line("0", 1, 0, 2, 0)
			+ DxfTestFiles.pairs(0, "ENDBLK", 0, "ENDSEC", 0, "SECTION", 2, "ENTITIES",
				0, "INSERT", 8, "0", 2, "B", 10, 10, 20, 10, 30, 0, 41, 2, 42, 2, 43, 1, 50, 90,
				70, 3, 71, 2, 44, 5, 45, 7,
				0, "ENDSEC", 0, "EOF");
		DxfFile dxf = new DxfFile(DxfTestFiles.write(content).getPath());
		BoundingBox bb = dxf.getEntities().getModelBoundingBox(dxf);
		// the unit line from the base point, scaled by 2 and turned by 90 degrees, points up from
		// (10,10); the array cells move by 5 along the block's x (now y) and 7 along its y (now -x)
		assertEquals(10 - 7, bb.getMinimalCorner().x, 1e-9);
		assertEquals(10, bb.getMaximalCorner().x, 1e-9);
		assertEquals(10, bb.getMinimalCorner().y, 1e-9);
		assertEquals(10 + 2 * 5 + 2, bb.getMaximalCorner().y, 1e-9);
	}

	@Test
	public void bulgeMakesAnArc() throws Exception
	{
		String content = DxfTestFiles.pairs(0, "SECTION", 2, "ENTITIES",
				0, "LWPOLYLINE", 8, "0", 90, 2, 70, 0, 10, 0, 20, 0, 42, 1, 10, 2, 20, 0,
				0, "ENDSEC", 0, "EOF");
		DxfFile dxf = new DxfFile(DxfTestFiles.write(content).getPath());
		BoundingBox bb = dxf.getEntities().getModelBoundingBox(dxf);
		// bulge 1 is a counter-clockwise half circle from (0,0) to (2,0): it dips to y = -1
		assertEquals(-1, bb.getMinimalCorner().y, 1e-6);
		assertEquals(0, bb.getMaximalCorner().y, 1e-6);
	}

	@Test
	public void paintsTheDrawing() throws Exception
	{
		File f = DxfTestFiles.write(DxfTestFiles.sample());
		DxfImageProvider2D p = new DxfImageProvider2D(f.getPath());
		Rectangle2D b = p.getBounds();
		assertEquals(0, b.getMinX(), 1e-9);
		assertEquals(1000, b.getMaxX(), 1e-9);
		assertEquals(500, b.getMaxY(), 1e-9);

		BufferedImage im = ImageUtil.toImage(p, Color.BLACK, 0.2f);
		assertEquals(200, im.getWidth());
		assertEquals(100, im.getHeight());
		// the wall along y = 0 is red (layer WALLS) in the bottom row; the desks drawn over it are
		// green: their line is on layer 0 by layer, so it takes the layer of its INSERT (FURN)
		int red = 0, green = 0;
		for (int x = 0; x < im.getWidth(); ++x) {
			Color c = new Color(im.getRGB(x, im.getHeight() - 1));
			if (c.getRed() > 100 && c.getGreen() < 60 && c.getBlue() < 60)
				++red;
			if (c.getGreen() > 100 && c.getRed() < 60 && c.getBlue() < 60)
				++green;
		}
		assertTrue("red wall pixels: " + red, red > 100);
		assertTrue("green desk pixels: " + green, green > 10);
	}

	@Test
	public void refusesBinaryAndMissingFiles() throws Exception
	{
		try {
			new DxfFile(DxfTestFiles.write("AutoCAD Binary DXF\r\n\u001a\u0000").getPath());
			fail("binary DXF was read");
		} catch (DxfException e) {
			assertNotNull(e.getMessage());
		}
		try {
			new DxfFile("/nonexistent/none.dxf");
			fail("a missing file was read");
		} catch (DxfException e) {
			assertNotNull(e.getMessage());
		}
	}
}
