/*
 * Supplies paired Enable and Disable commands for selected objects that can be switched on or off.
 * Each instance watches the selection and turns itself on only when its command would change
 * something. run sets every selected object under the write lock and records a SetEnabledOp, so
 * undo restores each object's prior state.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IDisablable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

public class EnableAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.__("Enable"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false), Intl.__("Disable"));

	private final boolean d_enable;

	public EnableAction(boolean doEnable)
	{
		d_enable = doEnable;
		SelectionObserver.add(this, IDisablable.class);
		update(null);
	}

	/**
	 * Example: with three selected objects, two enabled and one disabled, both Enable and Disable
	 * are active; a selection that also holds any other type disables both.
	 */
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		if(!data.selection.isExclusive(IDisablable.class))
		{
			setEnabled(false);
			return;
		}
		Set<IDisablable> sel = data.selection.getSelected(IDisablable.class);
		if(d_enable)
		{
			for(IDisablable d : sel)
				if(!d.isEnabled())
				{
					setEnabled(true);
					return;
				}
			setEnabled(false);
			return;
		}
		for(IDisablable d : sel)
			if(d.isEnabled())
			{
				setEnabled(true);
				return;
			}
		setEnabled(false);
	}

	public void run(MerlinApp app, MerlinData data)
	{
		data.beginWrite();
		try
		{
			Undo.begin(d_enable ? Intl.__("Enable") : Intl.__("Disable"));
			Set<IDisablable> sel = data.selection.getSelected(IDisablable.class);
			// The op is built before the loop, so it captures the states before they change.
			Undo.insertEntry(data, new SetEnabledOp(sel));
			for(IDisablable d : sel)
				d.setEnabled(d_enable);
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}

	private static class SetEnabledOp implements Undo.UndoOp
	{
		private Collection<? extends IDisablable> d_objs;
		/**
		 * The map is keyed by identity, so two distinct objects that compare equal each keep their
		 * own saved state.
		 */
		private Map<IDisablable, Boolean> d_vals;

		public SetEnabledOp(Collection<? extends IDisablable> objs)
		{
			d_objs = objs;
			d_vals = new LinkedIdentityHashMap();
			for(IDisablable obj : d_objs)
				d_vals.put(obj, obj.isEnabled());
		}

		public final Undo.UndoOp perform(MerlinSelectionModel model)
		{
			// Created before restoring, so it captures the current states and becomes the inverse
			// op that undoes this one.
			SetEnabledOp op = new SetEnabledOp(d_objs);
			for(IDisablable obj : d_objs)
				obj.setEnabled(d_vals.get(obj));
			return op;
		}
	}
}
