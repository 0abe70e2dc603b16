/*
 * Shows and edits the properties of whatever is currently selected in a MerlinData model. The
 * outer panel observes data events. On a selection change, or a child being added or removed, it
 * releases the old sections, picks new ones from the types and property sets of the selected
 * objects, binds them, and lays them out again on the event thread. Each section is an
 * AEditorPanel that passes bind, release and update on to a list of connections, each tying one
 * control to one property. Edits reach the model through onControlChanged, which calls setProp,
 * and each write is wrapped in an Undo group. Read-only totals and bounds are computed on
 * background threads, and each section keeps a volatile record of its newest thread so older
 * workers stop early.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CreateElevator;
import merlin.actions.NewGroup;
import merlin.actions.RenameAction;
import merlin.actions.SetWorkingGroup;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.stat.ICurve;
import merlin.geom.IGeomSource;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.DropDownButton;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.NewElevatorDlg;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.stat.ACurvePnl;
import merlin.gui.stat.CompactCurvePnl;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.Modifiable;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/** Edits the properties of a selected set of objects.
 */
@SuppressWarnings("serial")
public class SelectionEditorPanel extends APropEditPanel implements IEventObserver {
    private MerlinData d_md;

    private Container d_owner;

    /**
     * The sections that are currently bound and shown, in display order. It starts as an empty
     * list so that the first updatePanels call has nothing to release.
     */
    private List<AEditorPanel> d_activePanels;

    /**
     * The same section class appears twice: this instance has no color row and d_nameVisColorSect
     * has one. getActivePanels picks between them by whether COLOR is among the found property
     * types.
     */
    private AEditorPanel d_nameVisSect;

    private AEditorPanel d_nameVisColorSect;

    private AEditorPanel d_floorSect;

    private AEditorPanel d_occCountSect;

    private AEditorPanel d_roomSect;

    private AEditorPanel d_occSect;

    private AEditorPanel d_doorSect;

    private AEditorPanel d_corrSect;

    private AEditorPanel d_stairSect;

    private AEditorPanel d_rampSect;

    private AEditorPanel d_behaviorSect;

    private AEditorPanel d_behaviorPropSect;

    private AEditorPanel d_behaviorActSect;

    private AEditorPanel d_gotoWaypointSect;

    private AEditorPanel d_gotoElevatorsSect;

    private AEditorPanel d_gotoRoomsSect;

    private AEditorPanel d_elevatorPropSect;

    private AEditorPanel d_elevatorLevelSect;

    private AEditorPanel d_waitSect;

    /**
     * Kept as its concrete type, but chosen in getActivePanels like any other section.
     */
    private BoundsSect d_boundsSect;

    private final NewCompGroupPnl d_newCompGroupPnl;

    private final FloorSortPnl d_floorSortPnl;

    /**
     * Used only as a height reference in adjustHeight. The label is never shown, so its text
     * affects only its width, which is not read.
     */
    private static final guiLabel s_dmyLbl = new guiLabel("blah");

    /**
     * The sections must all exist before updatePanels runs, because getActivePanels returns these
     * instances. The observer is registered first, but events only reach the sections listed in
     * d_activePanels.
     */
    public SelectionEditorPanel(Container owner, MerlinData md, Action... availActions) {
        super();

        d_owner = owner;
        d_md = md;

        d_activePanels = Collections.emptyList();

        d_md.getEvents().addObserver(this);

        d_newCompGroupPnl = new NewCompGroupPnl(md);
        d_floorSortPnl = new FloorSortPnl(md);
        d_nameVisSect = new NameVisSect(false);
        d_nameVisColorSect = new NameVisSect(true);
        d_floorSect = new FloorSect();
        d_occCountSect = new OccCountSect(d_md);
        d_roomSect = new RoomSect();
        d_occSect = new OccEditorPanel(d_md);
        d_doorSect = new DoorSect();
        d_corrSect = new CorridorSect();
        d_stairSect = new StairSect();
        d_rampSect = new RampSect();
        d_boundsSect = new BoundsSect();

        d_behaviorSect = new BehaviorSect();
        d_behaviorPropSect = new BehaviorPropSect();
        d_behaviorActSect = new BehaviorActionSect(availActions);
        d_waitSect = new WaitSect();
        d_gotoWaypointSect = new GotoWaypointSect();
        d_gotoElevatorsSect = new GotoElevatorsSect();
        d_gotoRoomsSect = new GotoRoomsSect();

        d_elevatorPropSect = new ElevatorDataPnl();
        d_elevatorLevelSect = new ElevatorLevelPnl();

        updatePanels();
        updateLayout();
    }

    /**
     * Returns true as soon as one element is an instance of type. An empty set gives false.
     */
    private static boolean containsType(Set<?> objs, Class<?> type) {
        for (Object obj : objs) {
            if (type.isInstance(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the list of sections for a selection. The order of the add calls is the top-to-bottom
     * order on screen, and each section instance is added at most once. An empty selection shows
     * only the floor-sort options and the new-component group chooser, which do not depend on
     * selected objects.
     */
    private List<AEditorPanel> getActivePanels(Set<ICompElement> objs) {
        List<AEditorPanel> aps = new ArrayList<AEditorPanel>();
        MerlinSelectionModel sm = d_md.selection;

        if ( objs.isEmpty() ) {
            aps.add(d_floorSortPnl);
            aps.add(d_newCompGroupPnl);
            return aps;
        } else if ( sm.isExclusive(Behavior.class, IBehaviorAction.class) ) {
            // Reached only when the selection model reports the selection as exclusive to Behavior
            // and IBehaviorAction objects. The behavior header always comes first and the action
            // drop-down always comes last. At most one type-specific section goes in between, so a
            // mixed selection such as a GotoRooms and a Wait gets no middle section.
            aps.add(d_behaviorSect);
            if ( sm.isExclusive(Behavior.class) ) {
                aps.add(d_behaviorPropSect);
            } else if ( sm.isExclusive(GotoWaypoint.class) ) {
                aps.add(d_gotoWaypointSect);
            } else if ( sm.isExclusive(GotoElevators.class) ) {
                aps.add(d_gotoElevatorsSect);
            } else if ( sm.isExclusive(GotoRooms.class) ) {
                aps.add(d_gotoRoomsSect);
            } else if ( sm.isExclusive(Wait.class) ) {
                aps.add(d_waitSect);
            }
            aps.add(d_behaviorActSect);
            return aps;
        }

        // foundProps and leafProps are the property-type sets returned by getPropTypes with the
        // flag true and false. Name, visibility, floor and geometry sections test the first set,
        // while the room totals and elevator sections test the second.
        Set<?> foundProps = Composite.getPropTypes(true, objs);
        Set<?> leafProps = Composite.getPropTypes(false, objs);

        if ( foundProps.contains(NamedMerlinObj.NAME) && foundProps.contains(MerlinData.VISIBILITY) ) {
            if ( foundProps.contains(MerlinData.COLOR) ) {
                aps.add(d_nameVisColorSect);
            } else {
                aps.add(d_nameVisSect);
            }
        }
        // One IGeomSource anywhere in the selection is enough to show the bounds. The break stops
        // the loop so the section is added once.
        Iterator<ICompElement> iter = objs.iterator();
        while ( iter.hasNext() ) {
            Object obj = iter.next();
            if ( obj instanceof IGeomSource ) {
                aps.add(d_boundsSect);
                break;
            }
        }

        if ( foundProps.contains(Floor.WORKING_Z) && foundProps.contains(Floor.ZMIN_FILTER) && foundProps.contains(Floor.ZMAX_FILTER) ) {
            aps.add(d_floorSect);
        }
        if ( sm.isExclusive(EgressAgentComp.class) ) {
            aps.add(d_occCountSect);
        }
        if ( foundProps.contains(EgressAgent.PROFILE) && foundProps.contains(EgressAgent.BEHAVIOR) ) {
            aps.add(d_occSect);
        }
        if ( foundProps.contains(EgressDoor.WIDTH) ) {
            aps.add(d_doorSect);
        }

        // Set when a stair, ramp or corridor section is shown. The room totals section then
        // follows even if the leaf properties lack AREA or OCC_COUNT.
        boolean foundRoomSect = false;

        if ( foundProps.contains(EgressStair.TREAD_RISE) && foundProps.contains(EgressStair.TREAD_RUN) ) {
            aps.add(d_stairSect);
            foundRoomSect = true;
        }
        // A selection whose found properties include both SLOPE and TREAD_RISE gets the stair
        // section and not the ramp section.
        if ( foundProps.contains(EgressCorridor.SLOPE) && !foundProps.contains(EgressStair.TREAD_RISE) ) {
            aps.add(d_rampSect);
            foundRoomSect = true;
        }
        if ( foundProps.contains(EgressCorridor.DOOR_TOP_WIDTH) && foundProps.contains(EgressCorridor.DOOR_BOT_WIDTH)
                && foundProps.contains(EgressCorridor.LENGTH) && foundProps.contains(EgressCorridor.WIDTH) ) {
            aps.add(d_corrSect);
            foundRoomSect = true;
        }

        // && binds tighter than ||, so this reads as foundRoomSect || (AREA && OCC_COUNT). The
        // room section sits after whichever of the stair, ramp and corridor sections were added.
        if ( foundRoomSect || leafProps.contains(IEgressOccupiable.AREA) && leafProps.contains(IEgressOccupiable.OCC_COUNT) ) {
            aps.add(d_roomSect);
        }

        if ( leafProps.contains(Elevator.PROP_OPEN_DELAY) ) {
            aps.add(d_elevatorPropSect);
        }

        if ( leafProps.contains(Elevator.PROP_DISCHARGE_FLOOR) ) {
            aps.add(d_elevatorLevelSect);
        }

        return aps;
    }

    /** Goes to MerlinData to get the selected objects and rebinds the active panels.
     */
    public void updatePanels() {
        // Every old section is released before the new list is chosen. The same instance can
        // appear in both lists, so releasing and then binding again makes it reload from the new
        // objects.
        final MerlinSelectionModel sm = d_md.selection;

        for ( AEditorPanel ap : d_activePanels ) {
            ap.release();
        }

        // One set instance is handed to every new section. Sections that narrow it, such as the
        // elevator and behavior ones, build their own collections from it.
        Set<ICompElement> objs = sm.getSelected(ICompElement.class);
        d_activePanels = getActivePanels(objs);
        for ( AEditorPanel ap : d_activePanels ) {
            ap.bind(objs);
        }
    }

    /**
     * The rebuild runs later on the event thread and reads d_activePanels when it runs, not when
     * it was queued. If updatePanels runs twice before it executes, both queued runs lay out the
     * newer list. A separator goes before every section, including the first.
     */
    private void updateLayout() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                removeAll();
                for ( AEditorPanel ap : d_activePanels ) {
                    addSeparator();
                    addSection(ap);
                }
                revalidate();
                repaint();
            }
        });
    }

