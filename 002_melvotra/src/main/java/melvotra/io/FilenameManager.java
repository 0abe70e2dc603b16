package melvotra.io;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.guiFileChooser;

/**
 * This class manages different file types. It companions a FileFilter object with a MRUFileList to save the filename history for each type.
 * Each file type is managed under a String type name.
 *
 * It is unique with respect to type names, but not the the associated file filter. You can
 * have multiple file types under the same file filter. This is useful if you have, say, several
 * types of script files handled differently. You could discriminate Open/New/Saving based on the file filter chosen.
 * In such a case, if you pass the FileFilter object to the open dialog, and it is unique, you can get a pointer to its type
 *
 * <b>WARNING: FilenameManager maintains its own file chooser.</b>
 */
public class FilenameManager
{
	//*****************
	//* static
	//*****************
	/** Constant OPEN_FILE - operation of getFilename */
	public static final int OPEN_FILE =0;
	/** Constant SAVE_FILE - operation of getFilename */
	public static final int SAVE_FILE =1;
	/** Constant FORCE_PROMPT - Always show gui file selector to choose the file */
	public static final int FORCE_PROMPT =0;
	/** Constant ALLOW_PROMPT - Prompt for file if no valid file found */
	public static final int ALLOW_PROMPT =1;
	/** Constant NO_PROMPT - Do not prompt for a file if the indicated one isn't found or doesn't exist (return null instead)*/
	public static final int NO_PROMPT =2;
	
	//***************
	//* instance data
	//***************
	private class Entry
	{
		public FileFilter i_filter;
		public MRUFileList i_filelist;
		
		Entry(FileFilter filter, MRUFileList filelist)
		{
			i_filter = filter;
			i_filelist = filelist;
		} // end Entry(..)
	} // end class Entry

	/**
	 * Type names are unique keys: registering a name again replaces its filter and its MRU list.
	 */
	private Hashtable	d_fileTypes = new Hashtable(); // map of type name to its Entry
	private File 		d_defaultFolder;
	private guiFileChooser d_chooser = null;
	
	//*******************
	//* constructors
	//*******************
	public FilenameManager()
	{
		this(null);
	} // end FilenameManager(..)
	
	public FilenameManager(File defaultDir)
	{
		d_defaultFolder = defaultDir;
		// create the file chooser in the background
		(new Thread() {
			@Override
			public void run() {
				getFileChooser();
				System.out.println("gfc loaded");
			}
		}).start();
	} // end FilenameManager(..)

	//**********************************
	//* instance methods
	//**********************************
	
	public synchronized guiFileChooser getFileChooser() {
		if( d_chooser == null ) {
			d_chooser = new guiFileChooser();
			if( d_defaultFolder != null )
				d_chooser.setCurrentDirectory(d_defaultFolder);
		}
		return d_chooser;
	}
	
	public guiFileChooser getFileChooser(String... filters) {
		return getFileChooser(null, filters);
	}
	public guiFileChooser getFileChooser(File defaultFile, String... filters) {
		return getFileChooser(null, defaultFile, filters);
	}
	
	// filters are pairs of extension and description
	public guiFileChooser getFileChooser(String title, File defaultFile, String... filters) {
		// Asserts run only when enabled. Otherwise an odd length throws
		// ArrayIndexOutOfBoundsException at filters[i+1].
		assert filters.length % 2 == 0 : "filters length must be multiple of 2";
		guiFileChooser chooser = getFileChooser();
		if( title != null )
			chooser.setDialogTitle(title);
		// The chooser is shared, so filters from earlier calls must be cleared before new ones are
		// added.
		chooser.resetChoosableFileFilters();
		
		// ok, set up filters
		ExampleFileFilter defFilter = null;
		
		// Groups extensions by description, in first-seen order. e.g.
		// {"jpg","Images","png","Images","txt","Text"} gives Images=[jpg,png], Text=[txt].
		Map<String,List<String>> descMap = new LinkedHashMap<String, List<String>>();
		for(int i=0;i<filters.length;i+=2) {
			String ext = filters[i], desc = filters[i+1];
			List<String> extensions = descMap.get(desc);
			if( extensions == null ) {
				extensions = new ArrayList<String>(1);
				descMap.put(desc, extensions);
			}
			extensions.add(ext);
		}
		
		// A combined filter only makes sense when there are two or more groups. It then becomes
		// the default selection.
		if( descMap.size() > 1 ) {
			String[] extensions = new String[filters.length / 2];
			for(int i=0;i<filters.length;i+=2) {
				extensions[i / 2] = filters[i];
			}
			ExampleFileFilter allTypesFilter = new ExampleFileFilter(extensions,Intl.__("All Supported Types"));
			
			// With six or more extensions the list would make the label too long, so only the
			// translated title is shown.
			allTypesFilter.setExtensionListInDescription(extensions.length < 6);
			chooser.addChoosableFileFilter(allTypesFilter);
			defFilter = allTypesFilter;
		}
		
		for(Map.Entry<String, List<String>> entry : descMap.entrySet()) {
			String desc = entry.getKey();
			List<String> extensions = entry.getValue();

			ExampleFileFilter filter = new ExampleFileFilter(extensions.toArray(new String[extensions.size()]),desc);
			chooser.addChoosableFileFilter(filter);
			if( defFilter == null )
				defFilter = filter;
		}
		
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileFilter(defFilter);
		if( defaultFile == null )
			defaultFile = new File("");
		chooser.setSelectedFile(defaultFile);
		
		return chooser;
	}
	
