package merlin.data.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import merlin.Intl;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.image.Image;
import melvotra.io.ExampleFileFilter;
import melvotra.io.FilenameManager;
import melvotra.units.UnitDouble;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

/**
 * A database of texture images.  Images stored in the "textures" folder of the database
 * directory are loaded at startup, together with their default dimensions, which are kept
 * in an XML properties file next to each image.  Textures that are not stored in that folder
 * are kept as "local" entries.
 */
public class TextureDB 
{

	/**
	 * Suffix added to an image file's full name to get its properties file, so "brick.png" pairs
	 * with "brick.png.xml".
	 */
	private static final String TEX_DIR_NAME = "textures"; // relative to d_dbDir
	private static final String INFO_EXTN    = ".xml";

	// Database directory; its texture folder is scanned for images when the DB is created.
	//
	private final File d_dbDir;

	// List of textures.
	//
	private final Map<ImgHandle,Entry> d_textures;

	/**
	 * A null directory is allowed; the DB then starts empty and getTexDir() returns null.
	 */
	public TextureDB(File dbDir)
	{
		d_dbDir = dbDir;

		// Keyed by image file name plus pseudoEquals(), so an image and its reloaded copy share
		// one entry.
		d_textures = new HashMap<ImgHandle,Entry>();
		File texDir = getTexDir();
		if(texDir != null)
			scanDir(texDir);
	}

	public Collection<Entry> getTextures()
	{
		// Read-only view over the live map, so later adds and removes show through it.
		return Collections.unmodifiableCollection(d_textures.values());
	}

	/**
	 * Find or create the texture directory inside the database directory.
	 */
	public File getTexDir()
	{
		if(d_dbDir == null)
			return null;

		File texDir = new File(d_dbDir, TEX_DIR_NAME);
		// A plain file that holds the folder's name is deleted so the folder can be made in its
		// place.
		if(! texDir.isDirectory())
		{
			if(texDir.exists())
				texDir.delete();
			texDir.mkdir();
		}
		return texDir;
	}

