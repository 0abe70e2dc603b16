package melvotra.gui;

/**
 * Implementers check their own contents, e.g. a field checks the text typed into it.
 */
public interface Validateable
{
	/**
	 * Validates the contents.
	 * @param showWarn true to show a warning message when the contents are invalid.
	 * @param allowModify true to allow focus changes and the committing of values.
	 * @return true if the contents are valid.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify);
}
