/*
 * Shows per-floor elevator timings in a five-column table (floor, delay, combined open+close time,
 * pickup time, discharge time) sorted by each floor's working Z, and rebuilds a floor-to-LevelData
 * map from the edited rows. The constructor fills the table from the given map. validateData
 * rejects rows that have some but not all four time cells filled. getLevelData reads the rows
 * back, halving the combined open+close time into equal open and close times, and expects rows
 * that have passed validateData.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;

import org.jscience.physics.units.SI;

import melvotra.gui.guiDialog;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;

public class ElevatorLevelDlg extends guiDialog
{
    private final guiTable d_table;

    public ElevatorLevelDlg(Window parent, Map<Floor, Elevator.LevelData> levelData)
    {
        super(parent, Intl.__("Elevator Levels"), 9);
        setResizable(true);

        // One row per map entry and five columns; every column holds UnitDouble except column 0,
        // which holds the Floor object itself so the custom renderer below can show its name.
        guiDefaultTableModel model = new guiDefaultTableModel(levelData.size(), 5, false, levelData.size(), false, 4);
        model.setColumnClass(UnitDouble.class);
        model.setColumnClass(0, Floor.class);

        // The entries are copied into a list so rows can be ordered by working Z rather than by
        // the map's iteration order.
        List<Map.Entry<Floor, Elevator.LevelData>> list = new ArrayList<Map.Entry<Floor, Elevator.LevelData>>(levelData.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Floor, Elevator.LevelData>>()
                {
                    @Override
                    public int compare(Map.Entry<Floor, Elevator.LevelData> o1, Map.Entry<Floor, Elevator.LevelData> o2)
                    {
                        return o1.getKey().getWorkingZ().compareTo(o2.getKey().getWorkingZ());
                    }
                });

        for (int i = 0; i < list.size(); i++)
        {
            Elevator.LevelData d = list.get(i).getValue();
            model.setValueAt(list.get(i).getKey(), i, 0);
            // An entry whose LevelData is null leaves cells 1 to 4 blank, which validateData
            // accepts as an empty row and getLevelData leaves out.
            if (d != null)
            {
                model.setValueAt(d.delay, i, 1);
                // Open and close times are shown as one sum that getLevelData later splits in
                // half, so open 3 s plus close 5 s shows as 8 s and comes back as 4 s each.
                model.setValueAt(d.openTime.add(d.closeTime), i, 2);
                model.setValueAt(d.pickupTime, i, 3);
                model.setValueAt(d.dischargeTime, i, 4);
            }
        }

        d_table = new guiTable(model, 0);

        d_table.setDefaultRenderer(Floor.class, new DefaultTableCellRenderer()
                {
                    @Override
                    public Component getTableCellRendererComponent(JTable table, Object value,
                                                                   boolean isSelected,
                                                                   boolean hasFocus, int row,
                                                                   int column)
                    {
                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        // The cast relies on column 0 always holding a Floor, which holds because
                        // every row gets its floor above and the column is made read-only.
                        this.setText(((Floor)value).getName());
                        return this;
                    }
                });
        d_table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
        // Time cells are edited through a UnitDouble editor given SI seconds as its unit.
        d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(SI.SECOND));
        d_table.setColumnEditable(0, false);

        TableColumnModel tableModel = d_table.getColumnModel();
        tableModel.getColumn(0).setHeaderValue(Intl.__("Floor"));
        tableModel.getColumn(1).setHeaderValue(Intl.__("Delay"));
        tableModel.getColumn(2).setHeaderValue(Intl.__("Open+Close Time"));
        tableModel.getColumn(3).setHeaderValue(Intl.__("Pickup Time"));
        tableModel.getColumn(4).setHeaderValue(Intl.__("Discharge Time"));

        d_table.autoSizeColumns();
        JScrollPane sp = new JScrollPane(d_table);
        // Keeps the scroll pane's natural width but fixes its preferred height at 200 pixels.
        sp.setPreferredSize(new Dimension(sp.getPreferredSize().width, 200));//fix height
        getDialogPane().add(sp, BorderLayout.CENTER);
    }

    @Override
    public boolean validateData(boolean showDialog, boolean requestFocus)
    {
        if (!super.validateData(showDialog, requestFocus)) return false;

        for (int i = 0; i < d_table.getModel().getRowCount(); i++)
        {
            int nullCount = 0;
            // Counts the blank cells among the four time columns, 1 to 4; the floor column is
            // never blank.
            for (int j = 1; j < 5; j++)
            {
                if (d_table.getModel().getValueAt(i, j) == null) nullCount++;
            }

            // Zero blanks means a complete row and four means an empty row; anything in between is
            // rejected, e.g. only a delay entered gives a count of 3.
            if (nullCount > 0 && nullCount < 4)
            {
                if (requestFocus)
                {
                    // Highlights the offending row's time cells so the user can see what is
                    // incomplete.
                    d_table.setRowSelectionInterval(i, i);
                    d_table.setColumnSelectionInterval(1, 4);
                }
                if (showDialog) showInvalidEntryMessage(this, Intl.__("Each row must be completely filled in or empty."));
                return false;
            }
        }

        return true;
    }

    public Map<Floor, Elevator.LevelData> getLevelData()
    {
        // Keys are compared by Floor reference, not by equals.
        Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<Floor, Elevator.LevelData>();
        for (int i = 0; i < d_table.getModel().getRowCount(); i++)
        {
            Floor floor = (Floor)d_table.getModel().getValueAt(i, 0);
            UnitDouble delay = (UnitDouble)d_table.getModel().getValueAt(i, 1);
            UnitDouble openCloseTime = (UnitDouble)d_table.getModel().getValueAt(i, 2);
            UnitDouble pickupTime = (UnitDouble)d_table.getModel().getValueAt(i, 3);
            UnitDouble dischargeTime = (UnitDouble)d_table.getModel().getValueAt(i, 4);

            // Empty rows are skipped, so floors without timings get no entry in the result.
            if (delay == null || pickupTime == null || dischargeTime == null) continue;
            UnitDouble openTime = new UnitDouble(openCloseTime.getValueNoUnit() / 2, openCloseTime.getUnit());
            // The same UnitDouble instance serves as both open and close time.
            UnitDouble closeTime = openTime;//open and close time are split evenly

            levelData.put(floor, new Elevator.LevelData(openTime, closeTime, pickupTime, dischargeTime, delay));
        }
        return levelData;
    }
}