	public File getOpenFile(Component parent, String... filters) {
		return getOpenFile(parent, null, null, filters);
	}
	public File getOpenFile(Component parent, File defaultFile, String... filters) {
		return getOpenFile(parent, null, defaultFile, filters);
	}
	
	public File getOpenFile(Component parent, String title, File defaultFile, String... filters) {
		guiFileChooser chooser = getFileChooser(title, defaultFile, filters);
		if( chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION )
			return null;
		return chooser.getSelectedFile();
	}
	
	public File getSaveFile(Component parent, String... filters) {
		return getSaveFile(parent, null, null, filters);
	}
	public File getSaveFile(Component parent, File defaultFile, String... filters) {
		return getSaveFile(parent, null, defaultFile, filters);
	}
	
	public File getSaveFile(Component parent, String title, File defaultFile, String... filters) {
		guiFileChooser chooser = getFileChooser(title, defaultFile, filters);
		if( chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION )
			return null;
		return chooser.getSelectedFile();
	}
	
	// replaces the extension of the filename, or appends one if there is none
	public static String changeExtension(String filename, String newExtension)
	{
		int extension = filename.lastIndexOf('.');
		String newFilename;
		// Only a dot past position 0 counts, so ".rc" becomes ".rc.txt" rather than ".txt". A dot
		// in a directory name does not count.
		if( extension > 0 && extension > filename.lastIndexOf(File.separatorChar) )
			newFilename = filename.substring(0, extension) + "." + newExtension;
		else
			newFilename = filename + "." + newExtension;
		return newFilename;
	} // end changeExtension(..)
	
	// returns the filename of the target relative to the reference
	public static String getRelativeFilename(File refFile, File targetFile, boolean refIsFile, boolean targetIsFile )
	{
		return getRelativeFilename(refFile.getAbsolutePath(), targetFile.getAbsolutePath(), refIsFile, targetIsFile);
	}
	
	public static String getRelativeFilename(String refFilename, String targetFilename, boolean refIsFile, boolean targetIsFile )
	{
		if( refFilename != null && targetFilename != null  ) {
			File targetFile = new File(targetFilename);
			File refFile = new File(refFilename);
			
			String sep = File.separator;
			String path = "";
			
			ArrayList<File> tList = getPathList(targetFile,targetIsFile);
			int tix = 0;
			// Walks up from the reference folder, adding "../" for each level, until it reaches a
			// folder that is also an ancestor of the target. For ref /a/b/f and target /a/c/g,
			// both files, the result is "../c/g" with the platform separator.
			File curr = refIsFile ? refFile.getParentFile() : refFile;
			while(curr != null) {
				int currix = tList.indexOf(curr);
				if( currix >= 0 ) {
					tix = currix;
					break;
				}
				curr = curr.getParentFile();
				path += "../";
			}
			
			// tix starts at the common folder, so it is incremented first to skip it and append
			// only the folders below it. With no common ancestor tix stays 0, and the first root
			// entry is skipped.
			for(++tix;tix<tList.size();++tix) {
				path += tList.get(tix).getName();
				path += sep;
			}
			if( targetIsFile ) {
				path += targetFile.getName();
			}
			return path;
		} else {
			return null;
		}
	} // end getRelativeFilename(..)
	