    /**
     * A rebuild happens at most once per batch, because the loop breaks at the first channel with
     * a selection or child change. Afterwards every section in the list, which is the new list if
     * a rebuild happened, gets the same batch so its controls reload.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Events events) {
        for ( EventChannel chan : (Collection<EventChannel>) (Collection<?>) events.getChannels() ) {
            if ( chan.containsChange(MerlinData.SELECTION_CHANGED)
                    || chan.containsChange(MerlinData.CHILD_ADDED)
                    || chan.containsChange(MerlinData.CHILD_REMOVED) ) {
                updatePanels();
                updateLayout();
                break;
            }
        }

        for ( AEditorPanel ap : d_activePanels ) {
            ap.update(events);
        }
    }

    /**
     * Keeps the component's preferred width and sets its height to the dummy label's preferred
     * height minus two pixels, so a combo box lines up with label rows.
     */
    private static void adjustHeight(JComponent cmp) {
        cmp.setPreferredSize(new Dimension(cmp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
    }

    /**
     * Collects elevators that are selected directly and those found at any depth inside selected
     * composites. The set is identity-based and keeps insertion order. An elevator that is both
     * selected and inside a selected composite is stored once.
     */
    private static Set<Elevator> getElevators(Collection<ICompElement> objs) {
        Set<Elevator> elevators = new LinkedIdentityHashSet<Elevator>();
        for ( Object obj : objs ) {
            if ( obj instanceof Elevator ) {
                elevators.add((Elevator)obj);
            } else if ( obj instanceof Composite ) {
                elevators.addAll(((Composite) obj).getDeepMembers(Elevator.class));
            }
        }
        return elevators;
    }

    /**
     * Returns a FilteredCollection over objs restricted to cls. The raw cast only satisfies the
     * constructor's generic signature.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T> Collection<T> filter(Collection<?> objs, Class<T> cls) {
        return new FilteredCollection<T>((Collection) objs, cls);
    }

    /**
     * Writes a value that may differ across the leaves of a composite, and undoes as one step. If
     * any selected Composite reports NON_UNIFORM for prop, the undo entry is recorded over the
     * flattened leaves so each leaf's own old value comes back. Otherwise the selected objects are
     * recorded as they are. The write itself goes through conn.setProp(prop, rawObjs, val), so the
     * caller's connection chooses how it is stored. Undo.begin and Undo.end must stay paired
     * around it.
     */
    private static void setPropRecursive(String undoActionName, Object prop, Collection<ICompElement> rawObjs, Object val, APropConnection<?> conn) {
        Undo.begin(undoActionName);

        MerlinData md = Composite.getDomain(rawObjs);

        boolean anyComposite = false;
        for ( ICompElement obj : rawObjs ) {
            if ( (obj instanceof Composite) && (obj.getProperty(prop) == ICompElement.NON_UNIFORM) ) {
                anyComposite = true;
                break;
            }
        }
        if ( anyComposite ) {
            Collection<ICompElement> flatObjs = new ArrayList<ICompElement>(MerlinUtil.flattenComposites(rawObjs));
            Undo.insertUndoEntry_propRestore(md, flatObjs, prop);
        } else {
            Undo.insertUndoEntry_propRestore(md, rawObjs, prop);
        }

        conn.setProp(prop, rawObjs, val);

        Undo.end(md);
    }

    /**
     * A section is both a panel and a connection. bind, release and update are passed to each
     * added connection in the order it was added. Subclasses register controls with addConnection
     * in their constructors.
     */
    public static abstract class AEditorPanel extends guiPanel implements IPropConnection {
        private List<IPropConnection> d_conns;

        public AEditorPanel() {
            super();
            d_conns = new LinkedList<IPropConnection>();
        }

        /**
         * Places one component in a one-by-one grid cell at (gx, gy), with the four insets in the
         * order named and a west anchor. The nested panels of the fixed-layout sections use it.
         */
        public static void add(guiPanel it, Component comp, int gx, int gy, int topI, int leftI, int botI, int rightI) {
            GridBagUtil.add(it, comp, gx, gy, 1, 1, topI, leftI, botI, rightI, 0, 0.0, 0.0, GridBagConstraints.WEST);
        }

        @Override
        public void update(Events events) {
            for ( IPropConnection conn : d_conns ) {
                conn.update(events);
            }
        }

        protected void addConnection(IPropConnection conn) {
            d_conns.add(conn);
        }

        @Override
        public void bind(Collection<ICompElement> data) {
            for ( IPropConnection conn : d_conns ) {
                conn.bind(data);
            }
        }

        @Override
        public void release() {
            for ( IPropConnection conn : d_conns ) {
                conn.release();
            }
        }
    }

    /**
     * Visibility goes through Visibility.setVisibility instead of a plain property write. The
     * objects go into the visible list or the hidden list, and the other list stays empty.
     */
    private static class VisPropConnection extends BoolPropConnection {
        public VisPropConnection(guiMultiStateCheckBox ck) {
            super(MerlinData.VISIBILITY, ck);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            Collection visible = Collections.emptyList();
            Collection hidden = Collections.emptyList();
            // The identity test works because BoolPropConnection only ever passes Boolean.TRUE or
            // Boolean.FALSE here.
            if ( val == Boolean.TRUE ) {
                visible = objs;
            } else {
                hidden = objs;
            }
            Visibility.setVisibility(MerlinApp.getApp().getData(), visible, hidden, true);
        }
    }

    /**
     * Ties a three-state check box to a Boolean property. State 2 is the mixed state that
     * initFromProp sets when the objects disagree, and nothing is written while the box shows it.
     */
    private static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox> {
        public BoolPropConnection(Object prop, guiMultiStateCheckBox ck) {
            super(prop, ck);

            ck.addItemListener(this);
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, guiMultiStateCheckBox guiBox) {
            if ( guiBox.getState() != 2 ) {
                Boolean val = null;
                // md is obtained only for the assertion. The write itself goes through
                // setPropRecursive, which undoes per leaf when composites hold mixed values.
                MerlinData md = Composite.getDomain(objs);
                assert md != null;
                val = guiBox.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                setPropRecursive(Intl.__("Set Property"), prop, objs, val, this);
            }
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            Composite.setProperty(prop, (Boolean) val, objs);
        }

        /**
         * A uniform Boolean becomes state 1 or 0. Any other value, such as a NON_UNIFORM marker,
         * becomes state 2. The mode is set to 0 in both cases.
         */
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, guiMultiStateCheckBox ck) {
            Object val = Composite.getProperty(prop, objs);
            if ( val instanceof Boolean ) {
                ck.setMode(0);
                if ( ((Boolean) val).booleanValue() ) {
                    ck.setState(1);
                } else {
                    ck.setState(0);
                }
            } else {
                ck.setMode(0);
                ck.setState(2);
            }
        }
    }

    /**
     * A text-field connection for the NAME property, built on TextPropConnection.
     */
    private static class NamePropConnection extends TextPropConnection {
        public NamePropConnection(guiTextField tf) {
            super(NamedMerlinObj.NAME, tf);
        }

        protected void setProp(MerlinData md, Object prop, Collection<ICompElement> objs, String val) {
            RenameAction.rename(md, objs, val);
        }
    }

    /**
     * Besides Enter, which the base class binds, edits are committed on a non-temporary focus loss
     * through the focus listener. The key listener methods do nothing.
     */
    private static class TextPropConnection extends APropConnection<guiTextField> {
        public TextPropConnection(Object prop, guiTextField tf) {
            super(prop, tf);

            tf.addFocusListener(this);
            tf.addKeyListener(this);
        }

        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, guiTextField cmp) {
            // Values that are not Strings, such as a mixed marker, show as empty text. The caret
            // goes to position 0 so the start of a long value stays in view. The modified flag is
            // cleared so a reload never counts as an edit.
            Object val = Composite.getProperty(prop, objs);
            if ( val instanceof String ) {
                cmp.setValue((String) val);
                cmp.setCaretPosition(0);
            } else {
                cmp.setText("");
            }

            cmp.setModified(false);
        }

        /**
         * Nothing is written for empty text, unmodified text or text that fails validation, so
         * clearing the field leaves the property alone. The text is selected afterwards in every
         * case.
         */
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, guiTextField cmp) {
            String text = cmp.getText();
            if ( !text.isEmpty() && cmp.isModified() && cmp.validateData(false, true) ) {
                MerlinData md = Composite.getDomain(objs);
                assert md != null;
                setProp(prop, objs, cmp.getValue());
                cmp.setModified(false);
            }
            cmp.selectAll();
        }

        /**
         * One Undo group records the old values of prop on exactly these objects and then sets the
         * new value on all of them.
         */
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            MerlinData md = Composite.getDomain(objs);
            Undo.begin(Intl.__("Set Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, val, objs);
            Undo.end(md);
        }
    }

    /**
     * d_type decides which property values can be shown. Anything else, such as a mixed marker,
     * clears the field to null. Empty input is allowed so a blank field can stand for "values
     * differ".
     */
    private static class NumberPropConn<NT> extends APropConnection<guiValueField<NT>> {
        private final Class<NT> d_type;

        public NumberPropConn(Object prop, guiValueField<NT> fld, Class<NT> type) {
            super(prop, fld);

            d_type = type;

            fld.setEmptyAllowed(true);
            fld.addFocusListener(this);
            fld.addKeyListener(this);
        }

        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, guiValueField<NT> fld) {
            Object val = Composite.getProperty(prop, objs);
            initFromVal(val, fld);
        }

        /**
         * A value of the wrong type shows as an empty field instead of failing a cast.
         */
        public void initFromVal(Object val, guiValueField<NT> fld) {
            if ( d_type.isInstance(val) ) {
                fld.setValue(d_type.cast(val));
            } else {
                fld.setValue(null);
            }
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            MerlinData md = Composite.getDomain(objs);
            assert md != null;

            Undo.begin(Intl.__("Set Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, val, objs);
            Undo.end(md);
        }

        /**
         * A valid, non-empty field is written and then reloaded from the model, so the field shows
         * what was actually stored. A valid blank field writes nothing. On invalid input the field
         * is set to its own getValue(). The text is selected in every case.
         */
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, guiValueField<NT> fld) {
            if ( fld.validateData(false, true) ) {
                if ( fld.getValue() != null ) {
                    setProp(prop, objs, (Object) fld.getValue());
                    initFromProp(prop, objs, fld);
                }
            } else {
                fld.setValue(fld.getValue());
            }

            fld.selectAll();
        }
    }

    /**
     * The raw cast adapts the integer field to guiValueField<Integer>. DoublePropConn and
     * UDPropConnection below do the same for their types.
     */
    private static class IntPropConn extends NumberPropConn<Integer> {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public IntPropConn(Object prop, guiIntField fld) {
            super(prop, (guiValueField) fld, Integer.class);
        }
    }

