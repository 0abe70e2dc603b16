package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds a name and a table from color names to Colors; a null name or Color cannot be stored,
 * since Hashtable rejects null keys and values.
 */
public class ColorScheme implements Cloneable {

	private String d_name;
	private Hashtable d_colors;

	public static final String SEPARATOR = ".";

	/**
	 * Creates a new color scheme.
	 *
	 * @param name a string giving the name of the color scheme.
	 */
	public ColorScheme(String name) {
		d_name = name;
		d_colors = new Hashtable();
	}

	/**
	 * Creates a new ColorScheme which is a clone of this one but with a new name.
	 *
	 * @param name a String giving the name of the new color scheme.
	 * @return an Object, the clone of this color scheme object.
	 */
	public Object clone(String name) {
		try {
			ColorScheme cs;
			cs =(ColorScheme)super.clone();
			cs.d_name = name;
			// Give the clone its own color table so changes don't leak back
			cs.d_colors = (Hashtable) d_colors.clone();
			return cs;
		} catch(CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable; the null only satisfies the
			// checked exception.
			return null;
		}
	}

	/**
	 * Returns the name of the color scheme.
	 *
	 * @return a String giving the name of the color scheme.
	 */
	public String getName() {
		return d_name;
	}

	/**
	 * Returns a String description of the color scheme object.
	 *
	 * @return a string describing the object.
	 */
	public String toString() {
		return "ColorScheme: " + this.getName() + " (" + d_colors.size() + " colors)";
	}

	/**
	 * Gets a Color by name from the color scheme.
	 *
	 * @param colorName the name of the color
	 * @return the color.
	 */
	public Color getColor(String colorName) {
		// Returns null when the name is not in the scheme.
		return (Color) d_colors.get(colorName);
	}

	/**
	 * Sets a Color in the color scheme
	 *
	 * @param colorName the name of the color
	 * @param value the value of the color
	 */
	public void setColor(String colorName, Color value) {
		d_colors.put(colorName, value);
	}

	/**
	 * Returns an array of the color names in the color scheme.
	 *
	 * @return the color names.
	 */
	public String[] getColorNames() {
		return (String[]) d_colors.keySet().toArray(new String[d_colors.size()]);
	}

	/**
	 * Load the color scheme with the colors from a properties object.
	 *
	 * @param props the Properties object to read from.
	 * @param prefix the prefix that marks the keys of this scheme's colors.
	 */
	public void load(Properties props, String prefix) {
		for(Enumeration keys = props.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			// If key starts with our prefix then this is one of our colors
			if(key.startsWith(prefix)) {
				// The name is whatever follows the prefix, so a prefix of "scheme.Dark." and a key
				// of "scheme.Dark.background" give "background".
				String colorName = key.substring(prefix.length());
				// Try to add and store the Color
				try {
					// Color.decode accepts forms like "0xFF8000" or "#FF8000". Values that do not
					// parse are skipped so that one bad entry does not stop the rest from loading.
					Color color = Color.decode((String) props.get(key));
					d_colors.put(colorName, color);
				} catch(java.lang.NumberFormatException e){ }
			}
		}
	}

	/**
	 * Store the color scheme in a properties object.
	 *
	 * @param props the Properties object to store into.
	 * @param prefix a String put before the scheme name in every property key.
	 */
	public void store(Properties props, String prefix) {
		for(Enumeration colors = d_colors.keys(); colors.hasMoreElements(); ) {
			String colorName = (String) colors.nextElement();

			// The key is prefix + name + "." + colorName, so load must be given prefix + name +
			// "." to read these entries back.
			props.setProperty( prefix + d_name + SEPARATOR + colorName, encodeColor( (Color)d_colors.get(colorName) ) );
		}
	}

	// Encode a Color as a string
	private String encodeColor(Color c) {
		// Alpha is dropped, so a translucent color comes back opaque after store and load.
		// Example: RGB (255,128,0) gives 0xff8000.
		int val = (c.getRed()<<16) + (c.getGreen()<<8) + c.getBlue();
		// Leading zeros are not kept, so pure blue is written as "0xff"; Color.decode still reads
		// it as 255.
		return "0x" + Integer.toHexString( val );
	}

}