	// splits the filename into name and extension; the extension is empty if there is none
	public static String[] splitFilename(String fn)
	{
		// A trailing dot gives {fn, ""}. Unlike changeExtension, a leading dot counts, so ".rc"
		// splits into {"", "rc"}.
		int extix = fn.lastIndexOf(".");
		if( extix >= 0 && extix < fn.length() - 1 ) {
			String name = fn.substring(0, extix);
			String ext = fn.substring(extix + 1);
			return new String[] { name, ext };
		}
		return new String[] { fn, "" };
	} // end splitFilename(..)
	
	public static String getExtension(String fn)
	{
		return splitFilename(fn)[1];
	} // end getExtension(..)
	
	private static File asDirectory(File f)
	{
		return f.isDirectory() ? f : f.getParentFile();
	} // end asDirectory(..)
	
	// returns the list of parent folders from the root to the given file (reverse of getParent)
	private static ArrayList<File> getPathList(File file, boolean isFile) {
		// The list is built root first by inserting each parent at index 0.
		ArrayList<File> v = new ArrayList<File>();
		if( isFile )
			file = file.getParentFile();
		
		while( file != null) {
			v.add(0,file);
			file = file.getParentFile();
		}
		return v;
	}
	
	// registers a file type under the given type name
	public void addFileType(String typeName, FileFilter locateFilter) {
		addFileType(typeName, locateFilter, new String());
	}
	
	public void addFileType(String typeName, FileFilter locateFilter, String defFilename) {
		MRUFileList list = new MRUFileList();
		list.setEntryPrefix(typeName+" MRU Entry #");
		// Seeds the MRU list with the default name, an empty string when none is given.
		list.usedFile(defFilename);
		d_fileTypes.put(typeName,new Entry(locateFilter,list));		
	} // end addFileType(..)
	
	public void setFilename(String typeName, String filename)
	{
		Entry e = (Entry)this.d_fileTypes.get(typeName);
		if (e!=null)
		{
			e.i_filelist.usedFile(filename);
		}
	} // end setFilename(..)
	
	public String getFilename(String typeName)
	{
		Entry e = (Entry)this.d_fileTypes.get(typeName);
		if (e!=null && e.i_filelist.getNumEntries()>0)
		{
			return e.i_filelist.getFilename(0);
		}
		return null;
	} // end getFilename(..)
	
	
	// returns the most recent existing file of the type or asks the user for one,
	// as promptOption allows. return null on none found
	public String getFilename(String typeName, int promptOption, int operation)
	{
		Entry e = (Entry)this.d_fileTypes.get(typeName);
		File file = new File("");
		if (e==null) return null;

		// get a decent filename to start off with
		if (e.i_filelist.getNumEntries() > 0)
		{
			file = new File(e.i_filelist.getFilename(0));
			// check file for existance
			if (file.exists() && promptOption!=0) return file.getPath();
		}
		
		// can we prompt user?
		if (promptOption == FilenameManager.NO_PROMPT) return null;

		// get the file
		guiFileChooser chooser = getFileChooser();
		// The chooser is shared, so earlier filters are cleared first. Only this type's filter is
		// then offered.
		chooser.resetChoosableFileFilters();
		chooser.addChoosableFileFilter(e.i_filter);
		// preset what we can
		if (file.exists())
		{
			chooser.setSelectedFile(file);
		}
		
		int returnVal;
		if (operation==FilenameManager.OPEN_FILE)
			returnVal = chooser.showOpenDialog(Application.getApp().getMainFrame());
		else
			returnVal = chooser.showSaveDialog(Application.getApp().getMainFrame());
		if (returnVal == guiFileChooser.APPROVE_OPTION)
		{
			// A chosen file becomes the most recent entry for this type.
			e.i_filelist.usedFile(chooser.getFilename());
			return chooser.getFilename();
		}
		
		// nothing ;-(
		return null;
	} // end getFilename(..)

	public void load(Properties props) {
		Object[] entries = d_fileTypes.values().toArray();
		for(int i=0;i<entries.length;++i) {
			Entry e = (Entry)entries[i];
			e.i_filelist.load(props);
		}
	}
	
	public void store(Properties props) {
		Object[] entries = d_fileTypes.values().toArray();
		for(int i=0;i<entries.length;++i) {
			Entry e = (Entry)entries[i];
			e.i_filelist.store(props);
		}
	}

	public static boolean equal(File f1, File f2) {
		try {
			// Canonical form resolves "..", links and case so different spellings of one file
			// compare equal. If that fails, the raw paths are compared instead.
			f1 = f1.getCanonicalFile();
			f2 = f2.getCanonicalFile();
			return f1.equals(f2);
		} catch(IOException ioe) {
			return f1.equals(f2); // try again anyway
		}
	}
} // end FilenameManager
