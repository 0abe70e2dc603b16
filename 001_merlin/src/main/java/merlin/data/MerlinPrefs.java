package merlin.data;

/**
 * This class serves as an easy repository for 
 *   the mapping of keys to preference values.
 */
public class MerlinPrefs
{
	/**
	 * These string values are the keys stored in preferences, so renaming a value loses settings
	 * saved under the old key.
	 */
	public static final String KEY_UNITSYSTEM_PROP         = "KEY_UNITSYSTEM_PROP";
	public static final String KEY_ANNOTATE                = "AnnotateFloorNames";
	public static final String KEY_USEVERTEXBUFFERS        = "ModelView.useVertexBuffers";
	public static final String KEY_HARDWARE_SKINNING       = "ModelView.useHardwareSkinning";
	public static final String KEY_LICENSEDIR_PROP         = "LicenseDir";
	public static final String KEY_LICENSEDSERVER_PROP     = "LicenseServer";
}
