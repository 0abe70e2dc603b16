package melvotra.gui.tool;

/**
 * A tool with settings that the user can edit (ToolManager's "Tool Properties" action).
 */
public interface PropertyEditor
{
	/** Shows the tool's settings for editing */
	public void editProperties();
}
