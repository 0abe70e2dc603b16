/*
 * Presents a tabbed dialog for editing one SimParams object, with a panel each for time, output,
 * paths, agent behavior and miscellaneous settings. Each panel is a nested static class that owns
 * its widgets and has its own load and store methods. The dialog's load and store call all five
 * panels in the same order. A caller first calls load to fill the widgets from a SimParams, lets
 * the user edit, then calls store to copy the widget values back. The panels share no state; each
 * one reads and writes only its own fields of the parameter object.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

/**
<p>Description: The on-screen component that handles editing critical simulation parameters.</p>
*/
public class EditSimParamsDlg extends guiDialog{

    /**
     * The editors are built once with the dialog and reused, so a widget keeps its last value
     * between loads unless a panel's load overwrites it.
     */
    private TimeEditor d_timeEditor = new TimeEditor();
    private OutputEditor d_outputEditor = new OutputEditor();
    private PathingEditor d_pathingEditor = new PathingEditor();
    private BehaviorEditor d_behaviorEditor = new BehaviorEditor();
    private MiscEditor d_miscEditor = new MiscEditor();

    /**
     * Puts the five editors into a tabbed pane, in the order Time, Output, Paths, Behavior, Misc,
     * and makes that pane fill the center of the dialog pane.
     */
    public EditSimParamsDlg(JFrame owner) {
        super(owner, Intl.__("Simulation Parameters"), 9);

        JTabbedPane tabPane = new JTabbedPane();
        tabPane.add(Intl.__("Time"), d_timeEditor);
        tabPane.add(Intl.__("Output"), d_outputEditor);
        tabPane.add(Intl.__("Paths"), d_pathingEditor);
        tabPane.add(Intl.__("Behavior"), d_behaviorEditor);
        tabPane.add(Intl.__("Misc"), d_miscEditor);

        guiPanel pane = getDialogPane();
        pane.setLayout(new BorderLayout());
        pane.add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Fills every panel from params, then clears the modified flag so that the dialog starts out
     * unmodified once all the widgets hold the loaded values.
     */
    public void load(SimParams params){
        d_timeEditor.load(params);
        d_outputEditor.load(params);
        d_pathingEditor.load(params);
        d_behaviorEditor.load(params);
        d_miscEditor.load(params);

        // This must run after all five loads, so that no panel setter runs after the flag is
        // cleared.
        setModified(false);
    }

    /**
     * Copies widget values into params one panel at a time. Each panel overwrites only the fields
     * it manages, and BehaviorEditor writes only the fields of the mode currently selected, so
     * every other field keeps whatever params already held.
     */
    public void store(SimParams params){
        d_timeEditor.store(params);
        d_outputEditor.store(params);
        d_pathingEditor.store(params);
        d_behaviorEditor.store(params);
        d_miscEditor.store(params);
    }

    /**
     * Edits the visualization toggle and the restart-file interval. In SimParams a snapshot
     * interval of zero means restart files are off; this panel turns that into an unchecked box on
     * load and back into zero on store.
     */
    private static class MiscEditor extends guiPanel {
        private guiCheckBox d_ckShowVis = new guiCheckBox(Intl.__("Show Runtime Visualization"));
        private guiCheckBox d_autoSnapshots = new guiCheckBox(Intl.__("Save Restart Files"), true);
        /**
         * Shows 120 seconds until the first load replaces it.
         */
        private guiUnitDoubleField d_ssInterval = new MerlinUDF(120.0, DoubleVR.above(0, false), SI.SECOND);

        public MiscEditor(){
            guiLabel labSnapshotInterval = new guiLabel(Intl.__("Snapshot Interval:"));

            // Groups the interval label and field under the Save Restart Files checkbox through
            // LinkStatus.
            LinkStatus.link(d_autoSnapshots, new Component[]{labSnapshotInterval, d_ssInterval});

            setLayout( new GridBagLayout() );
            // y counts GridBag rows, and each ++y starts a new row. Row 0 holds only a 12-pixel
            // vertical strut as top padding.
            int y = 0;
            GridBagUtil.add(this, Box.createVerticalStrut(12),
                            0, y, 1, 1, 0, 0, 0, 0);
            ++y;

            // runtime visualization option is only offered in dev mode
            if( System.getProperty("dev") != null ){
                GridBagUtil.add(this, d_ckShowVis,
                                0, y, 3, 1, 0, 12, 6, 12,
                                GridBagConstraints.NONE, 0.0, 0.0,
                                GridBagConstraints.WEST);
                ++y;
            }

            GridBagUtil.add(this, d_autoSnapshots,
                            0, y, 3, 1, 0, 12, 6, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, labSnapshotInterval,
                            0, y, 1, 1, 0, 30, 6, 6,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_ssInterval,
                            1, y, 1, 1, 0, 0, 6, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);
        }

        public void load(SimParams params){
            // showVis is loaded and stored even when its checkbox was never added to the panel, so
            // outside dev mode the loaded value passes through store unchanged.
            d_ckShowVis.setSelected(params.showVis);

            UnitDouble dtSS = params.dtSnapshot;
            // A positive interval means snapshots are on. Otherwise the box is cleared and the
            // field is reset to 60 seconds, so ticking the box offers a usable value. For example,
            // a dtSnapshot of 0 s loads as unchecked with 60 s shown.
            if( dtSS.getValueNoUnit() > 0 ){
                d_autoSnapshots.setSelected(true);
                d_ssInterval.setValue(dtSS);
            }
            else{
                d_autoSnapshots.setSelected(false);
                d_ssInterval.setValue(new UnitDouble(60.0, SI.SECOND));
            }
        }

        public void store(SimParams params){
            params.showVis = d_ckShowVis.isSelected();
            // Unchecked writes a 0-second interval, which load reads back as off. Checked writes
            // the field's value, cast to UnitDouble.
            params.dtSnapshot = (d_autoSnapshots.isSelected()) ?
                    ((UnitDouble)d_ssInterval.getValue()) :
                    new UnitDouble(0.0, SI.SECOND);
        }
    }

    /**
     * Edits the agent-radius trim error and an optional pair of constraints, a maximum edge length
     * and a minimum angle, that share one checkbox.
     */
    private static class PathingEditor extends guiPanel {
        private guiCheckBox d_ckMaxEdge = new guiCheckBox(Intl.__("Constrain Edge Length"));
        private guiUnitDoubleField d_dfMaxEdge;

        private guiLabel d_labLMax;

        private guiLabel d_labMinAngle;
        private guiDoubleField d_fldMinAngle;
        private guiLabel d_uMinAngle;

        private guiUnitDoubleField d_dfMaxTrimError;

        public PathingEditor(){
            UnitDoubleVR.above(0.0, SI.METER, false);
            // The edge length defaults to 2.5 m, and the field starts disabled.
            d_dfMaxEdge = new MerlinUDF(2.5, DoubleVR.above(0.0, false), SI.METER);
            d_dfMaxEdge.setEnabled(false);

            d_labLMax = new guiLabel(Intl.__("Max Edge Length:"));

            d_labMinAngle = new guiLabel(Intl.__("Min Angle:"));
            // The minimum angle is a plain number limited to the range 0 to 45. A separate label
            // supplies the degree sign because this field carries no unit.
            d_fldMinAngle = new guiDoubleField(
                DoubleVR.between(0.0, 45.0, true, true));
            // The html prefix makes Swing render the entity as a degree sign.
            d_uMinAngle = new guiLabel("<html>&deg;");

            guiLabel labMaxTrimError = new guiLabel(Intl.__("Max Agent Radius Trim Error:"));
            // The trim error defaults to 1.0 inch; it is the one field on this panel that uses a
            // non-SI unit.
            d_dfMaxTrimError = new MerlinUDF(1.0, DoubleVR.above(0.0, true),
                                             NonSI.INCH);

            // One checkbox governs all five edge-length and minimum-angle widgets, so the angle
            // setting sits under the same toggle as the edge length.
            LinkStatus.link(d_ckMaxEdge, new Component[]{
                d_dfMaxEdge, d_labLMax,
                d_labMinAngle, d_fldMinAngle, d_uMinAngle });

            setLayout(new GridBagLayout());
            // Rows from the top: trim error, the constraint checkbox, max edge length, then min
            // angle with its degree label in a third column.
            int y = 0;
            GridBagUtil.add(this, labMaxTrimError,
                            0, y, 1, 1, 12, 12, 6, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_dfMaxTrimError,
                            1, y, 1, 1, 12, 0, 6, 6,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;

            GridBagUtil.add(this, d_ckMaxEdge,
                            0, y, 3, 1, 0, 12, 6, 13,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, d_labLMax,
                            0, y, 1, 1, 0, 30, 6, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_dfMaxEdge,
                            1, y, 1, 1, 0, 0, 6, 6,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add( this, d_labMinAngle,
                             0, y, 1, 1, 0, 30, 12, 12,
                             GridBagConstraints.NONE, 0.0, 0.0,
                             GridBagConstraints.WEST);
            GridBagUtil.add( this, d_fldMinAngle,
                             1, y, 1, 1, 0, 0, 12, 6,
                             GridBagConstraints.NONE, 0.0, 0.0,
                             GridBagConstraints.WEST);
            GridBagUtil.add( this, d_uMinAngle,
                             2, y, 1, 1, 0, 0, 12, 12,
                             GridBagConstraints.NONE, 0.0, 0.0,
                             GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);
        }

        /**
         * Loads all four widgets whatever the checkbox says, so the edge length and angle stay in
         * their fields even while the constraint is off.
         */
        public void load(SimParams params){
            d_ckMaxEdge.setSelected(params.maxEdgeLengthFlag);
            d_dfMaxEdge.setValue(params.maxEdgeLength);
            d_fldMinAngle.setValue(params.minAngle);
            d_dfMaxTrimError.setValue(params.maxTrimError);
        }

        /**
         * Edge length and angle are written back even when the constraint is unchecked; only
         * maxEdgeLengthFlag records whether they apply. minAngle is cast to Double because its
         * field holds a plain number, not a UnitDouble.
         */
        public void store(SimParams params){
            params.maxEdgeLengthFlag = d_ckMaxEdge.isSelected();
            params.maxEdgeLength = (UnitDouble)d_dfMaxEdge.getValue();
            params.minAngle = (Double)d_fldMinAngle.getValue();
            params.maxTrimError = (UnitDouble)d_dfMaxTrimError.getValue();
        }
    }

    /**
     * Lets the user pick the Steering or SFPE behavior mode in a combo box and shows the matching
     * settings panel beneath it through a CardLayout. Each mode has its own collision checkbox,
     * and both map to the single handleCollisions field.
     */
    private static class BehaviorEditor extends guiPanel {
        private guiCheckBox d_ckCollideReac;
        private guiCheckBox d_ckCollideSFPE;
        private guiCheckBox d_ckInertia;
        private MerlinUDF d_fldSteerUpdate;
        private MerlinUDF d_fldDMax;
        private MerlinUDF d_fldDoorBndLayer;
        private guiRadioButton d_rbSpFlowUseMax;
        private guiRadioButton d_rbSpFlowCalc;
        private MerlinUDF d_fldSpFlowDMin;
        private MerlinUDF d_fldSpFlowDMax;

        /**
         * The option strings double as the CardLayout card names. REACTIVE_OPT and SFPE_OPT are
         * indexes into this array.
         */
        private String[] OPTS = new String[] { Intl.__("Steering"), Intl.__("SFPE") };
        private final int REACTIVE_OPT = 0;
        private final int SFPE_OPT = 1;
        private guiComboBox d_behaviorBox;

        public BehaviorEditor(){
            // Mode selection
            guiLabel labBehaviorMode = new guiLabel(Intl.__("Behavior Mode:"));
            d_behaviorBox = new guiComboBox(OPTS);

            // Reactive Panel
            guiPanel reactiveBox = new guiPanel(new GridBagLayout());
            d_ckCollideReac = new guiCheckBox(Intl.__("Collision Handling"));
            d_ckInertia = new guiCheckBox(Intl.__("Inertia"));
            // The steering update interval defaults to 0.1 s.
            d_fldSteerUpdate = new MerlinUDF(0.1, DoubleVR.above(0, true),
                SI.SECOND);
            guiLabel labSteerUpdate = new guiLabel(Intl.__("Steering update interval") + ":");

            int y = 0;
            GridBagUtil.add(reactiveBox, labSteerUpdate,
                            0, y, 1, 1, 0, 0, 6, 6,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(reactiveBox, d_fldSteerUpdate,
                            1, y, 1, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);

            ++y;
            GridBagUtil.add(reactiveBox, d_ckCollideReac,
                            0, y, 1, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(reactiveBox, d_ckInertia,
                            0, y, 1, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.addGlue(reactiveBox);

            // SFPE panel
            guiPanel sfpeBox = new guiPanel(new GridBagLayout());
            Unit omdUnit = SIUS.unit(3);
            Unit boundUnit = SIUS.unit(6);
            d_ckCollideSFPE = new guiCheckBox(Intl.__("Add Basic Collisions"));
            guiLabel labelSPMax = new guiLabel(Intl.__("Max Room Density:"));
            // Max room density defaults to 1.0 in omdUnit, the unit that the two door-flow density
            // fields below also use.
            d_fldDMax = new MerlinUDF(1.0, DoubleVR.above(0, false), omdUnit);

            guiLabel labelSPBoundary = new guiLabel(Intl.__("Door Boundary Layer:"));
            // The door boundary layer defaults to 0.0 and has its own unit, boundUnit.
            d_fldDoorBndLayer = new MerlinUDF(0.0, DoubleVR.above(0, true),
                                            boundUnit);

            guiLabel labelSpFlow = new guiLabel(Intl.__("Door Flow Rate:"));
            d_rbSpFlowUseMax = new guiRadioButton(Intl.__("Use Max Flow"));
            d_rbSpFlowCalc = new guiRadioButton(Intl.__("Calculate from Density"));
            guiLabel labelSpFlowDMin = new guiLabel(Intl.__("Min Density:"));
            // Min density is bounded between 0 and 1.9 and max density between 1.9 and 3.8. The
            // two ranges meet at 1.9, so a valid minimum never exceeds a valid maximum.
            d_fldSpFlowDMin = new MerlinUDF(omdUnit,
                                          DoubleVR.between(0, 1.9, false, true));
            guiLabel labelSpFlowDMax = new guiLabel(Intl.__("Max Density:"));
            d_fldSpFlowDMax = new MerlinUDF(omdUnit,
                                          DoubleVR.between(1.9, 3.8, true, false));

            // The group makes the two flow choices mutually exclusive. The density fields are
            // linked only to Calculate from Density, so they belong to that choice alone.
            ButtonGroup bg = new ButtonGroup();
            bg.add(d_rbSpFlowUseMax);
            bg.add(d_rbSpFlowCalc);

            LinkStatus.link(d_rbSpFlowCalc, new Component[]{
                labelSpFlowDMin, d_fldSpFlowDMin,
                labelSpFlowDMax, d_fldSpFlowDMax});

            // Default doors to max flow
            d_rbSpFlowUseMax.setSelected(true);

            y = 0;
            GridBagUtil.add(sfpeBox, d_ckCollideSFPE,
                            0, y, 2, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, labelSPMax,
                            0, y, 1, 1, 0, 0, 6, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(sfpeBox, d_fldDMax,
                            1, y, 1, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, labelSPBoundary,
                            0, y, 1, 1, 0, 0, 12, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(sfpeBox, d_fldDoorBndLayer,
                            1, y, 1, 1, 0, 0, 12, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, labelSpFlow,
                            0, y, 2, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, d_rbSpFlowUseMax,
                            0, y, 2, 1, 0, 18, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, d_rbSpFlowCalc,
                            0, y, 2, 1, 0, 18, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, labelSpFlowDMin,
                            0, y, 1, 1, 0, 18, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(sfpeBox, d_fldSpFlowDMin,
                            1, y, 1, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(sfpeBox, labelSpFlowDMax,
                            0, y, 1, 1, 0, 18, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(sfpeBox, d_fldSpFlowDMax,
                            1, y, 1, 1, 0, 0, 6, 0,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.addGlue(sfpeBox);

            // layout the card layout
            CardLayout card = new CardLayout();
            // Each panel is added under its option string, so the listener can show a card by
            // passing the selected item straight to CardLayout.show. CardLayout shows the first
            // card added, the reactive panel, until another one is chosen.
            final guiPanel opPane = new guiPanel(card);
            opPane.add(reactiveBox, OPTS[REACTIVE_OPT]);
            opPane.add(sfpeBox, OPTS[SFPE_OPT]);

            // add all the elements to the dialog
            setLayout(new GridBagLayout());
            y = 0;
            GridBagUtil.add(this, labBehaviorMode,
                            0, y, 1, 1, 12, 12, 6, 12,
                            GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_behaviorBox,
                            1, y, 1, 1, 12, 0, 6, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, new guiSeparator(),
                            0, y, 2, 1, 0, 12, 12, 12,
                            GridBagConstraints.HORIZONTAL, 1.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, opPane,
                            0, y, 2, 1, 0, 12, 12, 12,
                            GridBagConstraints.BOTH, 1.0, 1.0,
                            GridBagConstraints.NORTHWEST);

            // The listener looks up the card by the selected string, so OPTS and the card names
            // must stay identical.
            d_behaviorBox.addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent ie){
                    String sel = (String)d_behaviorBox.getSelectedItem();
                    card.show(opPane, sel);
                }
            });
            // Starts the editor in Steering mode.
            d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
        }

        /**
         * Chooses the mode from the flags, testing reactiveSteering first. If both flags are
         * false, the combo box and both collision boxes keep their previous state. The collision
         * flag goes to the active mode's checkbox, and the other box is reset: off for SFPE, on
         * for Steering. Every remaining field is loaded whatever the mode, so switching modes in
         * the dialog also shows the stored values for the other mode.
         */
        public void load(SimParams params){
            if( params.reactiveSteering ){
                d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);

                d_ckCollideReac.setSelected(params.handleCollisions);
                d_ckCollideSFPE.setSelected(false);
            }
            else if( params.velFromDensity ){
                d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);

                d_ckCollideSFPE.setSelected(params.handleCollisions);
                d_ckCollideReac.setSelected(true);
            }

            d_fldSteerUpdate.setValue(params.dtSteerUpdate);
            d_ckInertia.setSelected(params.inertia);
            d_fldDMax.setValue(params.densityMax);
            d_fldDoorBndLayer.setValue(params.doorBoundaryLayer);
            // Both buttons are set. The ButtonGroup ignores the call that passes false, so the
            // button matching the flag ends up selected.
            d_rbSpFlowCalc.setSelected(params.doorFlowDensityFlag);
            d_rbSpFlowUseMax.setSelected(!params.doorFlowDensityFlag);
            d_fldSpFlowDMax.setValue(params.doorFlowDensityMax);
            d_fldSpFlowDMin.setValue(params.doorFlowDensityMin);
        }

        public void store(SimParams params){
            // Compares with == against the OPTS entries, so a branch matches only when
            // getSelectedItem returns the same String instances that were given to the combo box.
            // Only the active mode's fields are written. For example, in Steering mode densityMax
            // and the door-flow settings in params stay untouched. If neither branch matches,
            // nothing is stored.
            if( d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT] ){
                params.reactiveSteering = true;
                params.velFromDensity = false;
                // Steering mode turns door queues off and SFPE mode turns them on; no widget edits
                // useDoorQueues directly.
                params.useDoorQueues = false;

                params.handleCollisions = d_ckCollideReac.isSelected();
                params.inertia = d_ckInertia.isSelected();
                params.dtSteerUpdate = (UnitDouble)d_fldSteerUpdate.getValue();
            }
            else if ( d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT] ){
                params.reactiveSteering = false;
                params.velFromDensity = true;
                params.useDoorQueues = true;

                params.handleCollisions = d_ckCollideSFPE.isSelected();
                params.densityMax = (UnitDouble)d_fldDMax.getValue();
                params.doorBoundaryLayer = (UnitDouble)d_fldDoorBndLayer.getValue();
                params.doorFlowDensityFlag = d_rbSpFlowCalc.isSelected();
                params.doorFlowDensityMax = (UnitDouble)d_fldSpFlowDMax.getValue();
                params.doorFlowDensityMin = (UnitDouble)d_fldSpFlowDMin.getValue();
            }
        }

    }

    /**
     * Handles the editing of the CSV and 3D output options
     */
    private static class OutputEditor extends guiPanel {
        /**
         * All three output intervals default to 1.0 s until load replaces them.
         */
        private guiLabel d_labVisDT = new guiLabel(Intl.__("3D Output Freq.:"));
        private guiUnitDoubleField d_fldVisDT = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.SECOND);

        private guiLabel d_labCSVDT = new guiLabel(Intl.__("CSV Output Freq.:"));
        private guiUnitDoubleField d_fldCSVDT = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.SECOND);

        private guiLabel d_labStatusDT = new guiLabel(Intl.__("Runtime Output Freq.:"));
        private guiUnitDoubleField d_fldStatusDT = new MerlinUDF(1.0, DoubleVR.above(0.0, false), SI.SECOND);

        public OutputEditor(){
            setLayout(new GridBagLayout());
            int y = 0;
            GridBagUtil.add(this, d_labVisDT,
                            0, y, 1, 1, 12, 12, 5, 12,
                            GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fldVisDT,
                            1, y, 1, 1, 12, 0, 5, 5,
                            GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, d_labCSVDT,
                            0, y, 1, 1, 0, 12, 5, 12,
                            GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fldCSVDT,
                            1, y, 1, 1, 0, 0, 5, 5,
                            GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, d_labStatusDT,
                            0, y, 1, 1, 0, 12, 12, 12,
                            GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fldStatusDT,
                            1, y, 1, 1, 0, 0, 12, 5,
                            GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.addGlue(this);
        }

        /**
         * Copies the three intervals straight to and from dtVis, dtCSV and dtStatus; no checkbox
         * turns any of them off.
         */
        public void load(SimParams params){
            d_fldVisDT.setValue(params.dtVis);
            d_fldCSVDT.setValue(params.dtCSV);
            d_fldStatusDT.setValue(params.dtStatus);
        }

        public void store(SimParams params){
            params.dtVis = (UnitDouble)d_fldVisDT.getValue();
            params.dtCSV = (UnitDouble)d_fldCSVDT.getValue();
            params.dtStatus = (UnitDouble)d_fldStatusDT.getValue();
        }
    }

    /**
     * Editor for simulation time settings.
     */
    private static class TimeEditor extends guiPanel {

        /**
         * The time-limit checkbox governs the max-time field through LinkStatus.
         */
        private guiCheckBox d_ckMaxTime = new guiCheckBox(Intl.__("Time Limit:"));
        private guiUnitDoubleField d_fldMaxTime = new MerlinUDF(SI.SECOND,
            DoubleVR.above(0.0, false));

        private guiLabel d_labDT;
        private guiUnitDoubleField d_fldDT;

        public TimeEditor(){
            LinkStatus.link(d_ckMaxTime, new Component[]{d_fldMaxTime});

            d_labDT = new guiLabel(Intl.__("Time Step Size:"));
            // The time step defaults to 0.025 s.
            d_fldDT =  new MerlinUDF(0.025, DoubleVR.above(0.0, false), SI.SECOND);

            setLayout(new GridBagLayout());
            int y = 0;
            GridBagUtil.add(this, d_ckMaxTime,
                            0, y, 1, 1, 12, 12, 12, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fldMaxTime,
                            1, y, 1, 1, 12, 0, 12, 5,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.add(this, d_labDT,
                            0, y, 1, 1, 0, 12, 12, 12,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fldDT,
                            1, y, 1, 1, 0, 0, 12, 5,
                            GridBagConstraints.NONE, 0.0, 0.0,
                            GridBagConstraints.WEST);
            ++y;
            GridBagUtil.addGlue(this);
        }

        /**
         * runTimeMax is loaded and stored even when the limit is off; runTimeMaxFlag alone says
         * whether the limit applies.
         */
        public void load(SimParams params){
            d_fldMaxTime.setValue(params.runTimeMax);
            d_ckMaxTime.setSelected(params.runTimeMaxFlag);

            d_fldDT.setValue(params.dtSim);
        }

        public void store(SimParams params){
            params.runTimeMax = (UnitDouble)d_fldMaxTime.getValue();
            params.runTimeMaxFlag = d_ckMaxTime.isSelected();

            params.dtSim = (UnitDouble)d_fldDT.getValue();
        }
    }

}
