package melvotra.util;

import java.awt.Color;

/**
 * Shares equal colours, so that many users of the same colour hold one instance.
 */
public final class ColorPool {
	
	private static final HashPool<Color> s_pool = new HashPool<Color>();
	
	private ColorPool() {
	}
	
	/** @return the pooled colour equal to color, which is color itself if none was pooled. */
	public static Color get(Color color) {
		if (color == null)
			return null;
		// All callers share the one static pool, so lookups are made one at a time under its lock.
		synchronized (s_pool) {
			return s_pool.getExisting(color);
		}
	}
}
