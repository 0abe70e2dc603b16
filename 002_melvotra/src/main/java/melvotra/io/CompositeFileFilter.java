/*
 * Combines several Swing file filters under one description: a file passes when at least one added
 * filter accepts it, and checking stops at the first match.
 */
package melvotra.io;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import melvotra.util.IdentityHashSet;

public class CompositeFileFilter extends FileFilter {
    private Set<FileFilter> d_filters = new IdentityHashSet<FileFilter>();
    public final String d_description;

    public CompositeFileFilter(String desc) {
	d_description = desc;
    }
    
    public void resetFilters() {
	d_filters.clear();
    }

    public void addFilter(FileFilter f) {
	d_filters.add(f);
    }

    public void removeFilter(FileFilter f) {
	d_filters.remove(f);
    }

    @Override
    public boolean accept(File f) {
	for (FileFilter filter : d_filters) {
	    if (filter.accept(f)) {
		return true;
	    }
	}
	// Reached when no filter matched, including when the set is empty, so an empty composite
	// rejects every file.
	return false;
    }

    @Override
    public String getDescription() {
	return d_description;
    }

}