    private static class DoublePropConn extends NumberPropConn<Double> {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public DoublePropConn(Object prop, guiDoubleField fld) {
            super(prop, (guiValueField) fld, Double.class);
        }
    }

    private static class UDPropConnection extends NumberPropConn<UnitDouble> {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public UDPropConnection(Object prop, guiUnitDoubleField fld) {
            super(prop, (guiValueField) fld, UnitDouble.class);
        }
    }

    /**
     * For properties stored as a plain Double in a fixed storage unit. On read a Double is wrapped
     * as a UnitDouble in that unit. On write a UnitDouble is converted back to a number in that
     * unit. DoorSect uses meters, so a stored 0.9 shows as 0.9 m, and an entry in another length
     * unit is stored as its value in meters.
     */
    private static class UD2PPropConnection extends UDPropConnection {
        private Unit d_storageUnit;

        public UD2PPropConnection(Object prop, guiUnitDoubleField fld, Unit storageUnit) {
            super(prop, fld);

            d_storageUnit = storageUnit;
        }

        @Override
        public void initFromVal(Object val, guiValueField<UnitDouble> fld) {
            if ( val instanceof Double ) {
                Double dval = (Double) val;
                UnitDouble ud = new UnitDouble(dval, d_storageUnit);
                val = ud;
            }
            super.initFromVal(val, fld);
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            if ( val instanceof UnitDouble ) {
                val = ((UnitDouble) val).getValue(d_storageUnit);
            }
            super.setProp(prop, objs, val);
        }
    }

    /**
     * Holds one property key, one control and the objects currently bound. Subclasses supply three
     * pieces: initFromProp copies the model into the control, setProp(…, T) reads the control and
     * decides whether to write, and setProp(…, Object) does the actual write.
     */
    public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection {
        private static final int TYPE_DELAY = 200;

        private Object d_prop;

        private T d_cmp;

        private Collection<ICompElement> d_objs;

        private Action d_listenerAction;

        public APropConnection(Object prop, T control) {
            super();

            d_prop = prop;
            d_cmp = control;

            d_listenerAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onControlChanged();
                }
            };

