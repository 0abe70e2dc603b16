package melvotra.scene3d;

/**
 * Names of the colours the scene tools draw with, as keys of a colour scheme.
 */
public class SceneColors {
	/** The tool cursor and the shapes a tool draws. */
	public static final String TOOL_COLOR = "tool";
	/** The guide lines a tool draws while dragging. */
	public static final String TOOL_GUIDES_COLOR = "tool.guides";
	/** The marker of a snapped point. */
	public static final String SNAP_POINT_COLOR = "snap.point";

	/**
	 * Constants only; not instantiated.
	 */
	private SceneColors() {
	}
}
