/*
 * Holds the product's fixed name and revision strings and derives the display titles from the
 * revision's leading year token once, when the class loads.
 */
package merlin;

import java.util.StringTokenizer;

public class Version {
	public static final String NAME = "Pathfinder";
	public static final String FULL_NAME;
	public static final String BASE_TITLE;

	public static final String REVISION="2011.1.1702";

	public static final String LM_VERSION = "2012.05";	

	static {
		// With REVISION "2011.1.1702" the tokens are 2011, 1 and 1702, so FULL_NAME becomes
		// "Pathfinder 2011"; the assert runs only with assertions enabled.
		StringTokenizer st = new StringTokenizer(REVISION, ".");
		assert(st.countTokens()>=2);

		String yearVer = st.nextToken();
		FULL_NAME = NAME+" "+yearVer;
		BASE_TITLE = FULL_NAME;
	}
}
