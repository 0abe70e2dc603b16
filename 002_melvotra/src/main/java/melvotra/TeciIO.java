package melvotra;

import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the library's classes out of files written by earlier versions of it: an object input
 * stream asks it to map the stored class names that changed since the file's library version to
 * the legacy classes that read them, and to convert the legacy objects read to current ones.
 */
public class TeciIO
{
	private final Map<String, Class> d_legacyClassMap = new HashMap<String, Class>();
	
	/** @param version the library version the file was written with (1 for files that store none). */
	public TeciIO(int version)
	{
		// Version 1 files store this name for the legacy map; later versions read it as the
		// current class.
		if (version < 2)
			mapLegName("melvotra.util.LinkedIdentityHashMap", melvotra.legacy.v1.util.LinkedIdentityHashMap.class);
	}
	
	private void mapLegName(String legacyName, Class legacyClass)
	{
		d_legacyClassMap.put(legacyName, legacyClass);
		// Arrays are stored under the descriptor "[L" + name + ";", so they map to arrays of the
		// legacy class.
		d_legacyClassMap.put("[L" + legacyName + ';', java.lang.reflect.Array.newInstance(legacyClass, 0).getClass());
	}
	
	/** @return the legacy class that reads objects stored under the descriptor's name, or null for the class of that name. */
	public Class resolveClass(ObjectStreamClass desc)
	{ return d_legacyClassMap.get(desc.getName()); }
	
	/** @return the current object for a legacy one, else obj itself. */
	public Object resolveObject(Object obj)
	{
		// Only legacy maps are converted; every other object passes through unchanged.
		if (obj instanceof melvotra.legacy.v1.util.LinkedIdentityHashMap)
			return ((melvotra.legacy.v1.util.LinkedIdentityHashMap)obj).convert();
		return obj;
	}
}
