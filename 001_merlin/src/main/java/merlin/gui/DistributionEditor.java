package merlin.gui;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.DoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Edits how a set of objects (e.g. occupants) is spread over the members of a group (e.g. profiles
 * or behaviors): a combo box picks one member for all of them, or "[mixed]" with a button that
 * opens a table of percentages. The distribution maps each member to its share; the shares sum to 1.
 */
@SuppressWarnings("serial")
public class DistributionEditor<T extends IMerlinObj> extends guiPanel implements IEventObserver {
    /** the combo entry standing for a distribution over several members */
    private static final Object MIXED = Intl.__("[mixed]");

    private final MerlinData d_data;
    private final String d_name;
    private final Composite<?> d_source;
    private final Class<T> d_type;
    private final ListCellRenderer d_itemRenderer;

    private List<T> d_available = new ArrayList<T>();
    /**
     * Members are keyed by identity, not equals, so two equal but distinct members keep separate
     * shares. The copies made by getDistribution and setDistribution keep this.
     */
    private Map<T, Double> d_dist = new IdentityHashMap<T, Double>();
    private boolean d_modified = false;
    /** set while the combo is filled from the distribution, so that its events are ignored */
    private boolean d_loading = false;

    private final JComboBox<Object> d_combo = new JComboBox<Object>();
    private final JButton d_editBtn = new JButton("...");

