package merlin.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import melvotra.gui.guiComboBox;

/**
 * The main window's floor chooser: choosing a floor makes it the active floor; it also offers
 * "<Add New...>" (a new floor) and "<Show All>" (all floors visible). It follows the model's active
 * floor.
 */
@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
public class FloorComboBox extends guiComboBox {
    // Used by the renderer to name floors.
    private final MerlinData d_data;

    public FloorComboBox(MerlinData data) {
        super(new FloorComboModel(data));
        d_data = data;
        // the model follows the floors and the active floor through the data's events
        data.getEvents().addObserver((FloorComboModel) getModel());
        setMaximumRowCount(16);
        setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Separator entries draw themselves instead of a text row.
                if (value instanceof JSeparator)
                    return (JSeparator) value;
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Floors are shown by the name their entry point gives. Markers use toString(),
                // and null shows blank.
                if (value instanceof Floor)
                    setText(EntryPointFactory.get((Floor) value).tvEntryPoint.getName(d_data, (Floor) value));
                else
                    setText(value == null ? "" : value.toString());
                return this;
            }
        });
    }
}
