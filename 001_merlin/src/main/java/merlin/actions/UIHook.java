/*
 * Wraps a MerlinOp as a Swing action that menus and buttons can share. The constructors parse a
 * comma-separated descriptor into name, mnemonic, accelerator and descriptions. Enabled state is
 * kept in step both ways: the op's ENABLED_CHANGED events update the action, and setEnabled on the
 * action updates the op. Triggering the action hands a MerOpRunner to the data object, as a worker
 * op that returns a Future or as an event op that may block. The runner shows a progress monitor
 * for trackable worker ops and reports any Throwable in an error dialog.
 */
package merlin.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import merlin.MerlinApp;
import merlin.gui.ActionErrorDialog;

import melvotra.gui.Trackable;
import melvotra.gui.guiProgressMonitor;

public class UIHook extends AbstractAction implements PropertyChangeListener
{
	
	private final boolean d_workerOp;
	private final boolean d_wait;
	private final MerlinOp d_callback;
	/**
	 * Uppercased mnemonic character found after '&' in the name, or -1 when the name has none.
	 */
	private int mnemonicKey = -1;
	
	
	/**
	 * @param callback
	 * @param name null icon, parse name, worker op, don't wait
	 */
	public UIHook(MerlinOp callback, String name)
	{
		// This chain ends in a parsed name, a worker-thread op and no waiting.
		this(callback, name, null);
	}
	
	/**
	 * @param callback
	 * @param name parse name
	 * @param asWorkerOp true, run on a worker thread; false, run as an event op
	 * @param asWait true, don't return until task is completed (no effect if a worker op)
	 */
	public UIHook(MerlinOp callback, String name, boolean asWorkerOp,
			boolean asWait)
	{
		this(callback, name, null, asWorkerOp, asWait);
	}

	/**
	 * @param callback
	 * @param name
	 * @param icon parse name, worker op, don't wait
	 */
	public UIHook(MerlinOp callback, String name, Icon icon)
	{
		this(callback, name, icon, true);
	}
	
	/**
	 * @param callback0
	 * @param name parse name
	 * @param icon
	 * @param asWorkerOp
	 * @param asWait
	 */
	public UIHook(MerlinOp callback0, String name, Icon icon, boolean asWorkerOp,
			boolean asWait)
	{
		this(callback0, name, icon, true, asWorkerOp, asWait);
	}
	
	/**
	 * @param callback0
	 * @param name
	 */
	public UIHook(MerlinOp callback0, String name, Icon icon, boolean parseLongName)
	{
		this(callback0, name, icon, parseLongName, true, false);
	}
	/**
	 * @param callback0
	 * @param name
	 * @param parseLongName
	 * @param isWorkerOp
	 * @param wait
	 */
	public UIHook(MerlinOp callback0, String name, Icon icon, boolean parseLongName,
			boolean isWorkerOp, boolean wait)
	{
		// The raw descriptor becomes NAME first and is then replaced by the parsed name when
		// parseLongName is set.
		super(name, icon);
		if (parseLongName)
			initFromName(this, name);
		else
			this.putValue(NAME, name);
		
		d_callback = callback0;
		d_workerOp = isWorkerOp;
		d_wait = wait;
		
		// The action starts with the op's current enabled state. Registering as a listener keeps
		// it in step with later changes.
		super.setEnabled(d_callback.isEnabled());
		d_callback.addPropertyChangeListener(this);
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		// super.setEnabled is used here so the change is not sent back to the op through the
		// overridden setEnabled.
		if (evt.getPropertyName().equals("ENABLED_CHANGED"))
			super.setEnabled((Boolean)evt.getNewValue());
	}

	public void setName(String name)
	{
		putValue(NAME, name);
	}
	
	public void setShortDesc(String desc)
	{
		putValue(SHORT_DESCRIPTION, desc);
	}
	
	public void setLongDesc(String desc)
	{
		putValue(LONG_DESCRIPTION, desc);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		d_callback.setEnabled(enabled);	
	}
	
	public JMenuItem getMenuItem()
	{
		JMenuItem mi = new JMenuItem(this);
		if (mnemonicKey != -1)
			mi.setMnemonic(mnemonicKey);
		// Reads "AcceleratorKey1", "AcceleratorKey2" and so on until the first missing key. Each
		// keystroke found is bound in the focused-window input map, so it fires the action from
		// any window.
		for (int i = 1;; i++)
		{
			String key = "AcceleratorKey" + i;
			KeyStroke ks = (KeyStroke)getValue(key);
			if (ks == null)
				break;

			// need to do all this crap to get the menu item to invoke the accelerator from any 
			// window in the application
			mi.getActionMap().put(this, this);
			mi.getInputMap(JMenuItem.WHEN_IN_FOCUSED_WINDOW).put(ks, this);
		}
		
		return mi;
	}
	
	public MerlinOp getMerOp()
	{
		return d_callback;
	}
	
