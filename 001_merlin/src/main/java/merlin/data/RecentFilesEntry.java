package merlin.data;

/**
 * Event object for the recent-files list: posting one as added moves its file to the top of the
 * list, posting one as removed drops the file from it.
 */
public class RecentFilesEntry
{
	/** the file's path; never null */
	public final String fn;

	public RecentFilesEntry(String fn)
	{
		assert fn != null;
		this.fn = fn;
	}

	public boolean equals(Object o)
	{
		// Equality and hash go by the path string alone. Two spellings of the same file are
		// different entries.
		return o == this || (o instanceof RecentFilesEntry && fn.equals(((RecentFilesEntry)o).fn));
	}

	public int hashCode()
	{ return fn.hashCode(); }

	public String toString()
	{ return fn; }
}