	public FilenameFilter getFilenameFilter()
	{
		final String[] filters = getFileFilters();
		// The filter array holds extension and description pairs, so a step of two visits the
		// extensions only.
		return
			new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					File file = new File(dir, name);

					// Only the extensions (even indices) are used for matching
					for(int i = 0; i < filters.length; i += 2)
					{
						String filter = filters[i];
						if(new ExampleFileFilter(filter).accept(file))
							return true;
					}

					return false;
				}
			};
	}

	//**************************************************************************
	// Performs one scan of files in the texture directory and populates
	// 'd_textures' with images which exist there.
	//
	private void scanDir(File texDir)
	{
		System.out.printf("Scanning textures...");

		theTimer timer = new theTimer();
		// Entries are cleared first, so a rescan replaces the map instead of merging into it.
		d_textures.clear();
		// listFiles() returns null when the folder can't be read, and the loop then throws.
		for(File dbFile: texDir.listFiles(getFilenameFilter()))
		{	loadDBFile(dbFile);
		}

		System.out.printf("done (%g sec)%n", timer.curr());
	}

	// Loads a single texture file, with its stored dimensions if present.
	//
	protected void loadDBFile(File file)
	{
		if(! file.exists())
			return;
		String filename = file.getAbsolutePath();

		// Defaults apply when there is no properties file, when it fails to load, or when a key is
		// absent.
		UnitDouble w = Texture.DEF_WIDTH, h = Texture.DEF_HEIGHT;

		// Look for image properties
		//
		File propsFile = getPropsFile(file.getAbsolutePath());
		if(propsFile.exists())
		{
			TexturePrefs xp = new TexturePrefs();
			try {
				// A read error is printed and the defaults are kept, so one bad properties file
				// doesn't stop the scan.
				xp.loadFromXML(new FileInputStream(propsFile));
			} catch (IOException e) {
				e.printStackTrace();
				xp = null;
			}
			if(xp != null)
			{
				// Width and height are read in the file's stored unit, which falls back to meters.
				Unit lenUnit = xp.getLenUnit();
				w = xp.getUnitDouble(TexturePrefs.KEY_WID, lenUnit, Texture.DEF_WIDTH);
				h = xp.getUnitDouble(TexturePrefs.KEY_HT, lenUnit, Texture.DEF_HEIGHT);
			}
		}

		Image img = Image.loadUncached(filename);
		// Files from the texture folder are entered as DB textures, not local ones.
		add(new Texture(img, w, h), false);
	}

	// @return      null       if no texture is associated with 'img'
	//
	public Texture getTexture(Image img)
	{
		Entry ent = get(img);
		return (ent != null ? ent.tex : null);
	}

	// @return      false      if 'tex' is unknown or stored in the DB directory
	//
	public boolean isLocal(Texture tex)
	{
		Entry ent = get(tex.getImage());
		// A null 'tex' throws here; an unknown texture gives false.
		return (ent != null ? ent.local : false);
	}

	// Gets the properties filename for the given image file
	//
	private File getPropsFile(String imageFile)
	{
		File file   = new File(imageFile);
		File dir    = file.getParentFile();
		String name = file.getName() + INFO_EXTN;
		return new File(dir, name);
	}

	// Pairs of file extension and description for the supported image formats.
	//
	public String[] getFileFilters()
	{
		// A new array on each call, so callers can't change the list for others.
		return
			new String[]
			   {
				"bmp",  "Windows Bitmap",
				"gif",  "Graphics Interchange Format",
				"jpg",  "JPEG File Interchange Format",
				"jpeg", "JPEG File Interchange Format",
				"png",  "Portable Network Graphics"
			};
	}

	// @param doKnock   If set, the texture is added as local, and a matching existing entry
	//                  with the same dimensions may be returned instead.
	//
	protected Texture add(Texture tex, boolean doKnock)
	{
		if(doKnock)
		{
			// An existing match with equal width and height is returned in place of 'tex' when
			// pseudoEquals() reports the two images alike.
			Entry ogt = get(tex.getImage());
			if(ogt != null && ogt.tex.getWidth ().equals(tex.getWidth ())
						   && ogt.tex.getHeight().equals(tex.getHeight()))
			{
				if(ogt.tex.getImage().pseudoEquals(tex.getImage()))
				{
					return ogt.tex;
				}
			}
		}
		// Replaces any entry whose ImgHandle equals this one.
		d_textures.put(new ImgHandle(tex.getImage()), new Entry(tex, doKnock));
		return tex;
	}

	// Adds a local texture, i.e. one not stored in the DB directory.
	//
	public Texture add(Texture tex)
	{
		return add(tex, true);
	}

	// @return      null       If the given image is unrelated to any known textures
	//
	public Entry get(Image image)
	{
		return d_textures.get(new ImgHandle(image));
	}

	// @return      true       iff there is an image file in the texture directory with a name that 
	// matches 'tex.getImageID()'
	//
	public boolean existsInDB(Texture tex)
	{
		File imgFile = new File(getTexDir(), tex.getImageID());
		return imgFile.exists();
	}

	// Stores 'tex's image in the texture directory if needed, registers 'tex' as a DB
	// texture and saves its properties.
	//
	public void importToDB(Texture tex) throws Exception
	{
		// A DB texture is left as it is; a local entry is taken out before the copy.
		Entry ent = get(tex.getImage());

		if((ent != null) && !ent.local)
			return;
		d_textures.remove(new ImgHandle(tex.getImage()));

		// If a file with the name exists, reuse it when it holds the same image, otherwise
		// pick a free name.
		//
		File dest = new File(getTexDir(), tex.getImageID());
		boolean storeTexImage = true;
		// A file with the same name but a different image is not overwritten; the new copy goes
		// under a numbered name.
		if(dest.exists())
		{
			Image img = Image.loadUncached(dest.getAbsolutePath());
			if(img.pseudoEquals(tex.getImage()))
				storeTexImage = false;
			else
				dest = findNewFilename(dest);
		}
		if(storeTexImage)
		{
			// Image is new to the db
			System.out.print("Copying image to db: \"" + tex.getImageID() + "\"...");
			if(! tex.getImage().save(dest.getAbsolutePath()))
				throw new IOException(String.format(Intl.__("Could not save image to %s."), dest.getAbsolutePath()));
			System.out.println("done");
		}
		// Point the texture at the stored copy
		tex.setImage(Image.loadUncached(dest.getAbsolutePath()));

		add(tex, false);
		saveProps(tex);
	}

	// Searches for like-filenames which include an underscore followed by number, and returns the
	// first free name it encounters.
	//
	private static File findNewFilename(File curName)
	{
		File dir = curName.getParentFile();

		String[] fileParts = FilenameManager.splitFilename(curName.getName());
		// Only an underscore after the first character starts a numeric suffix, so "_3.png" keeps
		// "_3" as its base.
		int pos = fileParts[0].lastIndexOf('_'), idx = 1;
		if(pos > 0)
		{	// This is either a duplicate or one of a sequence of dups
			String
				base = fileParts[0],
				extn = base.substring(pos + 1);
			try {
				// A trailing number is taken as the next index: "wall_2.png" tries "wall_2.png"
				// itself, then "wall_3.png".
				idx = Integer.parseInt(extn);
				fileParts[0] = base.substring(0, pos);
			} catch(NumberFormatException nfe) {
				// This just means that the underscore is extraneous
			}
		}

		// Append new index value, increment, and repeat while another file exists.
		while(curName.exists())
			curName = new File(dir, fileParts[0] + "_" + Integer.toString(idx++) + '.' + fileParts[1]);

		return curName;
	}

	// Reverses what importToDB() does.    
	//
	public void remove(Texture tex)
	{
		Entry ent = d_textures.remove(new ImgHandle(tex.getImage()));
		if(ent == null)
			return;

		File fImage = new File(tex.getImage().getFilename());

		// DB files go from disk for good; for a local texture, a DB file of the same name that it
		// replaced in the map is read again and put back.
		if(!ent.local)
		{	// Stored in the DB: delete the image and its properties
			File fProps = getPropsFile(tex.getImage().getFilename());
			fImage.delete();
			fProps.delete();
		}
		else
		{	// Local image: reload the DB file of the same name, if any
			loadDBFile(new File(getTexDir(), fImage.getName()));
		}
	}

	// Convenience method to make 'removal' easier
	//
	public void removeAll(Collection<? extends Texture> texList)
	{
		for(Texture tex: texList)
			remove(tex);
	}

	// Changes default dimensions of a texture.
	//
	public void setProps(Texture tex, UnitDouble w, UnitDouble h) throws Exception
	{
		tex.setWidth (w);
		tex.setHeight(h);
		Entry ent = get(tex.getImage());
		// Only DB textures get their properties file rewritten; local ones change in memory alone.
		if((ent != null) && !ent.local)
			saveProps(tex);
	}

	protected void saveProps(Texture tex) throws Exception
	{
		System.out.print("Storing defaults for \"" + tex.getImageID() + "\"...");

		TexturePrefs xp = new TexturePrefs();
		UnitDouble w = tex.getWidth(), h = tex.getHeight();
		// Both sizes are saved in the width's unit, so the height is converted to it.
		Unit units = w.getUnit();
		xp.setLenUnit(units);
		xp.setProperty(TexturePrefs.KEY_WID,  Double.toString(w.getValue(units)));
		xp.setProperty(TexturePrefs.KEY_HT,   Double.toString(h.getValue(units)));

		File propsFile = getPropsFile(tex.getImage().getFilename());
		FileOutputStream stream = new FileOutputStream(propsFile);
		// When storeToXML throws, the stream is not closed.
		xp.storeToXML(stream, tex.getImage().getFilename());
		stream.close();

		System.out.println("done");
	}


	//--------------------------- NESTED CLASSES ---------------------------//


	public static class Entry
	{
		public final Texture tex;
		public final boolean local;

		public Entry(Texture tex, boolean local)
		{
			this.tex   = tex;
			this.local = local;
		}

		public int hashCode()
		{
			// Identity of 'tex' is used, which matches the == test in equals().
			return  System.identityHashCode(tex) + theUtil.hashCode(local);
		}

		public boolean equals(Object obj)
		{
			return (obj == this) || (obj instanceof Entry && ((Entry)obj).local == local && ((Entry)obj).tex == tex);
		}
	}

	private static class ImgHandle
	{
		public final Image image;

		public ImgHandle(Image image)
		{
			this.image = image;
		}

		/**
		 * Also equal to a bare Image; that direction isn't symmetric, since Image.equals doesn't
		 * know ImgHandle.
		 */
		public boolean equals(Object obj)
		{
			Image img;
			if(obj == this)
				return true;
			else if(obj instanceof ImgHandle)
				img = ((ImgHandle)obj).image;
			else if(obj instanceof Image)
				img = (Image)obj;
			else
				return false;

			String 
			    id1 = getImageID(this.image),
				id2 = getImageID(img);

			return id1.equals(id2) && this.image.pseudoEquals(img);
		}

		public int hashCode()
		{
			// Must agree with equals(): the name and the pseudo hash both come from what equals
			// compares.
			return getImageID(image).hashCode() + image.pseudoHashCode();
		}

		private static String getImageID(Image img)
		{
			return new File(img.getFilename()).getName();
		}
	} // END class ImgHandle


	/**
	 * Reads and writes the XML properties file stored next to a texture image.
	 */
	private static class TexturePrefs extends Properties 
	{
		// Legacy numeric unit codes that may be found in properties files.
		public static final int UNIT_METERS = 0, UNIT_FEET = 1;

		private static final String KEY_WID   = "width",
									KEY_HT    = "height",
									KEY_UNITS = "length_unit";

		public UnitDouble getUnitDouble(String key, Unit reqUnits, UnitDouble def)
		{
			if(getProperty(key) != null)
				return new UnitDouble(
						Double.parseDouble(getProperty(key)),
						reqUnits
					);
			else
				return def;
		}

		public void setLenUnit(Unit unit)
		{
			// Units are stored by name.
			//
			BaseUnit meter = SI.METER;
			Unit    foot = NonSI.FOOT;

			setProperty(KEY_UNITS, unit.toString());
		}

		public Unit getLenUnit()
		{
			String units = getProperty(KEY_UNITS);
			if(units == null)
				return SI.METER;
			/*
			 * Legacy numeric unit codes.
			 */
			else if(units.equals(Integer.toString(UNIT_METERS)))
				return SI.METER;
			else if(units.equals(Integer.toString(UNIT_FEET)))
				return NonSI.FOOT;
			else
			{
				try {
					Unit unit = Unit.valueOf(units);
					// A known unit that isn't a length is logged and gives meters.
					if(UnitDouble.areCompatible(unit, SI.METER))
						return unit;
					
					String msg = String.format(Intl.__("Incompatible unit: %s"), units);
					System.err.println(msg);
				} catch(IllegalArgumentException unrec) {
					String msg = String.format(Intl.__("Unrecognized unit: %s"), units);
					System.err.println(msg);
				}
			}
			return SI.METER;
		}
	} // END class TexturePrefs

} // END class TextureDB
