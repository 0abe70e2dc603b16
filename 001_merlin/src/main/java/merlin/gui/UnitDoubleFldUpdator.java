package merlin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiUnitDoubleField;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.WeakHashSet;

/**
 * Keeps the unit fields of the program in the current unit system: when the model's unit system
 * changes, each registered field shows its value in the new system's unit of the same kind. Fields
 * are held weakly.
 */
public class UnitDoubleFldUpdator implements IEventObserver {
    /**
     * Held weakly, so a field needs no removal once nothing else refers to it.
     */
    private static final Set<guiUnitDoubleField> s_fields = new WeakHashSet<guiUnitDoubleField>();
    private static UnitDoubleFldUpdator s_instance = null;
    /**
     * The model observed now; the single s_instance observes it.
     */
    private static MerlinData s_data = null;

    /**
     * Synchronized with the copy in updateFields so that adding and iterating never overlap.
     */
    public static synchronized void addField(guiUnitDoubleField fld) {
        s_fields.add(fld);
        register();
    }

    /** Listens to the current model; a new model (after a restart of the app's data) is picked up. */
    private static void register() {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app != null ? app.getData() : null;
        // With no app or data yet, nothing is observed; a later addField tries again. If the data
        // is the same, it is already observed and is not added twice.
        if (data == null || data == s_data)
            return;
        if (s_instance == null)
            s_instance = new UnitDoubleFldUpdator();
        data.getEvents().addObserver(s_instance);
        s_data = data;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void update(Events events) {
        for (EventChannel chan : (Set<EventChannel>) (Set) events.getAffectedChannels(MerlinData.class)) {
            // One unit-system change is enough: fields are updated once per batch, later on the
            // Swing thread.
            if (chan.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The unit system is read when the runnable runs, not when the event
                        // arrived.
                        updateFields(MerlinApp.getApp().getUnitSystem());
                    }
                });
                return;
            }
        }
    }

    private static void updateFields(UnitSystem us) {
        List<guiUnitDoubleField> fields;
        synchronized (UnitDoubleFldUpdator.class) {
            // Copied under the lock; the fields are then updated without holding it.
            fields = new ArrayList<guiUnitDoubleField>(s_fields);
        }
        for (guiUnitDoubleField fld : fields) {
            // A weakly held field may already be gone.
            if (fld == null)
                continue;
            int type = UnitSystem.getType(fld.getUnit());
            // A field whose unit is of no kind UnitSystem knows keeps its unit.
            if (type < 0)
                continue;
            Unit unit = us.getUnit(type);
            if (unit != null)
                fld.setUnit(unit);
        }
    }
}
