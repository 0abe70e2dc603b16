package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Implements a command for sorting the currently selected group(s) 
 * alphabetically. Group folders are put at the top of the group and then
 * the group contents are listed per alphabetical order.
 */
public class SortAlphaAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
			new SortAlphaAction(), Intl.__("&Sort Alphabetically"));
	
	public SortAlphaAction() {
		SelectionObserver.add(this, Composite.class);
		update(null);
	}
	
	/** Alphabetically sorts all groups that are currently selected. */
	public void run(MerlinApp app, MerlinData data) {
		final MerlinSelectionModel selection = data.selection;
		// Only holds because the action is disabled when no Composite is selected.
		assert !selection.isEmpty();
		final Collection<Composite> comps = data.selection.getSelected(Composite.class);
		
		data.beginWrite();
		try {
			Undo.begin(Intl.__("Sort Groups"));
			
			for (Composite composite : comps) {
				// A copy of the members is taken so the original order is kept for undo while the
				// sorted list is built separately.
				final Collection<ICompElement> members = 
						(Collection<ICompElement>) new ArrayList(composite.getMembers());
				List<ICompElement> slist = sort(members);
				
				final ReorderGroupOp op = new ReorderGroupOp(composite, members, slist);
				// Each group gets its own undo entry inside the single Sort Groups step.
				Undo.insertEntry(data, op.perform(selection));
			}

			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
	
	/** Does a sort for a group. */
	private static List<ICompElement> sort(Collection<? extends ICompElement> comps) {
		final List<ICompElement> slist = new ArrayList<ICompElement>(comps);
		
		Collections.sort(slist, new Comparator<ICompElement>() {
			public int compare(ICompElement o1, ICompElement o2) {
				// Groups come before non-groups; within each kind, names compare by
				// String.compareTo, so it is case-sensitive and capitals come before lowercase.
				if (o1 instanceof Composite && !(o2 instanceof Composite)) {
					return -1;
				} else if (!(o1 instanceof Composite) && o2 instanceof Composite) {
					return 1;
				}
				
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		return slist;
	}
	
	/** Enables if there is a group currently selected. */
	public void update(Events events) {
		setEnabled(!MerlinApp.getApp().getData()
				.selection.isEmpty(Composite.class));
	}
}
