package melvotra.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** An internationalisation resource, kept in a properties file, which can answer basic internationalisation lookups. Just pass the name 
* of the file in the contructor, ensure the Locale is set, and call {@link #getText}.*/
public class IntlPackage {
	
	/** Internationalisation sources - we start at the most specific and use less and less specific sources to get our text. */
	private final ResourceBundle d_localBndl;
	
	/** Constructor */
	public IntlPackage(String resourceFile) {
		ResourceBundle bundle;
		try {
			// The bundle is looked up once, using the default locale at the time of construction;
			// a later change of Locale does not affect this instance.
			bundle = ResourceBundle.getBundle(resourceFile, Locale.getDefault(), ClassLoader.getSystemClassLoader());
		}
		catch( MissingResourceException e ) {
			// With no bundle found, the object still works and getText returns each key unchanged.
			bundle = null;
		}
		d_localBndl = bundle;
	}
	
	/** Get the internationalisation text from the file. */
	public String getText(String key) {
		if( d_localBndl == null )  return key;
		try {
			return d_localBndl.getString(key);
		}
		catch( MissingResourceException e ) {
			// A missing key also falls back to the key itself, so getText never throws
			// MissingResourceException.
			return key;
		}
	}
	
}