	public static Icon loadIcon(String iconFn)
	{
		// Any exception while loading is printed and turned into a null icon.
		try
		{
			return new ImageIcon(ClassLoader.getSystemResource(iconFn));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public void initFromName(AbstractAction action, String desc)
	{
		// Fields are name, accelerator, short description and long description, and "-" skips a
		// field. For example, "Save, S, Save file" gives NAME "Save", Ctrl+S, and "Save file" as
		// both descriptions.
		String[] parts = desc.split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		
		//0 = name
		String str = parts[0];
		
		// scan name for mnemonic character specifier
		int mnemonicInd = str.indexOf('&');
		if (mnemonicInd >= 0)
		{
			char ch = str.charAt(mnemonicInd + 1);
			// For example, "Door &Flow Rates..." becomes "Door Flow Rates..." with mnemonic 'F'.
			str = str.replaceFirst("&", "");
			this.mnemonicKey = Character.toUpperCase(ch);
		}
		
		
		action.putValue(NAME, str);
		
		//1 = accelerator key
		if (parts.length >= 2 && !parts[1].equals("-")) {
			// all accelerators are assigned to CTRL modifier key
			this.putValue(ACCELERATOR_KEY, 
					KeyStroke.getKeyStroke(Character.toUpperCase(parts[1].charAt(0)), InputEvent.CTRL_MASK));
		}
		
		//2 = short desc, also used as long desc
		if (parts.length >= 3 && !parts[2].equals("-")) {
			putValue(SHORT_DESCRIPTION, parts[2]);
			putValue(LONG_DESCRIPTION, parts[2]);
		}
		
		//3 = long desc
		if (parts.length >= 4 && !parts[3].equals("-")) {
			putValue(LONG_DESCRIPTION, parts[3]);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		run();
	}
	
	public Future<?> run()
	{
		return run(d_callback, d_workerOp, d_wait);
	}
	
	public static Future<?> run(MerlinOp callback0, boolean isWorkerOp, boolean wait)
	{
		// Progress is tracked only for worker ops that implement Trackable. Event ops never get a
		// monitor.
		boolean track = isWorkerOp && callback0 instanceof Trackable;
		MerOpRunner opRunner = new MerOpRunner(callback0, track);

		if (isWorkerOp)
		{
			return MerlinApp.getApp().getData().pushWorkerOp(opRunner);
		}
		else
		{
			// The wait flag is used only on this path. Event ops return no Future.
			MerlinApp.getApp().getData().pushEventOp(wait, opRunner);
			return null;
		}
	}
	
	
	public static void showErrorMsg(JFrame parent, MerlinOp op, Throwable e)
	{
		ActionErrorDialog dlg = new ActionErrorDialog(parent);
		
		StringBuffer message = new StringBuffer();
		
		message.append(op.getClass().getName() + "\n");
		message.append("\n");
		message.append(e.getLocalizedMessage() + "\n");
		// With 10 frames, 8 are printed and then "... (2 more elements)". With 9 frames, the ninth
		// is printed instead, because a summary line would save nothing.
		int lines = 8;
		for (int i = 0; i < lines && i < e.getStackTrace().length; i++) {
			message.append("     " + e.getStackTrace()[i].toString());
			if (i < e.getStackTrace().length - 1)
				message.append("\n");
		}
		if (e.getStackTrace().length - lines > 1) {
			message.append("     ... (" + (e.getStackTrace().length - lines) + " more elements)");
		}
		else if (e.getStackTrace().length - lines == 1) {
			message.append("     " + e.getStackTrace()[lines].toString());
		}
		
		dlg.setMsg(message.toString());
		dlg.doModal();		
	}
	
	private static class MerOpRunner implements Runnable
	{
		private final MerlinOp op;
		private final boolean track;
		
		public MerOpRunner(MerlinOp op, boolean track)
		{
			this.op = op;
			this.track = track;
		}
		
		public void run()
		{
			Timer updater = null;
			final guiProgressMonitor pm;
			if (track)
			{
				final Trackable trackable = (Trackable)op;
				pm = new guiProgressMonitor(MerlinApp.getApp().getMainFrame(), "", "", 0,
						trackable.getTotal());
					
				// The 5 ms Swing timer polls the trackable on the event thread. After a cancel it
				// only sets the cancelled flag and skips further updates until it is stopped.
				updater = new Timer(5, new ActionListener()
				{									
					public void actionPerformed(ActionEvent e)
					{
						if (pm.isCancelled())
						{
							if (trackable instanceof INamedTrackable)
								((INamedTrackable)trackable).setCancelled(true);
							return;
						}
						
						pm.setMaximum(trackable.getTotal());
						pm.setProgress(trackable.getCurrent());
						if (trackable instanceof INamedTrackable) {
							INamedTrackable namedTask = (INamedTrackable)trackable;
							pm.setMessage(namedTask.getMessage());
							pm.setNote(namedTask.getNote());
							pm.setIndeterminate(namedTask.isIndeterminate());
						}
					}
				});
				updater.start();
			}
			else
				pm = null;
			
			MerlinApp app = MerlinApp.getApp();
			try
			{
				// Clears a cancel flag that may be left over from an earlier run of the same op.
				if (op instanceof INamedTrackable)
					((INamedTrackable)op).setCancelled(false);
				op.run(app, app.getData());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				showErrorMsg(app.getActiveFrame(), op, e);
			}
			finally {
				// The timer and the monitor are created together, so both are released here even
				// when the op throws.
				if (updater != null)
				{
					updater.stop();
					pm.close();
				}
			}
		}
	}
	

}
