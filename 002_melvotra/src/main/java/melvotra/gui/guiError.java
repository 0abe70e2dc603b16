package melvotra.gui;

/**
 * Provides display message interface for error control
 */
public interface guiError
{
	// return user friendly error message
	String getMessage();
}
