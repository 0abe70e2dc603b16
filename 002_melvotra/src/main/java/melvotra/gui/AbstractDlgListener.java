package melvotra.gui;

/**
 * DlgListener whose methods do nothing; override only the buttons of interest.
 */
public abstract class AbstractDlgListener implements DlgListener
{
	/**
	 * Every button is ignored until a subclass overrides its method.
	 */
	public void okPressed()
	{
	}

	public void applyPressed()
	{
	}

	public void cancelPressed()
	{
	}

	public void closePressed()
	{
	}

	public void resetPressed()
	{
	}

	public void helpPressed()
	{
	}
}
