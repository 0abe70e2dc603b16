package melvotra.io;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out
 * all files except for those type extensions that it knows about.
 *
 * Extensions are of the type ".foo", which is typically found on
 * Windows and Unix boxes, but not on Macintosh. Case is ignored.
 *
 * Example - create a new filter that filters out all files
 * but gif and jpg image files:
 *
 *     JFileChooser chooser = new JFileChooser();
 *     ExampleFileFilter filter = new ExampleFileFilter(
 *                   new String{"gif", "jpg"}, "JPEG & GIF Images")
 *     chooser.addChoosableFileFilter(filter);
 *     chooser.showOpenDialog(this);
 *
 * @see JFileChooser
 */
public class ExampleFileFilter extends FileFilter {

    /**
     * Not referenced by any code shown here.
     */
    private static String TYPE_UNKNOWN = "Type Unknown";
    private static String HIDDEN_FILE = "Hidden File";

    /**
     * Holds lower-cased extensions without the leading dot, in insertion order. Duplicates are
     * kept and show up twice in the description.
     */
    private Vector d_filters = null;
    private String d_description = null;
    /**
     * Cached result of getDescription. Every mutator sets it back to null so it is rebuilt on the
     * next call.
     */
    private String d_fullDescription = null;
    private boolean d_useExtensionsInDescription = true;

    /**
     * Creates a file filter. If no filters are added, then only
     * directories are accepted.
     *
     * @see #addExtension
     */
    public ExampleFileFilter() {
        this.d_filters = new Vector();
    }

    /**
     * Creates a file filter that accepts files with the given extension.
     * Example: new ExampleFileFilter("jpg");
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String extension) {
        this(extension,null);
    }

    /**
     * Creates a file filter that accepts the given file type.
     * Example: new ExampleFileFilter("jpg", "JPEG Image Images");
     *
     * The extension is given without the leading ".".
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String extension, String description) {
        this();
        // Null arguments are skipped, so new ExampleFileFilter(null, null) accepts only
        // directories and describes itself as "()".
        if(extension!=null) addExtension(extension);
        if(description!=null) setDescription(description);
    }

    /**
     * Creates a file filter from the given string array.
     * Example: new ExampleFileFilter(String {"gif", "jpg"});
     *
     * The extensions are given without the leading ".".
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String[] filters) {
        this(filters, null);
    }

    /**
     * Creates a file filter from the given string array and description.
     * Example: new ExampleFileFilter(String {"gif", "jpg"}, "Gif and JPG Images");
     *
     * The extensions are given without the leading ".".
     *
     * @see #addExtension
     */
    public ExampleFileFilter(String[] filters, String description) {
        this();
        // A null array throws NullPointerException here. Null elements are ignored by
        // addExtension.
        for (int i = 0; i < filters.length; i++) {
            // add filters one by one
            addExtension(filters[i]);
		}
        if (description!=null) setDescription(description);
    }

    /**
     * Return true if this file should be shown in the directory pane,
     * false if it shouldn't.
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
    public boolean accept(File f) {
        if (f != null) {
            // Directories always pass so the user can navigate. After that the file must have an
            // extension found in d_filters.
            if (f.isDirectory()) {
                return true;
            }
            String extension = getExtension(f);
            // getExtension lower-cases, and d_filters is stored lower-cased, so "A.JPG" matches
            // "jpg".
            if (extension != null && d_filters.contains(extension)) {
                return true;
            };
        }
        return false;
    }

    /**
     * Return the extension portion of the file's name .
     *
     * @see #getExtension
     * @see FileFilter#accept
     */
     public static String getExtension(File f) {
         if (f != null) {
             String filename = f.getName();
             int i = filename.lastIndexOf('.');
             // i>0 rejects a name with a leading dot only, such as ".profile". The upper bound
             // rejects a trailing dot. For "a.tar.gz" only "gz" is returned.
             if(i>0 && i<filename.length()-1) {
                 return filename.substring(i+1).toLowerCase();
             };
         }
         return null;
     }

