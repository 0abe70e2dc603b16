/*
 * Panel for a HandleManip that shows the selected handle's location in X, Y and Z fields and lets
 * the user type a new one. Nothing is sent to the manip while typing. Commit projects the typed
 * point through the current View and replays it as one start, move and finish manip cycle, while
 * Cancel reloads the fields from the manip. An observer on the location section enables the
 * buttons from its modified and valid state.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.HandleManip;
import merlin.manip.IHandle;

import melvotra.geometry.Util3D;
import melvotra.gui.GridBagUtil;
import melvotra.scene3d.nativebuffered.View;
import melvotra.units.UnitPoint3D;

/**
 * Panel that lets you commit the changes made w/ the manip.
 */
public class HandleManipPanel extends APropEditPanel<HandleManip>
{
    /** Location panel. */
    private LocPanel d_locPanel;

    /** Commit/cancel panel. */
    private CreateBtPanel d_createPanel;

    private final MerlinData d_data;

    /** Constructor. */
    public HandleManipPanel(MerlinData data, View view)
    {
        // The location section must exist before CreateBtPanel is built, because that constructor
        // attaches an observer to d_locPanel; swapping these lines would leave the field null at
        // that point.
        d_data = data;
        d_locPanel = new LocPanel();
        
        d_createPanel = new CreateBtPanel();

        d_locPanel.setView(view);
        
        addSection(d_locPanel);
        addSeparator();
        addSection(d_createPanel);
    }

    /**
     * Forwards the view to the location section, which needs it to project a committed point.
     */
    public void setView(View view)
    {
        d_locPanel.setView(view);
    }

    /** The panel containing the commit/cancel buttons */
    private class CreateBtPanel extends APropEditPanel<HandleManip>
    {
        /** Commit button. */
        private final JButton d_commitBtn = initButton(
            new JButton(Intl.__("Commit")),
            new IPropEditCommand()
            {
                public void updateProp(boolean toUpdate)
                {
                    // Commit requires both this section and the location section to validate
                    // before the typed point is applied.
                    if (validateData(toUpdate, toUpdate)
                        && d_locPanel.validateData(toUpdate, toUpdate))
                    {
                        d_locPanel.commit();
                    }
                }
            });

        /** Cancel button. */
        private final JButton d_cancelBtn = initButton(
            new JButton(Intl.__("Cancel")),
            new IPropEditCommand()
            {
                public void updateProp(boolean toUpdate)
                {
                    // Cancel discards typed edits by reloading the fields from the manip, which
                    // also clears the modified flag.
                    if (validateData(toUpdate, toUpdate))
                    {
                        d_locPanel.updateFromProps(props());
                    }
                }
            });

        /**
         * Constructs a new CreateBtPanel.
         */
        public CreateBtPanel()
        {
            super(
                HandleManip.HANDLE_MOVED,
                HandleManip.MANIP_STARTED,
                HandleManip.MANIP_FINISHED,
                HandleManip.HANDLE_SELECTED);

            // Commit is enabled only when the fields are modified and valid; Cancel is enabled
            // whenever they are modified.
            d_locPanel.addObserver(new Observer()
            {
                public void update(Observable o, Object arg)
                {
                    boolean modified = d_locPanel.isModified();
                    d_commitBtn.setEnabled(
                        modified && d_locPanel.validateData(false, false));
                    d_cancelBtn.setEnabled(modified);
                }
            });

            GridBagUtil.add(this, d_commitBtn, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
        }

        /** No controls in question, all updates are instantaneous. */
        protected void updateFromProps(HandleManip handleManip) {}
        protected void updateToProps(HandleManip handleManip) {}
    }

    /**
     * Keeps its own View reference, set through setView, and does nothing on commit while that
     * reference is null.
     */
    private static class LocPanel extends LocationPanel<HandleManip>
    {
        private View d_view;

        public LocPanel()
        {
            super(new Object[] {
                HandleManip.HANDLE_MOVED,
                HandleManip.MANIP_STARTED,
                HandleManip.HANDLE_SELECTED });
        }

        public void setView(View view)
        {
            d_view = view;
        }

        /**
         * Move Handle.
         */
        public void commit()
        {
            // Commit is skipped when there is no view or an interactive manip is already under
            // way.
            if (d_view == null || props().isManipStarted())
            {
                return;
            }
            
            Point3d w = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
            Point3d s = d_view.worldToScreen(w);

            // Zeroing the screen depth and mapping back gives the world point p at the same screen
            // position on the depth-0 plane. The value p, the vector between p and the typed point
            // w, and w itself are then passed to moveHandle.
            s.z = 0.0;

            Point3d p = d_view.screenToWorld(s);
            Vector3d diff = Util3D.vectorN(p, w);

            if (!props().isManipStarted())
            {
                // The move is wrapped in startManip and finishManip(true) so it runs as one
                // complete manip cycle.
                props().startManip();
                props().moveHandle(p, diff, w);
                props().finishManip(true);
            }
        }
        
        
        /** No controls in question, all updates are instantaneous. */
        protected void updateToProps(HandleManip manip) {}
        
        protected void updateFromProps(HandleManip manip)
        {
            IHandle handle = manip.getSelectedHandle();
            // With no selected handle the fields keep their values, but the modified flag is still
            // cleared.
            if (handle != null)
            {
                Point3d p = handle.getLocation();
                setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
            }

            setModified(false);
        }
    }
}
