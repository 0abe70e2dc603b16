/*
 * Closes small gaps in the geometry of the selected egress rooms. The action is enabled only while
 * the selection holds nothing but EgressRoom objects. run asks for a gap tolerance and an optional
 * minimum room area, both kept in fields for the next run. Under a write lock and one Undo block,
 * it runs closeGaps on each deep-selected room and gives changed rooms new geometry. SeparateGeom
 * then splits the changed rooms, and if an area limit is set, small pieces of rooms that split are
 * deleted. closeGaps asks ModelConstrictor for chains of points across gaps and adds them as
 * group-1 edges to a clone of the model.
 */
package merlin.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/*
 * Eliminate small geometry gaps in the selected rooms.
 */
public class CloseGapsAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new CloseGapsAction(),
            Intl.__("Close Gaps..."));

    /**
     * Default tolerance of 6 inches; the value entered in the dialog replaces it for later runs.
     */
    private UnitDouble d_gapTol = new UnitDouble(6.0, NonSI.INCH);
    private UnitDouble d_minRoomArea;

    public CloseGapsAction() {
        // The default minimum area is the tolerance squared, 36 square inches, so deletion starts
        // enabled.
        d_minRoomArea = mulArea(d_gapTol, d_gapTol);
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    //============================================================
    // Observation, enabling, etc.
    //============================================================

    public void update(Events events) {
        MerlinData data = MerlinApp.getApp().getData();
        setEnabled(data.selection.isExclusive(EgressRoom.class));
    }

    //============================================================
    // grunt work.
    //============================================================

    public void run(MerlinApp app, MerlinData data) {
        // initial prompt dialog.
        MerlinUDF gapTolDlg = new MerlinUDF(6);
        gapTolDlg.setValueRange(UnitDoubleVR.above(0.0, SI.METER, false));
        gapTolDlg.setValue(d_gapTol);

        guiCheckBox minAreaCheck = new guiCheckBox(
                Intl.__("Delete small, split-off rooms"), d_minRoomArea != null);
        MerlinUDF minAreaDlg = new MerlinUDF(4);
        minAreaDlg.setValueRange(UnitDoubleVR.above(0.0, SIUS.unit(4), false));
        // If deletion was off last time (null), the area field defaults to the square of the
        // current tolerance.
        minAreaDlg.setValue(d_minRoomArea != null ? d_minRoomArea
                : mulArea(d_gapTol, d_gapTol));
        LinkStatus.link(minAreaCheck, new Component[] { minAreaDlg });

        guiDialog dlg = new guiDialog(app.getActiveFrame(),
                Intl.__("Close Gaps"), 9);

        GridBagHelper helper = new GridBagHelper(dlg.getDialogPane());
        helper.addRow(new Object[] { Intl.__("Close gaps smaller than:"),
                gapTolDlg });
        helper.addRow(new Object[] { minAreaCheck, 0 });
        helper.addIdentRow(new Object[] { Intl.__("Minimum room area:"),
                minAreaDlg });
        helper.finalizeRows();

        int rslt = dlg.doModal();
        // Cancelling leaves the remembered tolerance and area untouched.
        if (rslt != 1) return;
        d_gapTol = (UnitDouble) gapTolDlg.getValue();
        // null means no rooms are deleted on this run.
        d_minRoomArea = minAreaCheck.isSelected() ? (UnitDouble) minAreaDlg
                .getValue() : null;

        data.beginWrite();
        beginIndeterminateProgress();
        try {
            Undo.begin(Intl.__("Close Gaps"));

            Set<EgressRoom> rooms = data.selection
                    .getDeepSelected(EgressRoom.class);
            List<EgressRoom> newRooms = new ArrayList<EgressRoom>();
            for (EgressRoom room : rooms) {
                Model model = room.getModel();
                // The tolerance is converted into the numeric value of Geometry.LENGTH_UNIT that
                // the model uses.
                Model faultyRoom = closeGaps(model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
                // closeGaps returns the same instance when it added nothing or failed, so an
                // identity test detects change; the restore entry is recorded before setGeom so
                // the old geometry can be brought back.
                if (faultyRoom != model) {
                    Undo.insertUndoEntry_restore(data, room);
                    newRooms.add(room);
                    room.setGeom(new EgressModelGeom(faultyRoom, false, false));
                }
            }

            // Only rooms whose geometry changed are passed to separation.
            Map<?, List<EgressRoom>> splits = SeparateGeom.separate(
                    data, newRooms);

            if (d_minRoomArea != null) {
                Set roomsToDelete = new LinkedIdentityHashSet();
                for (Map.Entry<?, List<EgressRoom>> entry : splits
                        .entrySet()) {
                    // Entries with a single room did not split, so a small room that stayed whole
                    // is never deleted.
                    if ((entry.getValue()).size() <= 1) continue;
                    for (EgressRoom room : (List<EgressRoom>) entry.getValue()) {
                        // Rooms whose area equals the limit are deleted as well.
                        if (room.getArea().compareTo(
                                d_minRoomArea) <= 0) {
                            roomsToDelete.add(room);
                        }
                    }
                }
                if (!roomsToDelete.isEmpty()) Delete.deleteAll(data, roomsToDelete);
            }

            Undo.end(data);
        }
        finally {
            // Progress is ended and the write lock released in finally, even when an exception
            // occurs.
            endIndeterminateProgress();
            data.endWrite();
        }
    }

    private static UnitDouble mulArea(UnitDouble a, UnitDouble b) {
        // Multiplies a's value by b converted into a's unit and squares a's unit; 6 in times 6 in
        // gives 36 in².
        double amt = a.getValueNoUnit() * b.getValue(a.getUnit());
        return new UnitDouble(amt, a.getUnit().multiply(a.getUnit()));
    }

    /** Close gaps in the model, using the default edge group classifier. */
    public static Model closeGaps(Model model,
                                  double gapTol) {
        // Default classifier: edges in group 1 are boundary, all others are internal.
        return closeGaps(model, gapTol, new ModelConstrictor.IEdgeClassifier() {
            public boolean isBoundary(Edge edge) {
                return edge.partOfGroup(1);
            }

            public boolean isInternal(Edge edge) {
                return !edge.partOfGroup(1);
            }
        });
    }

    /** Close gaps in the model, using the specified edge group classifier. */
    public static Model closeGaps(Model model,
                                  double gapTol,
                                  ModelConstrictor.IEdgeClassifier edgeClassifier) {
        // A non-positive tolerance returns the input unchanged.
        if (gapTol <= 0) return model;
        Model rslt = model;
        try {
            List<List<Point3d>> edges = ModelConstrictor.findConstrictionEdges(
                    model, edgeClassifier, gapTol);

            for (List<Point3d> edgePatch : edges) {
                //close each gap
                for (int k = 0; k < edgePatch.size() - 1; ++k) {
                    Point3d last = (Point3d) edgePatch.get(k);
                    Point3d next = (Point3d) edgePatch.get(k + 1);
                    // The model is cloned lazily before the first added edge, so the original is
                    // never modified and is returned as is when there are no gaps.
                    if (rslt == model) rslt = (Model) model.clone();
                    rslt.addEdge(1,
                            new LineSeg3D(last, next));
                }
            }
        }
        catch (Throwable t) {
            // On any Throwable, a partially edited clone is discarded and the original returned,
            // so callers see no change.
            t.printStackTrace();
            return model;
        }
        return rslt;
    }
}
