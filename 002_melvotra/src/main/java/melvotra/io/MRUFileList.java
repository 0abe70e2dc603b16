/*
 * Keeps a bounded most-recently-used list of file names in a UniqQImpl and saves it to, or
 * restores it from, a Properties object. usedFile puts a name at the front and removeFile takes it
 * out; getFilename and getFileList read in front-to-back order. store writes the limit under
 * prefix + "MAX_ENTRIES" and the names under prefix + "FILE_1", "FILE_2" and so on, and load reads
 * the same keys back. With the default prefix the keys are "MRU.MAX_ENTRIES", "MRU.FILE_1", and so
 * on.
 */
package melvotra.io;

import java.util.Enumeration;
import java.util.Properties;

import melvotra.util.Queue.UniqQImpl;

public class MRUFileList {
	
	private static final int DefaultMaxEntries = 4;
	/**
	 * default prefix for Properties keys in {@link #store} and {@link #load}
	 */
	public static final String DefaultPrefixString = "MRU.";
	
	private static final String FILE_NUM_STR = "FILE_";
	public static final String NUM_ENTRIES_STR = "MAX_ENTRIES";
	
	private String d_prefix = DefaultPrefixString;
	private int d_maxEntries = DefaultMaxEntries;
	/**
	 * Created with the default limit of 4; setMaxEntries changes this field and the queue's size
	 * together.
	 */
	UniqQImpl d_entries = new UniqQImpl(d_maxEntries);
	
	public MRUFileList() {}
	
	public void setMaxEntries (int maxEntries) {
		d_maxEntries = maxEntries;
		d_entries.setMaxSize(d_maxEntries);
	}
	
	public int getMaxEntries () {
		return d_maxEntries;
	}
	
	public void setEntryPrefix (String prefix) {
		d_prefix = prefix;
	}
	
	public String getEntryPrefix() {
		return d_prefix;
	}
	
	public void usedFile (String filename) {
		d_entries.insertFirst(filename);
	}
	
	public void removeFile (String filename) {
		d_entries.removeElement(filename);
	}
		
	public int getNumEntries () {
		return d_entries.size();
	}
	
	/**
	 * Walks the enumeration entryIndex steps from the front; an index outside 0 to size-1 gives
	 * null.
	 */
	public String getFilename (int entryIndex) {
		if (entryIndex >= 0 && entryIndex < d_entries.size()) {
			Enumeration e = d_entries.elements();
			for (int j=0; j<entryIndex; ++j) 
				e.nextElement();
			return (String) e.nextElement();
		} else
			return null;
	}
	
	public String[] getFileList () {
		String[] results = new String[d_entries.size()];
		Enumeration e = d_entries.elements();
		for (int j=0; e.hasMoreElements() && j < d_maxEntries; ++j) 
			results[j] = (String) e.nextElement();
		return results;
	}
	
	/**
	 * A missing or unparsable MAX_ENTRIES value keeps the current limit. The limit is set before
	 * the entries are read, so loadEntries reads up to the stored limit.
	 */
	public void load (Properties props) {
		String numEntriesStr = props.getProperty(d_prefix + NUM_ENTRIES_STR);
		if (numEntriesStr != null) {
			try {
				int maxEntries = Integer.parseInt(numEntriesStr);
				setMaxEntries(maxEntries);
			} catch (NumberFormatException nfe) {}
		}
		loadEntries(props);
	}
	
	public void store (Properties props) {
		props.setProperty(d_prefix + NUM_ENTRIES_STR, Integer.toString(getMaxEntries()));
		saveEntries(props);
	}
	
	/**
	 * Replaces the current entries. Keys are read from FILE_1 upward and reading stops at the
	 * first missing number or at the limit. insertLast keeps FILE_1 at the front.
	 */
	private void loadEntries (Properties props) {
		d_entries.clear();
		for (int j=1; j<=d_maxEntries; ++j) {
			String nextStr = props.getProperty(d_prefix + FILE_NUM_STR + j);
			if (nextStr == null)
				break;
			d_entries.insertLast(nextStr);
		}
	}
	
	/**
	 * With three current entries and a previous store of five, FILE_1 to FILE_3 are overwritten
	 * and FILE_4 and FILE_5 are removed; the removal stops at the first missing number.
	 */
	private void saveEntries (Properties props) {
		Enumeration e = d_entries.elements();
		int num=1;
		String nextStr;
		while (e.hasMoreElements() && num <= d_maxEntries) {
			nextStr = (String) e.nextElement();
			props.setProperty(d_prefix + FILE_NUM_STR + num++,  nextStr);
		}
		// drop stale entries left over from a previously longer list
		while ((nextStr = props.getProperty(d_prefix + FILE_NUM_STR + num)) != null) {
			props.remove(d_prefix + FILE_NUM_STR + num);
			++num;
		}
	}
	
}