     /**
      * Returns f unchanged when there are no filters or when it already has an accepted extension.
      * Otherwise it adds the first registered extension, e.g. "/x/report" becomes "/x/report.jpg".
      * The result is absolute even if f was relative.
      */
     public File appendExtension(File f) {
         if( f == null )
             return null;
         
         String filters[] = getFilters();
         // no filters, great
         if( filters.length <= 0 )
             return f;
         
         // file already has one of the extensions
         String ext = getExtension(f);
         // An extension that is not in the list, such as "doc" with filters {"jpg"}, is kept, and
         // the first filter is appended after it: "a.doc.jpg".
         if( ext != null )
             for(int i=0;i<filters.length;++i)
                 if( ext.equals(filters[i]) )
                     return f;
         
         // ok, we need an extension
         String name = f.getAbsolutePath();
         name += "."+filters[0];
         return new File(name);
     }
     
    /**
     * Adds a filetype "dot" extension to filter against.
     *
     * For example: the following code will create a filter that filters
     * out all files except those that end in ".jpg" or ".tif":
     *
     *   ExampleFileFilter filter = new ExampleFileFilter();
     *   filter.addExtension("jpg");
     *   filter.addExtension("tif");
     *
     * The extension to add should not have the leading dot.
     * For example, "png" is good, ".png" is wrong.
     *
     * @see #setExtensionListInDescription
     * @see #isExtensionListInDescription
     * @see FileFilter#accept
     */
    public void addExtension(String extension) {
        if( extension != null ) {
            // Lower-cased so that the case-insensitive accept works. A leading dot, if given,
            // would be stored and never match.
            d_filters.add(extension.toLowerCase());
            // The extension list may appear in the description, so the cached text must be
            // rebuilt.
            this.d_fullDescription = null;
        }
    }

    /**
     * Get the extensions currently in use
     */
    public String[] getFilters() {
        String filt[] = new String[d_filters.size()];
        return (String[]) d_filters.toArray(filt);
    }

    /**
     * Returns the human readable description of this filter. For
     * example: "JPEG and GIF Image Files (.jpg, .gif)"
     *
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     * @see FileFilter#getDescription
     */
    public String getDescription() {
        if(this.d_fullDescription==null) {
            // A description replaces the extension list only when listing is off. With no
            // description, the list is always shown.
            if (this.d_description!=null && !isExtensionListInDescription()) {
                this.d_fullDescription = this.d_description;
            } else {
                // e.g. description "Images" with {"gif","jpg"} gives "Images (.gif, .jpg)". With
                // no description it gives "(.gif, .jpg)".
                this.d_fullDescription = (this.d_description==null) ? "(" : this.d_description + " (";
                // build the description from the extension list
                int numFilters = this.d_filters.size();
                if (numFilters>0) {
                    this.d_fullDescription += ("." + this.d_filters.get(0));
                    for (int i = 1; i < numFilters; i++) {
                        this.d_fullDescription += (", ." + d_filters.get(i));
                    }
                }
                this.d_fullDescription += ")";
            }
        }
        return this.d_fullDescription;
    }

    /**
     * Sets the human readable description of this filter. For
     * example: filter.setDescription("Gif and JPG Images");
     *
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     */
    public void setDescription(String description) {
        this.d_description = description;
        this.d_fullDescription = null;
    }

    /**
     * Indicates whether the extension list is to be used in the description
     * of this filter.
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     */
    public void setExtensionListInDescription(boolean b) {
        this.d_useExtensionsInDescription = b;
        this.d_fullDescription = null;
    }

    /**
     * Returns whether the extension list is to be used in the description
     * of this filter.
     * @see setDescription
     * @see setExtensionListInDescription
     * @see isExtensionListInDescription
     */
    public boolean isExtensionListInDescription() {
        return this.d_useExtensionsInDescription;
    }

}
