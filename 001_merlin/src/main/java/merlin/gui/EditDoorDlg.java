package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Dialog editing the width of the selected doors. When the doors differ in width the field starts
 * empty, and stays unchanged unless a width is typed. The change is one undo step.
 */
@SuppressWarnings("serial")
public class EditDoorDlg extends guiDialog {
    /**
     * Empty means "leave the widths as they are"; otherwise it holds one width for every selected
     * door.
     */
    private final MerlinUDF d_widthFld;

    public EditDoorDlg(Window owner) {
        // OK | CANCEL
        super(owner, Intl.__("Edit Door"), 9);
        // Widths are checked against a lower bound of zero, in the unit system's short-length
        // unit.
        d_widthFld = new MerlinUDF(UnitSystem.SHORT_LENGTH, DoubleVR.above(0.0, false));
        // An empty field has to be valid so that doors with differing widths can show it blank.
        d_widthFld.setEmptyAllowed(true);
        d_widthFld.setColumns(8);
        GridBagHelper helper = new GridBagHelper(getDialogPane());
        helper.addRow(Intl.__("Width:"), d_widthFld);
        helper.finalizeRows();
    }

    /**
     * Keeps only the doors, in the order given; other selected elements are ignored.
     */
    private static List<EgressDoor> doors(Collection<? extends ICompElement> objs) {
        List<EgressDoor> doors = new ArrayList<EgressDoor>();
        for (ICompElement obj : objs)
            if (obj instanceof EgressDoor)
                doors.add((EgressDoor) obj);
        return doors;
    }

    /** Fills the dialog from the doors. */
    public void load(Collection<? extends ICompElement> objs) {
        Double width = null;
        boolean mixed = false;
        // Each width is compared with the first door's width only. Widths within 1e-9 count as
        // equal, so 0.9 and 0.9 + 1e-12 show as one width.
        for (EgressDoor door : doors(objs)) {
            if (width == null)
                width = door.getWidth();
            else if (Math.abs(width - door.getWidth()) > 1e-9)
                mixed = true;
        }
        // Either no doors or differing widths gives a blank field.
        if (width == null || mixed)
            d_widthFld.setText("");
        else
            d_widthFld.setValue(new UnitDouble(width, Geometry.LENGTH_UNIT));
        // Filling the field is not an edit by the user.
        setModified(false);
    }

    /** Applies the dialog to the doors, undoably; the caller holds the write lock. */
    public void store(Collection<? extends ICompElement> objs) {
        // A blank field changes nothing, so differing widths are kept.
        if (d_widthFld.isEmpty())
            return;
        UnitDouble ud = (UnitDouble) d_widthFld.getValue();
        if (ud == null)
            return;
        // The value is converted to the model's length unit whatever unit the field shows.
        double width = ud.getValue(Geometry.LENGTH_UNIT);
        List<EgressDoor> doors = doors(objs);
        if (doors.isEmpty())
            return;
        MerlinData data = MerlinApp.getApp().getData();
        // The old widths are recorded before any are set, so one undo gives each door back its own
        // width.
        Undo.begin(Intl.__("Edit Door"));
        Undo.insertUndoEntry_propRestore(data, doors, EgressDoor.WIDTH);
        for (EgressDoor door : doors)
            door.setWidth(width);
        Undo.end(data);
    }
}
