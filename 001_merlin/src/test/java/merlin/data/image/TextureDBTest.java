/*
 * Checks that a Texture survives Java serialization with its width and height, and how a TextureDB
 * treats textures when built on a folder whose textures subfolder already holds a PNG. The DB
 * cases are importing one of its own textures, adding a same-named copy from another folder,
 * removing an added outside texture, and importing an outside texture whose image matches the
 * DB's. Each test makes its folders under the JUnit temporary folder, so tests share no files.
 * dbWithA and png build the starting state.
 */
package merlin.data.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.jscience.physics.units.SI;

import melvotra.image.Image;
import melvotra.units.UnitDouble;

/**
 * Texture serialization, and the TextureDB of a temporary database folder whose texture folder
 * holds "a.png".
 */
public class TextureDBTest
{
	/**
	 * JUnit makes a new temporary folder before each test and deletes it afterwards, so folder
	 * names such as "db" and "out" can repeat across tests.
	 */
	@Rule
	public TemporaryFolder d_tmp = new TemporaryFolder();

	/** Writes the same small PNG under the given name and gives its image. */
	private static Image png(File dir, String name) throws IOException
	{
		// A 4x4 RGB image with one red pixel at (1, 2); every call writes the same pixels, so
		// files of the same name in different folders hold the same picture.
		BufferedImage bimg = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		bimg.setRGB(1, 2, 0xff0000);
		File file = new File(dir, name);
		ImageIO.write(bimg, "png", file);
		return Image.loadUncached(file.getAbsolutePath());
	}

	/** A DB made on a folder whose "textures" folder already holds "a.png". */
	private TextureDB dbWithA() throws IOException
	{
		File dbDir = d_tmp.newFolder("db");
		File texDir = new File(dbDir, "textures");
		// The textures folder must exist before png writes into it, and the TextureDB is made only
		// afterwards, so it finds a.png.
		texDir.mkdir();
		png(texDir, "a.png");
		return new TextureDB(dbDir);
	}

	@Test
	public void serializedTextureKeepsSizes() throws Exception
	{
		Texture tex = new Texture(png(d_tmp.getRoot(), "a.png"), new UnitDouble(2, SI.METER), new UnitDouble(3, SI.METER));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(tex);
		out.close();
		Texture back = (Texture)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(new UnitDouble(2, SI.METER), back.getWidth());
		assertEquals(new UnitDouble(3, SI.METER), back.getHeight());
	}

	@Test
	public void importOfDBTextureKeepsIt() throws Exception
	{
		TextureDB db = dbWithA();
		// The DB holds just the texture read from a.png, so the first entry's tex is that one.
		Texture tex = db.getTextures().iterator().next().tex;
		db.importToDB(tex);
		assertEquals(1, db.getTextures().size());
		assertSame(tex, db.getTexture(tex.getImage()));
	}

	@Test
	public void addOfLocalCopyGivesDBTexture() throws Exception
	{
		TextureDB db = dbWithA();
		Texture dbTex = db.getTextures().iterator().next().tex;
		// A copy of a.png from another folder: add is expected to give back the DB's own texture
		// rather than the new one, and that texture is not local.
		assertSame(dbTex, db.add(new Texture(png(d_tmp.newFolder("out"), "a.png"))));
		assertFalse(db.isLocal(dbTex));
	}

	@Test
	public void removeOfLocalTextureDropsIt() throws Exception
	{
		TextureDB db = new TextureDB(d_tmp.newFolder("db"));
		// A DB over an empty folder: add brings in an outside texture and remove takes it out
		// again, leaving no textures.
		db.remove(db.add(new Texture(png(d_tmp.newFolder("out"), "b.png"))));
		assertTrue(db.getTextures().isEmpty());
	}

	@Test
	public void importWithSameImageInDBStoresPropsInDB() throws Exception
	{
		TextureDB db = dbWithA();
		File out = d_tmp.newFolder("out");
		// Other sizes than the DB's, so the local texture takes the DB texture's place in the map.
		db.importToDB(db.add(new Texture(png(out, "a.png"), new UnitDouble(2, SI.METER), new UnitDouble(2, SI.METER))));
		// The properties file is named after the image plus ".xml" and must be written in the DB's
		// texture folder, not next to the outside image.
		assertTrue(new File(db.getTexDir(), "a.png.xml").exists());
		assertFalse(new File(out, "a.png.xml").exists());
	}
}
