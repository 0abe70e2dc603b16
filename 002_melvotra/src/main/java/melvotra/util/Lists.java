package melvotra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that build a list holding one value count times and test whether a list has any
 * null or non-null element.
 */
public class Lists {

	public static <T> List<T> filled(int count, T val) {
		List<T> list = new ArrayList<T>(count);
		for (int m = 0; m < count; ++m) {
			list.add(val);
		}
		return list;
	}
	
	public static <T>boolean containsNonNull(List<T> vals) {
		for (T v : vals) {
			if (v != null) {
				return true;
			}
		}
		return false;
	}
	
	public static <T>boolean containsNull(List<T> vals) {
		for (T v : vals) {
			if (v == null) {
				return true;
			}
		}
		return false;
	}

}
