package melvotra.gui;

/**
 * Listener for the standard buttons of a guiDialog.
 */
public interface DlgListener
{
	/**
	 * One method per standard button; implementations supply all six, or extend
	 * AbstractDlgListener.
	 */
	public void okPressed();
	public void applyPressed();
	public void cancelPressed();
	public void closePressed();
	public void resetPressed();
	public void helpPressed();
}
