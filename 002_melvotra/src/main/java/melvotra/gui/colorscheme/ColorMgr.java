/*
 * Keeps named ColorSchemes, one of which is current, and notifies ColorChangedListeners when the
 * current scheme, one of its colors or the set of schemes changes. load and store map schemes onto
 * Properties keys of the form "<prefix>.<scheme>.<color>". A separate "<prefix>.DefaultScheme" key
 * names the current scheme. Listeners are kept in an identity set, so each instance is registered
 * once and equal but distinct listeners are all notified.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import melvotra.util.IdentityHashSet;

public class ColorMgr
{
	/**
	 * Maps each scheme name to its ColorScheme, keyed by the name the scheme had when it was put.
	 */
	private Hashtable d_schemes;
	private ColorScheme d_currScheme;
	private Set<ColorChangedListener> d_listeners;
	/**
	 * Starts equal to DEFAULT_PREFIX. Call setPrefix before load or store to use a different key
	 * root.
	 */
	private String d_prefix = "Colors";
	
	private static final String DEFAULT_PREFIX = "Colors";
	private static final String CURR_SCHEME_KEY = "DefaultScheme";
	
	public ColorMgr()
	{
		d_schemes = new Hashtable();
		d_listeners = new IdentityHashSet<ColorChangedListener>();
	}
	
	/**
	 * Adds the scheme (by name) or replaces the existing
	 * scheme with the same name.
	 */
	private void putScheme(ColorScheme scheme)
	{
		d_schemes.put(scheme.getName(), scheme);
	}
	
	/**
	 * Adds the scheme or replaces the existing with the given name.
	 */
	public void addScheme(ColorScheme scheme)
	{
		// Unlike removeScheme, adding a scheme fires no event.
		putScheme(scheme);
	}
	
	public void removeScheme(String schemeName)
	{
		// The current scheme is left as it is even if it is the one removed. The event fires even
		// when no scheme had that name.
		d_schemes.remove(schemeName);
		fireColorChangedEvent();
	}
	
	public void setCurrentColorScheme(String schemeName)
	{
		ColorScheme scheme = (ColorScheme)d_schemes.get(schemeName);
		// An unknown name is ignored silently and no event fires.
		if(scheme != null)
		{
			d_currScheme = scheme;
			fireColorChangedEvent();
		}
	}
	
	/**
	 * Sets the current scheme to the specified scheme, and if 
	 * the specified scheme isn't currently a member of the manager, 
	 * adds the scheme to this list.
	 */
	public void setCurrentColorScheme(ColorScheme scheme)
	{
		if(scheme != null)
		{
			// putScheme replaces any stored scheme of the same name, so the object passed in wins.
			putScheme(scheme);
			d_currScheme = scheme;
			fireColorChangedEvent();
		}
	}
	
	public ColorScheme getCurrentColorScheme()
	{
		return d_currScheme;
	}
	
	public String[] getAvailableSchemes()
	{
		// Get the names of the available schemes.
		String[] schemes = new String[d_schemes.size()];
		// Names come out in Hashtable order, not insertion or alphabetical order; ColorMgrMenu
		// sorts them itself.
		Enumeration e = d_schemes.keys();
		int i = 0;
		
		while(e.hasMoreElements())
		{
			schemes[i++] = (String)e.nextElement();
		}
		
		return schemes;
	}
	
	public Color getColor(String colorName)
	{
		ColorScheme scheme = getCurrentColorScheme();
		
		if(scheme == null)
		{
			// With no current scheme, for example before any load or set, every lookup gives null.
			return null;
		}
		else
		{
			return scheme.getColor(colorName);
		}
	}
	
	public void setColor(String colorName, Color value)
	{
		ColorScheme scheme = getCurrentColorScheme();
		
		// With no current scheme this does nothing and fires no event.
		if(scheme != null)
		{
			scheme.setColor(colorName, value);
			fireColorChangedEvent();
		}
	}
	
	public void setPrefix(String prefix)
	{
		d_prefix = prefix;
	}
	
	public void addColorChangedListener(ColorChangedListener ccl)
	{
		d_listeners.add(ccl);
	}
	
	public void removeColorChangedListener(ColorChangedListener ccl)
	{
		d_listeners.remove(ccl);
	}
	
	public Collection<ColorChangedListener> getListeners() {
		return Collections.unmodifiableCollection(d_listeners);
	}
	
	protected void fireColorChangedEvent()
	{
		fireColorChangedEvent(new ColorChangedEvent());
	}
	
	protected void fireColorChangedEvent(ColorChangedEvent event)
	{
		for (ColorChangedListener ccl : d_listeners)
			ccl.colorChanged(event);
	}
	
	public void load(Properties props)
	{
		Enumeration keys = props.keys();
		String fullPrefix = d_prefix + ".";
		// Records by identity which schemes this call has already loaded, so a scheme is read once
		// even though many of its keys come up.
		Set<ColorScheme> d_alreadyLoaded =
			new IdentityHashSet<ColorScheme>();

		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();

			if(key.startsWith(fullPrefix))
			{
				// Key format is <prefix>.<scheme name>.<color name>
				int firstSepPos = fullPrefix.length();
				// Example: with prefix "Colors", the key "Colors.Dark.background" gives
				// firstSepPos 7 and a dot at 11, so the scheme name is "Dark". A key with no
				// second dot, such as "Colors.DefaultScheme", is skipped.
				int nextSepPos = key.indexOf(".", firstSepPos+1);

				if(nextSepPos >= 0)
				{
					String schemeName = key.substring(firstSepPos, nextSepPos);
					ColorScheme existingScheme =
						(ColorScheme)d_schemes.get(schemeName);
					
					if(!d_alreadyLoaded.contains(existingScheme))
					{
						ColorScheme targetScheme =
							(existingScheme == null) ? new ColorScheme(schemeName) : existingScheme;

						// An existing scheme is loaded in place, not replaced.
						targetScheme.load(props, fullPrefix + schemeName + ".");

						// Add scheme if it wasn't already a member and it is
						// non-trivial.
						if(targetScheme.getColorNames().length > 0)
						{
							putScheme(targetScheme);
							d_alreadyLoaded.add(targetScheme);
							System.out.println("Added scheme: " + targetScheme.toString());
						}
					}
				}
			}
		}

		// Set current color scheme.
		String currScheme = props.getProperty(d_prefix + "." + CURR_SCHEME_KEY);
		// The current scheme is chosen only after every scheme has been loaded. A missing or
		// unknown name leaves the current scheme unchanged.
		if(currScheme != null)
		{
			ColorScheme cs = (ColorScheme)d_schemes.get(currScheme);

			if(cs != null)
			{
				d_currScheme = cs;
				fireColorChangedEvent();
			}
		}
	}

	public void store(Properties props)
	{
		// Store color schemes.
		Iterator schemes = d_schemes.values().iterator();
		
		while(schemes.hasNext())
		{
			((ColorScheme)schemes.next()).store(props, d_prefix + ".");
		}
		
		// Store name of current color scheme.
		if(d_currScheme != null)
		{
			props.setProperty(d_prefix + "." + CURR_SCHEME_KEY,
				d_currScheme.getName());
		}
	}
}
