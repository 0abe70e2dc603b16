package melvotra.gui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.util.IResponder;

/**
 * Answers questions by asking the user in an option dialog over a component. Callable from any
 * thread; the dialog runs on the event thread.
 */
public class guiResponder<T> implements IResponder<T>
{
	private final Component d_parent;

	public guiResponder(Component parent)
	{
		d_parent = parent;
	}

	public T getResponse(final String title, final String message, final T defaultResponse, final T[] options)
	{
		// An array so the Runnable can hand the answer back; it holds the default until the user
		// picks an option.
		final Object[] result = new Object[] { defaultResponse };
		Runnable ask = new Runnable()
		{
			public void run()
			{
				int choice = JOptionPane.showOptionDialog(d_parent, message, title,
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, defaultResponse);
				// closing the dialog gives CLOSED_OPTION (-1): the default answer stays
				if (options != null && choice >= 0 && choice < options.length)
					result[0] = options[choice];
			}
		};
		// invokeAndWait may not be called on the event thread, so there the dialog runs directly.
		if (SwingUtilities.isEventDispatchThread())
			ask.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(ask);
			}
			catch (Exception e)
			{
				// An interrupted wait or a failing dialog leaves the default answer.
				e.printStackTrace();
			}
		}
		@SuppressWarnings("unchecked")
		T answer = (T)result[0];
		return answer;
	}
}
