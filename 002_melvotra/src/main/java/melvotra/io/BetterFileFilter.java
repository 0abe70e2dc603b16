package melvotra.io;

import java.io.File;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/**
 * <p>Better FileFilter - This one lets you set which files will get grayed out</p>
 */
public class BetterFileFilter extends FileFilter
{
	//*****************
	//* instance data
	//*****************
	private String d_desc;
	/**
	 * Keys are exact file names, not extensions or patterns, so matching is case-sensitive and
	 * needs the whole name.
	 */
	private Hashtable d_filenames;
	/**
	 * Shared placeholder value; only the keys of d_filenames are ever read.
	 */
	private static Integer junk = new Integer(0);
	
	//*****************
	//* constructors
	//*****************
	/**
	 * construct a new FileFilter given a description and no filename.  If no filenames are
	 * added, all files except directories will be grayed out.
	 * @param description file description (for gui dialogs)
	 */
	public BetterFileFilter(String description)
	{
		this.d_desc = description;
		this.d_filenames = new Hashtable();
	} // end BetterFileFilter(..)
	
	/**
	 * construct a new FileFilter given a filename and description
	 * @param filename the filename to select
	 * @param description file description (for gui dialogs)
	 */
	public BetterFileFilter(String filename, String description)
	{
		this(description);
		addFilename(filename);
	} // end BetterFileFilter(..)
	
	//**********************
	//* more instance stuff
	//**********************
	/**
	 *  add a file name that will be selectable
	 *  @param filename the file name
	 */
	public void addFilename(String filename)
	{
		// Adding the same name twice leaves a single key. A null filename makes Hashtable.put
		// throw NullPointerException.
		this.d_filenames.put(filename,junk);
	} // end addFilename(..)
	
	//****************************************************************************
	//* inherited methods from javax.swing.filechooser.FileFilter
	//****************************************************************************
	/**
	 * Method accept - choose whether a file should be grayed out or not
	 */
	public boolean accept(File pathname)
	{
		// Directories always pass, so the chooser can still browse into folders even when no
		// filenames have been added.
		if (this.d_filenames.containsKey(pathname.getName()) || pathname.isDirectory())
		{
			return true;
		}
		return false;
	} // end accept(..)
	
	/**
	 * Method getDescription - return a string to use in the dialog
	 */
	public String getDescription()
	{
		return this.d_desc;
	} // end getDescription(..)
} // end BetterFileFilter
