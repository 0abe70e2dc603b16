/*
 * Provides a combo box of every object of one type found among the deep members of the data's
 * composite children, filtered and sorted. It observes the data's events: additions or removals of
 * that type rebuild the entries while keeping the selection where possible, and other changes to
 * that type only repaint so that new names show. Items are shown by name through the entry-point
 * lookup, and a null item shows a configurable text, empty by default.
 */
package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IObjectFilter;

public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver {

    private final MerlinData d_data;
    private final Class<T> d_type;
    private IObjectFilter<T> d_filter;
    private String d_nullName;
    private Comparator<T> d_sorter;

    public MerlinComboBox(MerlinData md, Class<T> type) {
        // The default filter returns false for every object, so no object is filtered.
        this(md, type, new IObjectFilter<T>() {
            public boolean shouldFilter(T object) {
                return false;
            }
        });
    }

    public MerlinComboBox(MerlinData md, Class<T> type, IObjectFilter<T> filter) {
        d_data = md;
        d_type = type;
        d_filter = filter;
        d_nullName = "";
        d_sorter = new DefComparator();

        // Registers for data events before the first fill so later additions and removals reach
        // update.
        d_data.getEvents().addObserver(this);

        setRenderer(new DefaultListCellRenderer() {

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Shows d_nullName for a null entry and the looked-up name for any other.
                setText(value == null ? d_nullName : MerlinComboBox.this.getName(d_data, value));
                return this;
            }
        });
        updateEntries();
    }

    /**
     * A new filter takes effect at once by rebuilding the entries.
     */
    public void setFilter(IObjectFilter<T> filter) {
        d_filter = filter;
        updateEntries();
    }

    /**
     * Only the display text changes, so a repaint is enough.
     */
    public void setNullName(String name) {
        d_nullName = name;
        repaint();
    }

    /**
     * A new sorter takes effect at once by rebuilding the entries.
     */
    public void setSorter(Comparator<T> sorter) {
        d_sorter = sorter;
        updateEntries();
    }

    protected String getName(MerlinData md, Object obj) {
        if (obj instanceof IMerlinObj) {
            return EntryPointFactory.get((IMerlinObj) obj).tvEntryPoint.getName(md, (IMerlinObj) obj);
        } else {
            return obj == null ? "" : obj.toString();
        }
    }

    /**
     * Each composite child contributes its deep members of the box's type that pass the filter;
     * the combined list is then sorted with d_sorter.
     */
    protected List<T> getItems(MerlinData md) {
        List<T> entries = new ArrayList<T>();
        for (IMerlinObj group : d_data.getChildren()) {
            if (group instanceof Composite) {
                entries.addAll(new FilteredCollection<T>(((Composite) group).getDeepMembers(d_type), d_type, d_filter));
            }
        }
        Collections.sort(entries, d_sorter);
        return entries;
    }

    /**
     * Keeps the previous selection if it survives the rebuild; otherwise the first item is
     * selected, and with no items nothing more is done.
     */
    private void updateEntries() {
        IMerlinObj lastItem = (IMerlinObj) getSelectedItem();
        List<T> items = getItems(d_data);
        setItems(items);

        if (items.contains(lastItem)) {
            setSelectedItem(lastItem);
        } else if (!items.isEmpty()) {
            setSelectedIndex(0);
        }
    }

    public void update(Events events) {

        // Only events recorded for this box's type are considered.
        IEventRecord er = events.getEvents(d_type);

        if (er.getAddedObjs().isEmpty() && er.getRemovedObjs().isEmpty()) {
            //only check name changes if the list size hasn't changed.
            if (er.hasChangedObjs()) {
                repaint();
            }
        } else {
            updateEntries();
        }

    }

    // default comparator: orders by name, ignoring case
    private class DefComparator implements Comparator<T> {

        public int compare(T o1, T o2) {
            // E.g. "Alpha" sorts before "beta" despite case; "Alpha" and "alpha" tie here and fall
            // through to the case-sensitive compare. Names are read through the application's
            // data, not d_data.
            int r = getName(MerlinApp.getApp().getData(), o1).compareToIgnoreCase(
                    getName(MerlinApp.getApp().getData(), o2));
            // Names that compare equal ignoring case are ordered case-sensitively; objects with
            // identical names keep their order in the list.
            if (r == 0)
                r = getName(MerlinApp.getApp().getData(), o1).compareTo(
                        getName(MerlinApp.getApp().getData(), o2));
            return r;
        }
    }
}