    /**
     * @param md the model
     * @param name what is distributed over, e.g. "Profile"; the title of the percentages dialog
     * @param source the group whose members (of the given type, at any depth) can be chosen
     * @param type the type of the members
     * @param itemRenderer renders the members in the list, or null to show their names
     */
    public DistributionEditor(MerlinData md, String name, Composite<?> source, Class<T> type, ListCellRenderer itemRenderer) {
        super(new GridBagLayout());
        d_data = md;
        d_name = name;
        d_source = source;
        d_type = type;
        d_itemRenderer = itemRenderer;

        d_combo.setRenderer(new DefaultListCellRenderer() {
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // MIXED and null go through getText; members use the given renderer when there is
                // one.
                if (value != MIXED && value != null && d_itemRenderer != null)
                    return d_itemRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(DistributionEditor.this.getText(value));
                return this;
            }
        });
        d_combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // removeAllItems, addItem and setSelectedItem in refreshCombo fire this listener.
                // Ignoring them keeps a refill from calling setSingle or opening the dialog.
                if (d_loading)
                    return;
                Object sel = d_combo.getSelectedItem();
                // Cancelling the dialog calls refreshCombo, which reselects the entry shown
                // before.
                if (sel == MIXED)
                    editDistribution();
                else if (sel != null && d_type.isInstance(sel))
                    setSingle(d_type.cast(sel));
            }
        });
        d_editBtn.setToolTipText(String.format(Intl.__("Edit the %s distribution"), d_name));
        d_editBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editDistribution();
            }
        });

        GridBagHelper helper = new GridBagHelper(this, false);
        helper.addRow(new Object[] { d_combo, 1.0, d_editBtn });
        helper.finalizeRows();

        // The combo is filled before events are observed.
        updateAvailable();
        d_data.getEvents().addObserver(this);
    }

    private String getText(Object value) {
        if (value == null)
            return "";
        if (value == MIXED)
            return describeMix();
        if (value instanceof IMerlinObj)
            return EntryPointFactory.get((IMerlinObj) value).tvEntryPoint.getName(d_data, (IMerlinObj) value);
        return value.toString();
    }

    private String describeMix() {
        // With fewer than two members there is no mix to list, so the plain label is shown.
        if (d_dist.size() < 2)
            return MIXED.toString();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<T, Double> e : d_dist.entrySet()) {
            if (sb.length() > 0)
                sb.append(", ");
            // Shares are shown as percents with one decimal: 0.3333 rounds to 333 and shows as
            // 33.3%.
            sb.append(getText(e.getKey())).append(' ').append(Math.round(e.getValue() * 1000) / 10.0).append('%');
        }
        return sb.toString();
    }

    /** Rereads the members of the source group. */
    public void updateAvailable() {
        setAvailable(new ArrayList<T>(d_source.getDeepMembers(d_type)));
    }

    public List<T> getAvailable() {
        return Collections.unmodifiableList(d_available);
    }

    public void setAvailable(List<T> available) {
        // A copy, so later changes to the caller's list do not show here.
        d_available = new ArrayList<T>(available);
        // an empty distribution starts as all of the first member, as the droppers do
        if (d_dist.isEmpty() && !d_available.isEmpty())
            d_dist.put(d_available.get(0), 1.0);
        refreshCombo();
    }

    /** @return a copy of the distribution: member to share (shares sum to 1) */
    public Map<T, Double> getDistribution() {
        return new IdentityHashMap<T, Double>(d_dist);
    }

    public void setDistribution(Map<T, Double> dist) {
        // Entries with a null key, a null value or a share of 0 or less are dropped. The rest are
        // scaled to sum to 1: 30 and 10 become 0.75 and 0.25. A null or all-dropped map leaves no
        // selection.
        d_dist = new IdentityHashMap<T, Double>();
        if (dist != null) {
            for (Map.Entry<T, Double> e : dist.entrySet())
                if (e.getKey() != null && e.getValue() != null && e.getValue() > 0)
                    d_dist.put(e.getKey(), e.getValue());
        }
        normalize(d_dist);
        refreshCombo();
    }

    public boolean isModified() {
        // Modified if either this editor or the panel itself says so.
        return d_modified || super.isModified();
    }

    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }

    public void update(Events events) {
        if (events.isAffected(d_type)) {
            // Swing components must be changed on the event dispatch thread; invokeLater runs the
            // reload there, after the current event.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateAvailable();
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        d_combo.setEnabled(enabled);
        d_editBtn.setEnabled(enabled);
    }

    private void setSingle(T item) {
        // Reselecting the sole member changes nothing, so it is neither marked nor touched.
        if (d_dist.size() == 1 && d_dist.containsKey(item))
            return;
        d_dist = new IdentityHashMap<T, Double>();
        d_dist.put(item, 1.0);
        d_modified = true;
        refreshCombo();
        getComm().touch(this);
    }

    private static <K> void normalize(Map<K, Double> dist) {
        double sum = 0;
        for (Double d : dist.values())
            sum += d;
        // An empty map has sum 0 and is left as it is, which avoids dividing by zero.
        if (sum <= 0)
            return;
        for (Map.Entry<K, Double> e : dist.entrySet())
            e.setValue(e.getValue() / sum);
    }

    /** Fills the combo from the available members and shows the distribution in it. */
    private void refreshCombo() {
        d_loading = true;
        // The finally clause clears the flag even if filling fails; otherwise every later
        // selection would be ignored.
        try {
            d_combo.removeAllItems();
            for (T item : d_available)
                d_combo.addItem(item);
            // members in the distribution that are not offered (e.g. a placeholder) are still shown
            for (T item : d_dist.keySet())
                if (!d_available.contains(item))
                    d_combo.addItem(item);
            // MIXED is always the last entry, so a mix can be started even from a single member.
            d_combo.addItem(MIXED);
            if (d_dist.size() == 1)
                d_combo.setSelectedItem(d_dist.keySet().iterator().next());
            else if (d_dist.isEmpty())
                d_combo.setSelectedItem(null);
            else
                d_combo.setSelectedItem(MIXED);
        } finally {
            d_loading = false;
        }
        d_combo.repaint();
    }

    /** Opens the table of percentages; OK takes the new distribution. */
    private void editDistribution() {
        // The dialog offers the same members as the combo, including ones only in the
        // distribution.
        List<T> items = new ArrayList<T>(d_available);
        for (T item : d_dist.keySet())
            if (!items.contains(item))
                items.add(item);

        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper helper = new GridBagHelper(dlg.getDialogPane());
        List<guiDoubleField> fields = new ArrayList<guiDoubleField>(items.size());
        for (T item : items) {
            Double share = d_dist.get(item);
            // Shares are edited as percents from 0 to 100. A member without a share starts at 0.
            guiDoubleField fld = new guiDoubleField(share == null ? 0.0 : share * 100.0, DoubleVR.between(0.0, 100.0, true,
                    true));
            fld.setColumns(6);
            fields.add(fld);
            helper.addRow(new Object[] { new guiLabel(getText(item)), fld, new guiLabel("%") });
        }
        helper.finalizeRows();

        // Only a dialog result of 1 takes the new values.
        if (dlg.doModal() == 1) {
            Map<T, Double> dist = new IdentityHashMap<T, Double>();
            for (int i = 0; i < items.size(); i++) {
                Double v = fields.get(i).getValue();
                // The percents need not sum to 100; setDistribution scales them, so 50 and 100
                // become 1/3 and 2/3.
                if (v != null && v > 0)
                    dist.put(items.get(i), v);
            }
            // If every field is 0, the old distribution is kept rather than emptied.
            if (!dist.isEmpty()) {
                setDistribution(dist);
                d_modified = true;
                getComm().touch(this);
                return;
            }
        }
        // cancelled, or nothing given: show the distribution as it was
        refreshCombo();
    }
}