            // The binding uses the control's default input map, so Enter commits the edit while
            // the control has focus.
            KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            d_cmp.getInputMap().put(ks, "enter");
            d_cmp.getActionMap().put("enter", d_listenerAction);
        }

        public T getControl() {
            return d_cmp;
        }

        public Collection<ICompElement> getObjs() {
            return d_objs;
        }

        /**
         * True before the first bind, when d_objs is null, and after release, when it is an empty
         * list. Edits and reloads are ignored in both cases.
         */
        protected boolean isDataEmpty() {
            return d_objs == null || d_objs.isEmpty();
        }

        public abstract void setProp(Object prop, Collection<ICompElement> objs, Object val);

        public abstract void setProp(Object prop, Collection<ICompElement> objs, T cmp);

        public abstract void initFromProp(Object prop, Collection<ICompElement> objs, T cmp);

        @Override
        public void keyPressed(KeyEvent e) {
        }

        /**
         * Skips the write when nothing is bound, or when a Modifiable control reports no change.
         * This stops a focus loss right after loading from writing the loaded value back.
         */
        @Override
        public void onControlChanged() {
            if ( isDataEmpty() || (d_cmp instanceof Modifiable && !((Modifiable) d_cmp).isModified()) ) {
                return;
            }

            MerlinData md = MerlinApp.getApp().getData();

            // The write is bracketed by pauseUpdates and resumeUpdates on the application's data.
            // The control is then marked unmodified so the next focus loss does not repeat the
            // write.
            md.pauseUpdates();
            setProp(d_prop, d_objs, d_cmp);
            md.resumeUpdates();

            if ( d_cmp instanceof Modifiable ) {
                ((Modifiable) d_cmp).setModified(false);
            }
        }

        /**
         * Every event batch reloads the control from the model while objects are bound, whether or
         * not this property changed.
         */
        @Override
        public void update(Events arg) {
            if ( isDataEmpty() ) {
                return;
            }

            initFromProp(d_prop, d_objs, d_cmp);
        }

        /** May be called from worker thread for loading an initial selection.
         */
        @Override
        public void bind(Collection<ICompElement> objs) {
            // The objects are stored at once, but loading is posted to the event thread. The
            // queued run reads d_objs when it executes, so a rebind or release before then wins.
            // After a release the queued load returns early.
            d_objs = objs;

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if ( isDataEmpty() ) {
                        return;
                    }
                    initFromProp(d_prop, d_objs, d_cmp);
                }
            });
        }

        /**
         * An empty list, rather than null, makes isDataEmpty true and keeps later getObjs callers
         * from seeing null.
         */
        @Override
        public void release() {
            d_objs = Collections.emptyList();
        }
    }

    /**
     * Item events, action events and non-temporary focus losses all lead to onControlChanged. The
     * key methods are empty because Enter is handled by the key binding in APropConnection.
     */
    public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver {
        public abstract void onControlChanged();

        @Override
        public void itemStateChanged(ItemEvent e) {
            onControlChanged();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Temporary focus losses are ignored. Swing marks a loss as temporary when focus
            // briefly leaves the window, for example, so such a loss commits nothing.
            if ( e.isTemporary() ) {
                return;
            }

            onControlChanged();
        }

        @Override
        public void keyPressed(KeyEvent event) {
        }

        @Override
        public void keyReleased(KeyEvent event) {
        }

        @Override
        public void keyTyped(KeyEvent event) {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            onControlChanged();
        }
    }

    /**
     * bind starts editing a collection of objects, release stops it, and update (from
     * IEventObserver) reloads on data events.
     */
    public static interface IPropConnection extends IEventObserver {
        void bind(Collection<ICompElement> data);

        void release();
    }

    /**
     * Edits the floor-sort options stored on MerlinData instead of any selected object. Its
     * connections therefore override isDataEmpty to return false, ignore the objects passed in,
     * and read and write d_md.floorSortOptions directly.
     */
    private static class FloorSortPnl extends AEditorPanel {
        private final MerlinData d_md;

        private final guiCheckBox d_autoCreateFloorsCB;

        private final guiUnitDoubleField d_autoFloorDistFld;

        private final guiCheckBox d_autoSortCompsCB;

        public FloorSortPnl(MerlinData md) {
            d_md = md;

            d_autoCreateFloorsCB = new guiCheckBox(Intl.__("Automatically create floors"));
            guiUtil.setLongTooltip(
                    d_autoCreateFloorsCB,
                    Intl.__("Automatically create new floors when adding/modifying egress\n" +
                            "components if they are outside the <b>Floor height</b> of the previous floor."));

            guiLabel lbl = new guiLabel(Intl.__("Floor height:"));
            lbl.setToolTipText(Intl.__("The minimum distance between floors to automatically create a new floor."));
            d_autoFloorDistFld = new MerlinUDF(0);

            d_autoSortCompsCB = new guiCheckBox(Intl.__("Auto sort egress components"));
            guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.__("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
                                                              "into appropriate floors."));

            // The distance field's preferred height is matched to the check box height minus two
            // pixels so the rows line up.
            d_autoFloorDistFld.setPreferredSize(new Dimension(d_autoFloorDistFld.getPreferredSize().width,
                    d_autoCreateFloorsCB.getPreferredSize().height - 2));

            LinkStatus.link2(d_autoCreateFloorsCB, lbl, d_autoFloorDistFld);
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, lbl, d_autoFloorDistFld);

            addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

            guiLabel createLbl = new guiLabel(Intl.__("Floor Creation/Sorting"));
            createLbl.setFont(createLbl.getFont().deriveFont(Font.BOLD));
            GridBagHelper hlp = new GridBagHelper(this);
            hlp.d_rowSpace = 1;
            hlp.addRow(createLbl, 2);
            hlp.indent();
            hlp.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            hlp.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            hlp.indent();
            hlp.addRow(lbl, d_autoFloorDistFld);
            hlp.finalizeRows();
        }

        /**
         * Reloads the controls only for batches that affect FloorSort. Other events leave the
         * options as shown.
         */
        @Override
        public void update(Events events) {
            if ( !events.isAffected(FloorSort.class) ) {
                return;
            }

            super.update(events);
        }

        /**
         * The semaphore is a non-blocking guard against re-entry. While initFromProp holds it,
         * setSelected fires the item listener, which leads back to setProp. setProp then fails
         * tryAcquire and returns, so loading never writes the value back. Writes that trigger an
         * immediate reload are skipped the same way.
         */
        private class BoolConn extends APropConnection<guiCheckBox> {
            private final Semaphore d_lock = new Semaphore(1);

            public BoolConn(Object prop, guiCheckBox cb) {
                super(prop, cb);

                cb.addItemListener(this);
            }

            @Override
            protected boolean isDataEmpty() {
                return false;
            }

            @Override
            public void initFromProp(Object prop, Collection<ICompElement> objs, guiCheckBox cmp) {
                if ( !d_lock.tryAcquire() ) {
                    return;
                }
                cmp.setSelected((Boolean) d_md.floorSortOptions.get((FloorSort.Prop) prop));
                d_lock.release();
            }

            @Override
            public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
                if ( !d_lock.tryAcquire() ) {
                    return;
                }
                // Undo.insertUndoEntry_restore records the whole options object, so undo restores
                // every floor-sort option together.
                Undo.begin(Intl.__("Set Property"));
                Undo.insertUndoEntry_restore(d_md, d_md.floorSortOptions);
                d_md.floorSortOptions.set((FloorSort.Prop) prop, (Boolean) val);
                Undo.end(d_md);
                d_lock.release();
            }

            @Override
            public void setProp(Object prop, Collection<ICompElement> objs, guiCheckBox guiBox) {
                setProp(prop, objs, Boolean.valueOf(guiBox.isSelected()));
            }
        }

        /**
         * Works like BoolConn but stores a UnitDouble, with the same semaphore guard around
         * loading and writing.
         */
        private class UDConn extends UDPropConnection {
            private final Semaphore d_lock = new Semaphore(1);

            public UDConn(Object prop, guiUnitDoubleField fld) {
                super(prop, fld);
            }

            @Override
            public void initFromProp(Object prop, Collection<ICompElement> objs, guiValueField<UnitDouble> fld) {
                if ( !d_lock.tryAcquire() ) {
                    return;
                }
                UnitDouble val = (UnitDouble) d_md.floorSortOptions.get((FloorSort.Prop) prop);
                initFromVal(val, fld);
                d_lock.release();
            }

            @Override
            public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
                if ( !d_lock.tryAcquire() ) {
                    return;
                }
                Undo.begin(Intl.__("Set Property"));
                Undo.insertUndoEntry_restore(d_md, d_md.floorSortOptions);
                d_md.floorSortOptions.set((FloorSort.Prop) prop, (UnitDouble) val);
                Undo.end(d_md);
                d_lock.release();
            }

            @Override
            protected boolean isDataEmpty() {
                return false;
            }
        }
    }

    /**
     * Detaches every item and action listener from a combo box when constructed, and restore
     * re-adds them in their original order. This lets code change a combo's selection or filter
     * without firing edits. Every construction must be followed by restore, or the combo stays
     * silent.
     */
    private static class ListenerStripper {
        private final JComboBox d_cb;

        private final ItemListener[] d_listeners;

        private final ActionListener[] d_actionListeners;

        public ListenerStripper(JComboBox cb) {
            d_cb = cb;

            d_listeners = cb.getItemListeners();
            for ( ItemListener listener : d_listeners ) {
                cb.removeItemListener(listener);
            }

            d_actionListeners = cb.getActionListeners();
            for ( ActionListener listener : d_actionListeners ) {
                cb.removeActionListener(listener);
            }
        }

        public void restore() {
            for ( ItemListener listener : d_listeners ) {
                d_cb.addItemListener(listener);
            }

            for ( ActionListener listener : d_actionListeners ) {
                d_cb.addActionListener(listener);
            }
        }
    }

    /**
     * Edits go through a private item listener that reacts only to SELECTED events, not to
     * DESELECTED ones. It defers onControlChanged to a later event-thread turn, so the write runs
     * after the combo has finished updating.
     */
    private static class ComboPropConn<T extends IMerlinObj> extends APropConnection<guiComboBox<T>> {
        public ComboPropConn(Object prop, guiComboBox<T> cb) {
            super(prop, cb);

            cb.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if ( e.getStateChange() == ItemEvent.SELECTED ) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                onControlChanged();
                            }
                        });
                    }
                }
            });
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, guiComboBox<T> cb) {
            // Listeners are stripped while the model value is selected, so loading does not fire
            // the listener and write the value straight back.
            ListenerStripper stripper = new ListenerStripper(cb);

            Object val = Composite.getProperty(prop, objs);
            // When the objects disagree or do not support the property, the combo shows no
            // selection.
            if ( (val == ICompElement.NON_UNIFORM) || (val == ICompElement.NOT_SUPPORTED) ) {
                cb.setSelectedItem(null);
            } else {
                ((guiComboBox) cb).setSelectedItem(val);
            }

            stripper.restore();
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            MerlinData md = Composite.getDomain(objs);
            assert md != null;
            Undo.begin(Intl.__("Set Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, val, objs);
            Undo.end(md);
        }

        /**
         * A selected index below zero means nothing is chosen, and nothing is written. After a
         * write the combo reloads from the model.
         */
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, guiComboBox<T> cb) {
            if ( cb.getSelectedIndex() < 0 ) {
                return;
            }
            Object val = cb.getSelectedItem();
            setProp(prop, objs, val);
            initFromProp(prop, objs, cb);
        }
    }

    /**
     * Edits an elevator's floor priority through a PriorityChooser. Changes come in through the
     * chooser's Observable rather than through Swing listeners.
     */
    private static class ElevatorPriorityConn extends APropConnection<PriorityChooser<Floor>> {
        public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser) {
            super(prop, chooser);

            getControl().getComm().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    onControlChanged();
                }
            });
        }

        /**
         * The chooser hides every floor not in the bound objects' SERVABLE_FLOORS set. If that
         * property is not a uniform Set, the set is empty and every floor is hidden. A priority
         * that is not a List loads as null.
         */
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, PriorityChooser<Floor> chooser) {
            Object availObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
            @SuppressWarnings("unchecked")
            final Set<Floor> avail = availObj instanceof Set ? (Set<Floor>) availObj : Collections.<Floor>emptySet();
            chooser.setFilter(new IObjectFilter<Floor>() {
                @Override
                public boolean shouldFilter(Floor obj) {
                    return !avail.contains(obj);
                }
            });

            Object priority = Composite.getProperty(prop, objs);
            @SuppressWarnings("unchecked")
            List<Floor> list = priority instanceof List<?> ? (List<Floor>) priority : null;
            chooser.setPriority(list);
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, PriorityChooser<Floor> chooser) {
            // Cut the priority after the last floor that is followed by a higher one;
            // a purely top-down order is stored as an empty priority.
            List<Floor> priority = chooser.getPriority();
            if ( priority == null ) {
                return;
            }

            // Worked example with working Z values: [10, 30, 20, 0] sets lastgood to 1 at i=0 (10
            // < 30), and later pairs never rise. Since 1 < 3, the stored list is subList(0, 1),
            // which is [10]. For [30, 20, 10] nothing rises, so lastgood stays 0 and the list
            // becomes empty. For [10, 20] lastgood is 1, equal to size - 1, so the whole list is
            // kept.
            int lastgood = 0; // Last good index.
            for ( int i = 0; i < priority.size() - 1; i++ ) {
                Floor ithfloor = priority.get(i);
                Floor nextfloor = priority.get(i + 1);
                if ( ithfloor.getWorkingZ().compareTo(nextfloor.getWorkingZ()) < 0 ) {
                    lastgood = (i + 1);
                }
            }

            if ( lastgood == 0 ) {
                priority = Collections.emptyList();
            } else if ( lastgood < priority.size() - 1 ) {
                priority = priority.subList(0, lastgood);
            }

            setProp(prop, objs, priority);
            initFromProp(prop, objs, chooser);
        }

        /**
         * The write uses the application's data for the undo entry, not the domain of the objects,
         * and labels its Undo group separately.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object priority) {
            List<Floor> floorPriority = (List<Floor>) priority;
            MerlinData md = MerlinApp.getApp().getData();

            Undo.begin(Intl.__("Edit Floor Priority"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, floorPriority, objs);
            Undo.end(md);
        }
    }

    /**
     * Edits the discharge floor of elevators. The combo lists only floors that every bound
     * elevator can serve, and a change can also recalculate floor timing.
     */
    private static class ElevatorDischargeConn extends ComboPropConn<Floor> {
        public ElevatorDischargeConn(Object prop, guiComboBox<Floor> cb) {
            super(prop, cb);
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, guiComboBox<Floor> cb) {
            Set<Floor> availFloors = null;
            // The first elevator seeds the set and each later one shrinks it with retainAll.
            // Example: servable floors {1,2,3} and {2,3,4} leave {2,3}.
            for ( Elevator el : getElevators(objs) ) {
                Collection<Floor> servFloors = el.getServableFloors();
                if ( availFloors == null ) {
                    availFloors = new IdentityHashSet<Floor>(servFloors);
                } else {
                    availFloors.retainAll(servFloors);
                }
            }

            final Set<Floor> avail = availFloors;
            // The filter is set with listeners stripped so that rebuilding the combo's list fires
            // no edit. super.initFromProp then selects the model value with its own stripping.
            ListenerStripper stripper = new ListenerStripper(cb);
            ((MerlinComboBox) cb).setFilter(new IObjectFilter<Floor>() {
                @Override
                public boolean shouldFilter(Floor obj) {
                    return !avail.contains(obj);
                }
            });
            stripper.restore();

            super.initFromProp(prop, objs, cb);
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            MerlinData md = Composite.getDomain(objs);
            // Are we going to update the level data?
            ITimingModel tm = null;
            // Yes asks for a timing model in a dialog seeded with the last one used. Cancelling
            // that dialog abandons the whole change. No writes the floor without recalculating.
            // Cancel, or closing the prompt, writes nothing.
            int res = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                    Intl.__("Would you like to re-calculate the floor pickup/discharge times?"), Intl
                            .__("Re-calculate Floor Timing?"), JOptionPane.YES_NO_CANCEL_OPTION);
            if ( res == JOptionPane.YES_OPTION ) {
                // go get a timing model:
                guiDialog dlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.__("Elevator Timing"), 9);
                NewElevatorDlg.TimingPnl panel = new NewElevatorDlg.TimingPnl();
                dlg.getDialogPane().add(panel);
                ITimingModel init = CreateElevator.getLastTimingModel();
                panel.load(init);
                if ( dlg.doModal() != 1 ) {
                    // User cancelled, bail on the whole change.
                    return;
                }
                tm = panel.save();
            } else if ( res != JOptionPane.NO_OPTION ) {
                return;
            }

            // The floor write and the timing redistribution share one outer Undo group. The base
            // write opens its own group inside it.
            Undo.begin(Intl.__("Set Discharge Floor"));
            super.setProp(prop, objs, val);

            // Recalculate the floor times if asked to.
            if ( tm != null ) {
                for ( Elevator elevator : filter(objs, Elevator.class) ) {
                    CreateElevator.distributeFloorTimes(md, elevator, tm);
                }
            }
            Undo.end(md);
        }
    }

    /**
     * Shows the discharge floor, the floor priority, and a button that edits per-floor level data
     * for all bound elevators at once. d_objs holds the elevators for the button's handler.
     */
    private static class ElevatorLevelPnl extends ElevatorPnl {
        private Set<Elevator> d_objs;

        public ElevatorLevelPnl() {
            BasicFloorComboBox dis = new BasicFloorComboBox(MerlinApp.getApp().getData());
            addConnection(new ElevatorDischargeConn(Elevator.PROP_DISCHARGE_FLOOR, dis));

            JButton btn = new JButton(Intl.__("Edit..."));
            btn.addActionListener(new LevelActionListener());

            MerlinData md = MerlinApp.getApp().getData();
            PriorityChooser<Floor> priCh = new PriorityChooser<Floor>(md, Intl.__("Floor Priority"), Intl.__("top-down"),
                    md.floors, Floor.class, null);
            // The chooser sorts floors highest working Z first, since o2 is compared with o1.
            priCh.setSorter(new Comparator<Floor>() {
                @Override
                public int compare(Floor o1, Floor o2) {
                    return o2.getWorkingZ().compareTo(o1.getWorkingZ());
                }

            });
            addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priCh));

            GridBagHelper helper = new GridBagHelper(this);
            helper.d_rowSpace = 1;
            helper.addRow(Intl.__("Discharge Floor:"), dis);
            helper.addRow(Intl.__("Floor Priority:"), priCh);
            helper.addRow(Intl.__("Level Data:"), btn);
        }

        /**
         * Elevators are gathered for the button handler, and then ElevatorPnl.bind narrows the
         * connections to the same elevators.
         */
        @Override
        public void bind(Collection<ICompElement> objs) {
            d_objs = getElevators(objs);

            super.bind(objs);
        }

        @Override
        public void release() {
            d_objs = Collections.emptySet();

            super.release();
        }

        private class LevelActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                MerlinData md = MerlinApp.getApp().getData();
                // Merges level data per floor across elevators. A floor keeps its data when every
                // elevator that has it agrees by equals. Any disagreement stores null for that
                // floor, and the continue keeps it null. Example: A and B both map floor 1 to x,
                // so x stays; if C maps it to y, floor 1 becomes null. A floor found on only some
                // elevators keeps their data.
                Map<Floor, Elevator.LevelData> map = new IdentityHashMap<Floor, Elevator.LevelData>();
                for ( Elevator elevator : d_objs ) {
                    Map<Floor, Elevator.LevelData> levelData = elevator.getLevelData();
                    for ( Map.Entry<Floor, Elevator.LevelData> entry : levelData.entrySet() ) {
                        Floor floor = entry.getKey();
                        Elevator.LevelData floorData = entry.getValue();
                        if ( !map.containsKey(floor) ) {
                            map.put(floor, floorData);
                        } else {
                            Elevator.LevelData exist = map.get(floor);
                            if ( exist == null ) {
                                continue;
                            }
                            if ( !exist.equals(floorData) ) {
                                map.put(floor, null);
                            }
                        }
                    }
                }
                ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(), map);
                // A result of 1 means the dialog was accepted. The single map returned by the
                // dialog is then passed to setLevelData on every elevator, inside one Undo group
                // and with data updates paused.
                if ( dlg.doModal() == 1 ) {
                    md.pauseUpdates();

                    Undo.begin(Intl.__("Edit Elevator Levels"));
                    Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);
                    Map<Floor, Elevator.LevelData> newData = dlg.getLevelData();
                    for ( Elevator elevator : d_objs ) {
                        elevator.setLevelData(newData);
                    }
                    Undo.end(md);

                    md.resumeUpdates();
                }
            }

        }
    }

    /**
     * Edits nominal load and the door open and close delays. Each is a UnitDouble property written
     * through UDPropConnection.
     */
    private static class ElevatorDataPnl extends ElevatorPnl {
        public ElevatorDataPnl() {
            MerlinUDF load = new MerlinUDF(9);
            load.setToolTipText(Intl.__("The approximate number of people in a full load."));
            addConnection(new UDPropConnection(Elevator.PROP_NOMINAL_LOAD, load));

            MerlinUDF odelay = new MerlinUDF(1);
            odelay.setToolTipText(Intl.__("The minimum time an elevator door stays open on a pickup floor."));
            addConnection(new UDPropConnection(Elevator.PROP_OPEN_DELAY, odelay));

            MerlinUDF cdelay = new MerlinUDF(1);
            cdelay.setToolTipText(Intl.__("The door closing delay after the last occupant goes through on a pickup floor."));
            addConnection(new UDPropConnection(Elevator.PROP_CLOSE_DELAY, cdelay));

            GridBagHelper helper = new GridBagHelper(this);
            helper.d_rowSpace = 1;

            helper.addRow(Intl.__("Nominal Load:"), load);
            helper.addRow(Intl.__("Open Delay:"), odelay);
            helper.addRow(Intl.__("Close Delay:"), cdelay);
        }
    }

    /**
     * Bound elevator sections see only elevators, taken directly from the selection or from inside
     * selected composites, never the composites themselves.
     */
    private static class ElevatorPnl extends AEditorPanel {
        @Override
        public void bind(Collection<ICompElement> objs) {
            super.bind((Collection) getElevators(objs));
        }
    }

    /**
     * Lets the user choose the active floor's working geometry group. The list is an "<Add
     * New...>" entry, a separator, and then the groups under the active floor, including the floor
     * itself. Choosing a group writes the working group, and choosing the entry starts creating a
     * new group instead.
     */
    private static class EgressNodeComboModel extends NodeComboModel<GeomComposite> {
        /**
         * Computed once when the class loads. setSelectedItem compares by identity, so only this
         * exact instance triggers group creation.
         */
        private static final String NEW_GROUP_ITEM = Intl.__("<Add New...>");

        private final MerlinData d_data;

        private final ListDataListener d_listener;

        public EgressNodeComboModel(MerlinData data) {
            super(data, GeomComposite.class, new RootFinder());

            d_data = data;

            // Fires when the model's contents change, which includes a new selected node. The
            // working-group change runs as a worker operation, under the data's write lock and in
            // its own Undo group, and reads the selected node from the model when it runs.
            d_listener = new ListDataListener() {
                @Override
                public void contentsChanged(final ListDataEvent e) {
                    d_data.pushWorkerOp(new Runnable() {
                        @Override
                        public void run() {
                            d_data.beginWrite();
                            try {
                                Undo.begin(Intl.__("Change Working Group"));

                                @SuppressWarnings("unchecked")
                                NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>) e.getSource();
                                SetWorkingGroup.setWorkingGroup(d_data, d_data.activeFloor(), model.getSelectedNode());

                                Undo.end(d_data);
                            } finally {
                                d_data.endWrite();
                            }
                        }
                    });
                }

                @Override
                public void intervalAdded(ListDataEvent e) {
                }

                @Override
                public void intervalRemoved(ListDataEvent e) {
                }
            };

            d_data.getEvents().addObserver(this);
        }

        @Override
        protected Collection<?> getObjects() {
            Collection<?> coll = super.getObjects();
            // The capacity leaves room for the two extra leading entries.
            List<Object> objList = new ArrayList<Object>(coll.size() + 2);
            objList.add(NEW_GROUP_ITEM);
            objList.add(new JSeparator(JSeparator.HORIZONTAL));
            objList.addAll(coll);
            return objList;
        }

        @Override
        public void setSelectedItem(Object obj) {
            // Picking the entry starts NewGroup.addNewGroup on the worker with the active floor.
            // The model's own selection is left unchanged.
            if ( obj == NEW_GROUP_ITEM ) {
                d_data.pushWorkerOp(new Runnable() {
                    @Override
                    public void run() {
                        Floor floor = d_data.floors.getActive();
                        NewGroup.addNewGroup(MerlinApp.getApp(), d_data, Arrays.asList(floor), floor);
                    }
                });
            } else {
                super.setSelectedItem(obj);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void update(Events events) {
            // The listener is detached while the model refreshes from events and reselects the
            // working group, so those programmatic changes do not write the working group back. It
            // is re-attached at the end.
            removeListDataListener(d_listener);

            super.update(events);

            boolean activeFloorChanged = false;
            for ( EventChannel chan : (Set<EventChannel>) (Set<?>) events.getAffectedChannels(FloorComposite.class) ) {
                if ( chan.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED) ) {
                    activeFloorChanged = true;
                    break;
                }
            }

            boolean workingGroupChanged = false;
            for ( EventChannel chan : (Set<EventChannel>) (Set<?>) events.getAffectedChannels(Floor.class) ) {
                if ( chan.hasChangedObjs(Floor.WORKING_GROUP_CHANGED) ) {
                    workingGroupChanged = true;
                    break;
                }
            }

            // Only a change of active floor or of working group moves the selection to the active
            // floor's current working geometry group.
            if ( activeFloorChanged || workingGroupChanged ) {
                setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
            }

            addListDataListener(d_listener);
        }

        /**
         * The active floor is the only root, and it is listed as a choice too.
         */
        private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite> {
            @Override
            public Collection<? extends GeomComposite> getRoots(MerlinData data) {
                return Arrays.asList(data.activeFloor());
            }

            @Override
            public boolean includeRoot() {
                return true;
            }
        }
    }

    /**
     * Shown only when nothing is selected. It lets the user pick the group that new egress
     * components go into.
     */
    private static class NewCompGroupPnl extends AEditorPanel {
        private final MerlinData d_md;

        private final NodeComboBox<GeomComposite> d_nodeCB;

        private final guiLabel d_nodeLbl;

        public NewCompGroupPnl(MerlinData md) {
            d_md = md;

            NodeComboModel<GeomComposite> model = new EgressNodeComboModel(md);
            d_nodeCB = new NodeComboBox<GeomComposite>(model);
            Dimension d = d_nodeCB.getPreferredSize();
            // A preferred width under 300 is replaced by 120. For example, 250 becomes 120, while
            // 350 stays as it is.
            if ( d.width < 300 ) {
                d.width = 120;
                d_nodeCB.setPreferredSize(d);
            }
            adjustHeight(d_nodeCB);
            d_nodeLbl = new guiLabel(Intl.__("Group:"));

            guiLabel newCompLbl = new guiLabel(Intl.__("New Egress Components"));
            newCompLbl.setFont(newCompLbl.getFont().deriveFont(Font.BOLD));

            GridBagHelper hlp = new GridBagHelper(this, false);
            hlp.d_rowSpace = 1;
            hlp.addRow(newCompLbl, GridBagHelper.REMAINING);
            hlp.addIdentRow(d_nodeLbl, d_nodeCB);
            hlp.finalizeRows();
        }

        /**
         * The group chooser and its label are disabled while the AUTO_SELECT_FLOOR option is true.
         */
        private void updateEnabledStatus() {
            boolean enable = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
            d_nodeLbl.setEnabled(enable);
            d_nodeCB.setEnabled(enable);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            super.bind(objs);

            updateEnabledStatus();
        }

        /**
         * This section has no connections, so it only re-evaluates the enabled state when a batch
         * affects FloorSort.
         */
        @Override
        public void update(Events events) {
            if ( events.isAffected(FloorSort.class) ) {
                updateEnabledStatus();
            }
        }
    }

    /**
     * Read-only totals of area and occupant count over the bound objects, including the leaves
     * inside composites, plus the density derived from them. Totals are computed on a new thread
     * per bind or update. The thread stored in d_lastUpdaterThread is the only one allowed to
     * publish; older threads notice that and stop.
     */
    private static class RoomSect extends AEditorPanel {
        private guiUnitDoubleField d_fldArea;

        private guiIntField d_fldOccs;

        private guiUnitDoubleField d_fldDens;

        /* Volatile so the updater threads see the latest started thread. */
        private volatile Thread d_lastUpdaterThread = null;

        public RoomSect() {
            guiLabel lblArea = new guiLabel(Intl.__("Area:"));
            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            guiLabel lblOccs = new guiLabel(Intl.__("Pers:"));
            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            guiLabel lblDens = new guiLabel(Intl.__("Density:"));
            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            guiPanel myPanel = new guiPanel(new GridBagLayout());

            int row = 0;
            GridBagUtil.add(myPanel, lblArea, 0, row, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(myPanel, d_fldArea, 1, row, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            ++row;
            GridBagUtil.add(myPanel, lblOccs, 0, row, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(myPanel, d_fldOccs, 1, row, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            ++row;
            GridBagUtil.add(myPanel, lblDens, 0, row, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(myPanel, d_fldDens, 1, row, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);

            addConnection(new Updater());
        }

        /**
         * Sums a UnitDouble property over the flattened leaves, skipping null and NOT_SUPPORTED
         * values. It returns null as soon as a newer updater replaces this thread, and a zero in
         * Unit.ONE when nothing was summed.
         */
        private UnitDouble accumulateUD(Object prop, Collection<ICompElement> objs) {
            UnitDouble accum = null;
            for ( ICompElement obj : MerlinUtil.flattenComposites(objs) ) {
                if ( d_lastUpdaterThread != Thread.currentThread() ) {
                    return null;
                }

                Object val = obj.getProperty(prop);
                if ( (val == null) || (val == ICompElement.NOT_SUPPORTED) ) {
                    continue;
                }

                UnitDouble coll = (UnitDouble) val;
                if ( coll == null ) {
                    continue;
                }
                if ( accum == null ) {
                    accum = coll;
                } else {
                    accum = accum.add(coll);
                }
            }
            if ( accum == null ) {
                accum = new UnitDouble(0.0, Unit.ONE);
            }
            return accum;
        }

        /**
         * Integer version of the sum. A superseded thread gets 0, which is harmless because run
         * checks the thread again before using the result.
         */
        private int accumulateInt(Object prop, Collection<ICompElement> objs) {
            int accum = 0;
            for ( ICompElement obj : MerlinUtil.flattenComposites(objs) ) {
                if ( d_lastUpdaterThread != Thread.currentThread() ) {
                    return 0;
                }

                Object val = obj.getProperty(prop);
                if ( (val == null) || (val == ICompElement.NOT_SUPPORTED) ) {
                    continue;
                }

                Integer coll = (Integer) val;
                if ( coll == null ) {
                    continue;
                }
                accum += coll;
            }
            return accum;
        }

        private class PropUpdater implements Runnable {
            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> objs) {
                d_elements = objs;
            }

            /**
             * The thread check after both sums guards the null or 0 that a superseded thread gets
             * back. Density is count divided by area in the unit system's unit 4, and is labelled
             * with its unit 3. For example, 50 people over 100 area units gives 0.5. An area of
             * zero gives Infinity or NaN by floating-point division. The three fields are set on
             * the event thread.
             */
            @Override
            public void run() {
                final UnitDouble areaQty, densQty;
                final int count;
                areaQty = accumulateUD(IEgressOccupiable.AREA, d_elements);
                count = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);

                if ( d_lastUpdaterThread != Thread.currentThread() ) {
                    return;
                }

                UnitSystem us = MerlinApp.getApp().getUnitSystem();
                final double areaInDisp = areaQty.getValue(us.getUnit(4));
                densQty = new UnitDouble(count / areaInDisp, us.getUnit(3));
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        d_fldArea.setValue(areaQty);
                        d_fldOccs.setValue(count);
                        d_fldDens.setValue(densQty);
                    }
                });
            }
        }

        /**
         * bind computes the totals at once. Every later event batch starts a fresh thread, and
         * release clears d_lastUpdaterThread so every running worker stops publishing.
         */
        private class Updater implements IPropConnection {
            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs) {
                d_objs = objs;
                update(null);
            }

            @Override
            public void release() {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }
    }

    /**
     * Shows the combined X, Y and Z extent of the selected geometry as read-only text in the unit
     * system's length unit.
     */
    private static class BoundsSect extends AEditorPanel {
        private guiTextField d_xBoundsFld;

        private guiTextField d_yBoundsFld;

        private guiTextField d_zBoundsFld;

        /* Volatile so the updater threads see the latest started thread. */
        private volatile Thread d_lastUpdaterThread = null;

        public BoundsSect() {
            super();
            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();

            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            guiLabel l_xBoundsLbl = new guiLabel("X Bounds:");
            guiLabel l_yBoundsLbl = new guiLabel("Y Bounds:");
            guiLabel l_zBoundsLbl = new guiLabel("Z Bounds:");
            guiPanel myPanel = new guiPanel(new GridBagLayout());

            add(myPanel, l_xBoundsLbl, 0, 0, 0, 0, 0, 0);
            add(myPanel, d_xBoundsFld, 1, 0, 0, 6, 0, 0);
            add(myPanel, l_yBoundsLbl, 0, 1, 3, 0, 0, 0);
            add(myPanel, d_yBoundsFld, 1, 1, 3, 6, 0, 0);
            add(myPanel, l_zBoundsLbl, 0, 2, 3, 0, 0, 0);
            add(myPanel, d_zBoundsFld, 1, 2, 3, 6, 0, 0);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);

            addConnection(new Updater());
        }

        /**
         * Grows one AABox with the bounds of each IGeomSource in objs and skips other objects.
         * Bounds are read as meters and converted to the display length. With two decimals, a
         * minimum x of 1.234 m and a maximum of 5 m, shown in meters, read "1.23 <unit>, 5.00
         * <unit>".
         */
        private void updateMinMax(Set<ICompElement> objs) {
            final AABox box = new AABox();
            if ( objs != null ) {
                for ( ICompElement cmp : objs ) {
                    if ( cmp instanceof IGeomSource ) {
                        box.add(((IGeomSource) cmp).getBounds());
                    }
                }
            }

            BaseUnit units = SI.METER;
            Point3d minPt = box.getMin();
            Point3d maxPt = box.getMax();

            final UnitDouble minX = new UnitDouble(minPt.x, units);
            final UnitDouble maxX = new UnitDouble(maxPt.x, units);
            final UnitDouble minY = new UnitDouble(minPt.y, units);
            final UnitDouble maxY = new UnitDouble(maxPt.y, units);
            final UnitDouble minZ = new UnitDouble(minPt.z, units);
            final UnitDouble maxZ = new UnitDouble(maxPt.z, units);

            Unit proper = MerlinApp.getApp().getUnitSystem().getLength();

            String xbounds = String.format("%1.2f %s, %1.2f %s", minX.getValue(proper), proper, maxX.getValue(proper), proper);
            String ybounds = String.format("%1.2f %s, %1.2f %s", minY.getValue(proper), proper, maxY.getValue(proper), proper);
            String zbounds = String.format("%1.2f %s, %1.2f %s", minZ.getValue(proper), proper, maxZ.getValue(proper), proper);

            d_xBoundsFld.setText(xbounds);
            d_yBoundsFld.setText(ybounds);
            d_zBoundsFld.setText(zbounds);
        }

        private class PropUpdater implements Runnable {
            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> objs) {
                d_elements = objs;
            }

            /**
             * Only the newest thread posts an update. The posted task reads the current selection
             * on the event thread instead of d_elements, so it reflects the selection at the time
             * it runs.
             */
            @Override
            public void run() {
                if ( d_lastUpdaterThread != Thread.currentThread() ) {
                    return;
                }

                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Set<ICompElement> selected = MerlinApp.getApp().getData().selection.getSelected(ICompElement.class);
                        updateMinMax(selected);
                    }
                });
            }
        }

        /**
         * Same threading scheme as the room section: bind runs an update at once, each update
         * replaces the latest thread, and release clears it.
         */
        private class Updater implements IPropConnection {
            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs) {
                d_objs = objs;
                update(null);
            }

            @Override
            public void release() {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }
    }

    /**
     * Edits the stair's tread rise and tread run as unit values, with the labels in column 0 and
     * the fields in column 1.
     */
    private static class StairSect extends AEditorPanel {
        public StairSect() {
            // add riser and tread distances with labels
            guiLabel l_riserLbl = new guiLabel(Intl.__("Riser:"));
            MerlinUDF r_riserFld = new MerlinUDF(6);
            addConnection(new UDPropConnection(EgressStair.TREAD_RISE, r_riserFld));

            guiLabel l_treadLbl = new guiLabel(Intl.__("Tread:"));
            MerlinUDF r_treadFld = new MerlinUDF(6);
            addConnection(new UDPropConnection(EgressStair.TREAD_RUN, r_treadFld));

            guiPanel myPanel = new guiPanel(new GridBagLayout());
            add(myPanel, l_riserLbl, 0, 0, 0, 0, 0, 0);
            add(myPanel, r_riserFld, 1, 0, 0, 6, 0, 0);
            add(myPanel, l_treadLbl, 0, 1, 6, 0, 0, 0);
            add(myPanel, r_treadFld, 1, 1, 6, 6, 0, 0);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);
        }
    }

    /**
     * Shows a corridor's slope both as a rise/run ratio and as an angle. Both fields are disabled,
     * so this section only displays the slope.
     */
    private static class RampSect extends AEditorPanel {
        public RampSect() {
            guiDoubleField sloperatiofield = new guiDoubleField();
            sloperatiofield.setEnabled(false);
            addConnection(new DoublePropConn(EgressCorridor.SLOPE, sloperatiofield));

            guiUnitDoubleField sloperiseangfield = new MerlinUDF(7);
            sloperiseangfield.setEnabled(false);
            addConnection(new SlopeAngleConn(sloperiseangfield));

            GridBagHelper helper = new GridBagHelper(this);
            helper.addRow(Intl.__("Incline Angle:"), sloperiseangfield);
            helper.addRow(Intl.__("Incline (rise/run):"), sloperatiofield);
        }

        /**
         * The angle is atan(ratio) in radians; for example, a ratio of 1.0 gives about 0.785 rad.
         * NaN passes through unchanged, so a missing slope stays NaN.
         */
        public static UnitDouble getSlopeAngle(double ratio) {
            if ( Double.isNaN(ratio) ) {
                return new UnitDouble(ratio, SI.RADIAN);
            }
            double value = Math.atan(ratio);
            return new UnitDouble(value, SI.RADIAN);
        }

        /**
         * Reads the same SLOPE property as the ratio field but turns a Double ratio into an angle
         * before display.
         */
        private static class SlopeAngleConn extends UDPropConnection {
            public SlopeAngleConn(guiUnitDoubleField fld) {
                super(EgressCorridor.SLOPE, fld);
            }

            @Override
            public void initFromVal(Object val, guiValueField<UnitDouble> fld) {
                if ( val instanceof Double ) {
                    val = getSlopeAngle(((Double) val).doubleValue());
                }

                super.initFromVal(val, fld);
            }
        }
    }

    /**
     * Edits the TIME property of Wait actions.
     */
    private static class WaitSect extends AEditorPanel {
        public WaitSect() {
            MerlinUDF fld = new MerlinUDF(1);
            addConnection(new UDPropConnection(Wait.TIME, fld));

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.addRow(Intl.__("Wait Time:"), fld);
        }
    }

    /**
     * Edits the set of rooms of GotoRooms actions through a RoomChooser.
     */
    private static class GotoRoomsSect extends AEditorPanel {
        public GotoRoomsSect() {
            RoomChooser ch = new RoomChooser(MerlinApp.getApp().getData());
            addConnection(new SetPropConnection<>(GotoRooms.PROP_ROOMS, ch));

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.addRow(Intl.__("Rooms:"), ch);
        }
    }

    /**
     * Edits the set of elevators of GotoElevators actions through an ElevatorChooser.
     */
    private static class GotoElevatorsSect extends AEditorPanel {
        public GotoElevatorsSect() {
            ElevatorChooser ch = new ElevatorChooser(MerlinApp.getApp().getData());
            addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, ch));

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.addRow(Intl.__("Elevators:"), ch);
        }
    }

    /**
     * Edits the arrival radius of GotoWaypoint actions.
     */
    private static class GotoWaypointSect extends AEditorPanel {
        public GotoWaypointSect() {
            MerlinUDF fld = new MerlinUDF(0);
            addConnection(new UDPropConnection(GotoWaypoint.PROP_ARRIVE_RADIUS, fld));

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.addRow(Intl.__("Arrival Radius:"), fld);
        }
    }

    /**
     * Offers the available actions in a drop-down button. It is enabled only when exactly one
     * behavior is involved and at most one action is selected.
     */
    private class BehaviorActionSect extends ABehaviorSect {
        private final Action[] d_availActions;

        public BehaviorActionSect(Action... availActions) {
            super();

            d_availActions = availActions;

            DropDownButton btn = new DropDownButton(d_availActions);

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.d_rowSpace = 1;
            hlp.addRow(btn);
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs) {
            super.updateBinding(objs);

            setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);

            // The tooltip is set on the shared Action objects, so it changes wherever those
            // actions appear. It reads "add" when no action is selected and "insert after the
            // current action" otherwise.
            if ( d_actions.isEmpty() ) {
                for ( Action action : d_availActions ) {
                    action.putValue(Action.SHORT_DESCRIPTION, Intl.__("Add a new action."));
                }
            } else {
                for ( Action action : d_availActions ) {
                    String msg = Intl.__("Insert a new action immediately after the current action.");
                    action.putValue(Action.SHORT_DESCRIPTION, msg);
                }
            }
        }
    }

    /**
     * Edits a Set-valued property through a SetChooser. Changes come in through the chooser's
     * Observable.
     */
    private static class SetPropConnection<T extends IMerlinObj> extends APropConnection<SetChooser<T>> {
        public SetPropConnection(Object prop, SetChooser<T> ch) {
            super(prop, ch);

            ch.getComm().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    onControlChanged();
                }
            });
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, SetChooser<T> cmp) {
            Object obj = Composite.getProperty(prop, objs);
            // A property that is not a uniform Set loads as null.
            cmp.setObjs(obj instanceof Set<?> ? (Set<T>) obj : null);
        }

        /**
         * A null set from the chooser writes nothing. Otherwise the old values are recorded and
         * the set is written in one "Edit Property" Undo group.
         */
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, SetChooser<T> cmp) {
            Set<T> val = cmp.getObjs();
            if ( val == null ) {
                return;
            }

            MerlinData md = Composite.getDomain(objs);
            assert md != null;

            Undo.begin(Intl.__("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            setProp(prop, objs, (Object) val);
            Undo.end(md);
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            Composite.setProperty(prop, val, objs);
        }
    }

    /**
     * Edits the behavior's initial-delay curve and its exits. It is enabled only when no actions
     * are selected, so the fields apply to whole behaviors.
     */
    private static class BehaviorPropSect extends ABehaviorSect {
        public BehaviorPropSect() {
            super();

            ExitChooser exCh = new ExitChooser(MerlinApp.getApp().getData());
            addConnection(new SetPropConnection<>(Behavior.PROP_EXITS, exCh));

            CompactCurvePnl curve = new CompactCurvePnl(Intl.__("Initial Delay"), 1);
            addConnection(new CurveConn(Behavior.PROP_INI_DELAY, curve));

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.d_rowSpace = 1;
            hlp.addRow(Intl.__("Initial Delay:"), curve, 1.0);
            hlp.addRow(Intl.__("Exits:"), exCh);
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs) {
            super.updateBinding(objs);

            setEnabled(d_actions.isEmpty());
        }
    }

    /**
     * Shows the name of the behavior and, when actions are selected, the name of the action, with
     * arrow buttons to step the selection to the previous or next action.
     */
    private static class BehaviorSect extends ABehaviorSect {
        private final guiLabel d_actionLbl;

        private final guiTextField d_behaviorFld;

        private final guiTextField d_actionFld;

        private final JButton d_leftBtn;

        private final JButton d_rightBtn;

        private final NamePropConnection d_behaviorConn;

        private final NamePropConnection d_actionConn;

        public BehaviorSect() {
            super();

            d_behaviorFld = new guiTextField();
            d_behaviorConn = new NamePropConnection(d_behaviorFld);
            addConnection(d_behaviorConn);

            d_actionFld = new guiTextField();
            d_actionConn = new NamePropConnection(d_actionFld);
            addConnection(d_actionConn);

            d_actionLbl = new guiLabel(Intl.__("Action:"));

            d_leftBtn = new BasicArrowButton(SwingConstants.WEST);
            d_rightBtn = new BasicArrowButton(SwingConstants.EAST);
            guiPanel pnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
            pnl.add(d_leftBtn);
            pnl.add(d_rightBtn);

            d_leftBtn.addActionListener(new ChangeAction(-1));
            d_rightBtn.addActionListener(new ChangeAction(1));

            GridBagHelper hlp = new GridBagHelper(this);
            hlp.d_rowSpace = 1;
            hlp.addRow(Intl.__("Behavior:"), d_behaviorFld, 2);
            hlp.addRow(d_actionLbl, d_actionFld, pnl);
        }

        /**
         * ABehaviorSect.bind first binds every connection, including the action-name one, to the
         * behaviors. This method then rebinds the action connection to the actions. Because
         * loading is deferred and reads the objects when it runs, the queued load for the action
         * field sees the actions.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        protected void updateBinding(Collection<ICompElement> objs) {
            super.updateBinding(objs);

            d_actionConn.bind((Collection) d_actions);
            d_behaviorConn.bind((Collection) d_behaviors);

            d_behaviorFld.setEnabled(d_actions.isEmpty());

            d_actionFld.setEnabled(!d_actions.isEmpty());
            d_actionFld.setVisible(!d_actions.isEmpty());

            d_actionLbl.setVisible(!d_actions.isEmpty());

            // The arrows appear only with one behavior that has more than one member and exactly
            // one selected action. Left is disabled at index 0 and right at the last index.
            boolean enabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
            d_leftBtn.setVisible(enabled);
            d_rightBtn.setVisible(enabled);

            if ( enabled ) {
                int index = getActionIndex();
                if ( index >= 0 ) {
                    d_leftBtn.setEnabled(index > 0);
                    d_rightBtn.setEnabled(index < getBehavior().getMembers().size() - 1);
                }
            }
        }

        /**
         * Position of the selected action among the behavior's IBehaviorAction members, or -1 if
         * it is not found.
         */
        private int getActionIndex() {
            int index = 0;
            for ( IBehaviorAction act : getBehavior().getMembers(IBehaviorAction.class) ) {
                if ( act == getAction() ) {
                    return index;
                }
                ++index;
            }
            return -1;
        }

        /**
         * Returns the action at the given position among IBehaviorAction members, or null when the
         * index is past the end.
         */
        private IBehaviorAction getAction(int index) {
            int i = 0;
            for ( IBehaviorAction act : getBehavior().<IBehaviorAction>getMembers(IBehaviorAction.class) ) {
                if ( i == index ) {
                    return act;
                }
                ++i;
            }
            return null;
        }

        private class ChangeAction implements ActionListener {
            private final int direction;

            public ChangeAction(int direction) {
                this.direction = direction;
            }

            /**
             * Adds the direction to the current index, ignores moves off either end, and replaces
             * the selection with the neighbouring action.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = getActionIndex() + direction;
                if ( index < 0 || index >= getBehavior().getMembers().size() ) {
                    return;
                }

                IBehaviorAction act = getAction(index);
                if ( act != null ) {
                    MerlinApp.getApp().getData().selection.set(act);
                }
            }
        }
    }

    /**
     * Narrows a selection of behaviors and actions. d_actions is a filtered view of the selected
     * actions. d_behaviors holds the selected behaviors plus the parent behavior of each selected
     * action, so two actions of one behavior give one behavior.
     */
    private static abstract class ABehaviorSect extends AEditorPanel {
        protected Collection<Behavior> d_behaviors;

        protected Collection<IBehaviorAction> d_actions;

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void bind(Collection<ICompElement> objs) {
            d_actions = new FilteredCollection<IBehaviorAction>(objs, IBehaviorAction.class);
            Set<Behavior> behaviors = new IdentityHashSet<Behavior>(new FilteredCollection<Behavior>(objs, Behavior.class));
            for ( IBehaviorAction action : new FilteredCollection<IBehaviorAction>(objs, IBehaviorAction.class) ) {
                Behavior behavior = (Behavior) MerlinApp.getApp().getData().hierarchy.getParent(action);
                behaviors.add(behavior);
            }
            d_behaviors = behaviors;

            // The connections are bound to the behaviors, not to the raw selection. Subclasses
            // then adjust controls, or rebind connections, in updateBinding.
            super.bind((Collection) d_behaviors);
            updateBinding(objs);
        }

        /**
         * Returns the first behavior in iteration order, or null when there are none. getAction
         * below works the same way for actions.
         */
        protected Behavior getBehavior() {
            return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next();
        }

        protected IBehaviorAction getAction() {
            return d_actions.isEmpty() ? null : d_actions.iterator().next();
        }

        protected void updateBinding(Collection<ICompElement> objs) {
        }
    }

    /**
     * Edits a curve-valued property through a curve panel. Edits fire only after the panel
     * validates. The connection also registers itself as an observer of the application's data
     * events.
     */
    private static class CurveConn extends APropConnection<ACurvePnl> {
        private Semaphore d_lock = new Semaphore(1);

        public CurveConn(Object prop, final ACurvePnl pnl) {
            super(prop, pnl);

            pnl.addListener(new ACurvePnl.Listener() {
                @Override
                public void curveChanged() {
                    if ( pnl.validateData(true, true) ) {
                        onControlChanged();
                    }
                }
            });

            MerlinApp.getApp().getData().getEvents().addObserver(this);
        }

        /**
         * The semaphore stops pnl.init from firing curveChanged and writing the loaded curve back
         * during the load.
         */
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, ACurvePnl pnl) {
            if ( !d_lock.tryAcquire() ) {
                return;
            }

            Object obj = Composite.getProperty(prop, objs);
            pnl.init((obj instanceof ICurve) ? (ICurve) obj : null);

            d_lock.release();
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            if ( !d_lock.tryAcquire() ) {
                return;
            }

            // A null curve is never written.
            if ( val != null ) {
                Undo.begin(Intl.__("Edit Property"));
                Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
                Composite.setProperty(prop, val, objs);
                Undo.end(MerlinApp.getApp().getData());
            }

            d_lock.release();
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, ACurvePnl pnl) {
            setProp(prop, objs, (Object) pnl.getCurve());
        }
    }

    /**
     * Edits a corridor's width and its top and bottom door widths, and shows its length read-only.
     * DOOR_STAIR_WIDTH is given a display alias in both door fields. The grid uses columns 2–5:
     * width and length in 2–3, doors in 4–5.
     */
    private static class CorridorSect extends AEditorPanel {
        public CorridorSect() {
            // add width and lengths with labels
            guiLabel l_widthLbl = new guiLabel(Intl.__("Width:"));
            MerlinUDF r_widthFld = new MerlinUDF(6);
            addConnection(new UDPropConnection(EgressCorridor.WIDTH, r_widthFld));

            guiLabel l_lengthLbl = new guiLabel(Intl.__("Length:"));
            guiUnitDoubleField lengthFld = new MerlinUDF(0);
            lengthFld.setEditable(false);
            addConnection(new UDPropConnection(EgressCorridor.LENGTH, lengthFld));

            guiLabel l_topDoorLbl = new guiLabel(Intl.__("Top Door:"));
            guiUnitDoubleField topDoorFld = new MerlinUDF(6);
            topDoorFld.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.__("STAIR_WIDTH"));
            addConnection(new UDPropConnection(EgressCorridor.DOOR_TOP_WIDTH, topDoorFld));

            guiLabel l_botDoorLbl = new guiLabel(Intl.__("Bot. Door:"));
            guiUnitDoubleField botDoorFld = new MerlinUDF(6);
            botDoorFld.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.__("STAIR_WIDTH"));
            addConnection(new UDPropConnection(EgressCorridor.DOOR_BOT_WIDTH, botDoorFld));

            guiPanel myPanel = new guiPanel(new GridBagLayout());
            add(myPanel, l_widthLbl, 2, 0, 0, 0, 0, 0);
            add(myPanel, r_widthFld, 3, 0, 0, 6, 0, 0);
            add(myPanel, l_lengthLbl, 2, 1, 6, 0, 0, 0);
            add(myPanel, lengthFld, 3, 1, 6, 6, 0, 0);
            add(myPanel, l_topDoorLbl, 4, 0, 0, 12, 0, 0);
            add(myPanel, topDoorFld, 5, 0, 0, 6, 0, 0);
            add(myPanel, l_botDoorLbl, 4, 1, 6, 12, 0, 0);
            add(myPanel, botDoorFld, 5, 1, 6, 6, 0, 0);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);
        }

    }

    /**
     * Shows the number of occupants in the selected agent groups. It is chosen only when the
     * selection consists of EgressAgentComp objects. The count is set in bind; the section has no
     * connections, so events do not change it.
     */
    private static class OccCountSect extends AEditorPanel {
        private guiIntField occCountFld;

        public OccCountSect(MerlinData md) {
            guiLabel l_occCountLbl = new guiLabel("Occupant Count: ");
            occCountFld = new guiIntField(0);

            guiPanel myPanel = new guiPanel(new GridBagLayout());
            add(myPanel, l_occCountLbl, 0, 0, 0, 12, 3, 12);
            add(myPanel, occCountFld, 0, 1, 0, 12, 3, 12);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            super.bind(objs);

            occCountFld.setValue(numEgressAgents(objs));
        }

        /**
         * Counts one for each EgressAgent and recurses into the members of any other element as an
         * EgressAgentComp. Example: a group of three agents plus a nested group of two gives 5.
         */
        public int numEgressAgents(Collection<ICompElement> objs) {
            int out = 0;

            for ( ICompElement obj : objs ) {
                if ( obj instanceof EgressAgent ) {
                    ++out;
                } else {
                    out += numEgressAgents(((EgressAgentComp) obj).getMembers());
                }
            }
            return out;
        }
    }

    /**
     * Edits a floor's working Z and its Z min and max filters. The filter fields show CURR_FLOOR
     * and NEXT_FLOOR through display aliases.
     */
    private static class FloorSect extends AEditorPanel {
        public FloorSect() {
            guiLabel workingZLbl = new guiLabel(Intl.__("Working Z:"));
            guiLabel zMinLbl = new guiLabel(Intl.__("Z Min Filter:"));
            guiLabel zMaxLbl = new guiLabel(Intl.__("Z Max Filter:"));

            MerlinUDF workingZFld = new MerlinUDF(0);

            MerlinUDF zMinFld = new MerlinUDF(0);
            zMinFld.aliasValue(Floor.CURR_FLOOR, Intl.__("CURR_FLOOR"), "");

            MerlinUDF zMaxFld = new MerlinUDF(0);
            zMaxFld.aliasValue(Floor.NEXT_FLOOR, Intl.__("NEXT_FLOOR"), "");

            addConnection(new UDPropConnection(Floor.WORKING_Z, workingZFld));
            addConnection(new UDPropConnection(Floor.ZMIN_FILTER, zMinFld));
            addConnection(new UDPropConnection(Floor.ZMAX_FILTER, zMaxFld));

            guiPanel myPanel = new guiPanel(new GridBagLayout());
            add(myPanel, workingZLbl, 0, 0, 0, 12, 3, 12);
            add(myPanel, workingZFld, 1, 0, 0, 0, 3, 12);
            add(myPanel, zMinLbl, 0, 1, 0, 12, 3, 12);
            add(myPanel, zMinFld, 1, 1, 0, 0, 3, 12);
            add(myPanel, zMaxLbl, 0, 2, 0, 12, 0, 12);
            add(myPanel, zMaxFld, 1, 2, 0, 0, 0, 12);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);
        }
    }

    /**
     * Edits the door width, which is stored as a Double in meters through UD2PPropConnection.
     */
    private static class DoorSect extends AEditorPanel {
        public DoorSect() {
            // add width with label
            guiLabel l_widthLbl = new guiLabel(Intl.__("Width:"));
            guiUnitDoubleField r_widthFld = new MerlinUDF(6);
            addConnection(new UD2PPropConnection(EgressDoor.WIDTH, r_widthFld, SI.METER));

            guiPanel myPanel = new guiPanel(new GridBagLayout());
            add(myPanel, l_widthLbl, 0, 0, 0, 12, 6, 12);
            add(myPanel, r_widthFld, 1, 0, 0, 0, 6, 12);
            // Vertical filler below the width row.
            Component dumspace = Box.createVerticalStrut(r_widthFld.getPreferredSize().height);
            add(myPanel, dumspace, 0, 1, 0, 0, 0, 0);

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);
        }
    }

    /**
     * Ties a check box and a color button to the COLOR property through one ColorComp control, so
     * the modified check in onControlChanged covers both. Changes from either the check box or the
     * button call onControlChanged.
     */
    private static class ColorConn extends APropConnection<ColorComp> implements Observer {
        private final Semaphore d_lock = new Semaphore(1);

        public ColorConn(guiMultiStateCheckBox ck, ColorButton cb) {
            super(MerlinData.COLOR, new ColorComp(ck, cb));

            ck.addItemListener(this);
            cb.addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        /**
         * A null value means no color, so the box is unchecked. A Color checks the box and sets
         * the button's color. Anything else, such as mixed values, puts the box in state 2. The
         * semaphore keeps these control changes from writing back.
         */
        @Override
        public void initFromProp(Object prop, Collection<ICompElement> objs, ColorComp comp) {
            if ( !d_lock.tryAcquire() ) {
                return;
            }

            Object val = Composite.getProperty(prop, objs);
            if ( (val == null) || (val instanceof Color) ) {
                comp.checkBox.setMode(0);
                comp.checkBox.setSelected(val != null);
                if ( val != null ) {
                    comp.btn.setColor((Color) val);
                }
            } else {
                comp.checkBox.setMode(0);
                comp.checkBox.setState(2);
            }

            d_lock.release();
        }

        /**
         * An unchecked box writes null to clear the color, and a checked box writes the button's
         * color. State 2 writes nothing. setPropRecursive undoes per leaf when composites hold
         * mixed colors.
         */
        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, ColorComp comp) {
            if ( !d_lock.tryAcquire() ) {
                return;
            }

            if ( comp.checkBox.getState() != 2 ) {
                Object val = !comp.checkBox.isSelected() ? null : comp.btn.getColor();
                setPropRecursive(Intl.__("Set Color"), prop, objs, val, this);
            }

            d_lock.release();
        }

        @Override
        public void setProp(Object prop, Collection<ICompElement> objs, Object val) {
            Composite.setProperty(prop, val, objs);
        }
    }

    /**
     * Serves only as the connection's control object. It combines the modified flags of the check
     * box and the button, and clears both together.
     */
    private static class ColorComp extends JPanel implements Modifiable {
        public final guiMultiStateCheckBox checkBox;

        public final ColorButton btn;

        public ColorComp(guiMultiStateCheckBox ck, ColorButton cb) {
            checkBox = ck;
            btn = cb;
        }

        @Override
        public boolean isModified() {
            return checkBox.isModified() || btn.isModified();
        }

        @Override
        public void setModified(boolean value) {
            checkBox.setModified(value);
            btn.setModified(value);
        }
    }

    /**
     * Edits name and visibility, and color as well when showColor is true. The name and visibility
     * connections come first, so they are bound before the color connection.
     */
    private static class NameVisSect extends AEditorPanel {
        public NameVisSect(boolean showColor) {
            guiLabel l_nameLbl = new guiLabel(Intl.__("Name:"));
            guiTextField namefield = new guiTextField();
            addConnection(new NamePropConnection(namefield));

            final guiMultiStateCheckBox visbox = new guiMultiStateCheckBox(Intl.__("Visible"));
            addConnection(new VisPropConnection(visbox));

            // Smaller top inset when the color row is shown.
            final int space = showColor ? 3 : 6;

            guiPanel myPanel = new guiPanel(new GridBagLayout());
            int row = 0;
            GridBagUtil.add(myPanel, l_nameLbl, 0, row, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(myPanel, namefield, 1, row, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            ++row;
            GridBagUtil.add(myPanel, visbox, 0, row, 2, 1, space, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            ++row;
            if ( showColor ) {
                final guiMultiStateCheckBox colBox = new guiMultiStateCheckBox(Intl.__("Color:"));
                final ColorButton colBtn = new ColorButton();
                colBtn.setPreferredSize(new Dimension(colBtn.getPreferredSize().width, colBox.getPreferredSize().height));
                LinkStatus.link(colBox, colBtn);
                addConnection(new ColorConn(colBox, colBtn));
                GridBagUtil.add(myPanel, colBox, 0, row, 1, 1, space, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(myPanel, colBtn, 1, row, 1, 1, space, 6, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
            }

            setLayout(new BorderLayout());
            add(myPanel, BorderLayout.CENTER);
        }
    }

}
