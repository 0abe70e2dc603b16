/*
 * Sets up the base license manager with the product name and license version from Version.
 */
package merlin;

import melvotra.license3.LicenseManager;

public class PathfinderLM extends LicenseManager {
	public PathfinderLM() {
		super(Version.NAME, "<>", Version.LM_VERSION);
	}
}
