/*
 * Base Swing panel for transform manips that stacks three groups of sections: an optional
 * copy-mode section, whatever sections a subclass adds, then a transform/cancel section. The
 * constructor adds only the mode section. The subclass adds its own sections and then calls
 * addCompletionPanel, so the buttons end up last. The two nested sections share the manip's copy
 * count. The mode section writes it, with 0 meaning a plain transform, and the completion section
 * reads it to label its button.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.util.IntVR;

/**
 * A panel for transform manips, consisting of:
 *  - an optional mode section to choose between a normal transform and copy mode.
 *  - transform and cancel buttons.
 */
public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T>
{
    private final MerlinData d_data;
    private final ModePanel d_modePnl;
    private final CompletionPanel d_completionPanel;


    /**
     * Called from the base constructor before the subclass's own fields are assigned, so
     * implementations should return a value that depends on none of them, as MirrorPanel's
     * constant name does.
     */
    protected abstract String getXformName();

    /**
     * Constructor.
     *
     * @param    data         context in which we're working.
     * @param    maxCopies    maximum number of copies; no mode section if not positive.
     */
    public ATransformPanel(MerlinData data, int maxCopies)
    {
        super();
        d_data = data;

        // Built here, where getXformName is first needed, but not added; it only appears once the
        // subclass calls addCompletionPanel.
        d_completionPanel = new CompletionPanel(getXformName());

        // A maxCopies of 0 or less means no mode section, and d_modePnl stays null.
        if (maxCopies > 0)
        {
            d_modePnl = new ModePanel(maxCopies);
            addSection(d_modePnl);
        }
        else
        {
            d_modePnl = null;
        }
    }

    /**
     * Let callers place the completion panel wherever they want.
     */
    protected void addCompletionPanel()
    {
        // Call after all subclass sections are added so the separator and buttons come last.
        addSeparator();
        addSection(d_completionPanel);
    }


    /**
     * Submits or cancels the transform.
     */
    private static class CompletionPanel extends APropEditPanel<ATransformManip>
    {
        /** The transform button. */
        private final JButton d_xformBtn;

        /** The cancel button. */
        private final JButton d_cancelBtn;
        
        /** Base name of the transform, used for the transform button's text. */
        private final String d_baseXformName;

        /**
         * Constructor.
         */
        public CompletionPanel(String xformName)
        {
            super(
                ATransformManip.CANCELLED,
                ATransformManip.OBJS_TRANSFORMED,
                ATransformManip.TRANSFORM_CHANGED,
                ATransformManip.COPY_MODE_CHANGED);
            d_baseXformName = xformName;
            // The button starts with the copy-mode label, and the size matching below is measured
            // against that text; updateFromProps may later switch it to the bare transform name.
            d_xformBtn = initButton(
                new JButton(getCopyModeName()),
                new IPropEditCommand()
                {
                    public void updateProp(boolean modifying_ignored)
                    {
                        props().transform();
                    }
                });
            d_cancelBtn = initButton(
                new JButton(Intl.__("Cancel")),
                new IPropEditCommand()
                {
                    public void updateProp(boolean modifying_ignored)
                    {
                        props().cancel();
                    }
                });
            GridBagUtil.add(this, d_xformBtn,  0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);

            // Make the two buttons the same size
            int height = d_xformBtn.getPreferredSize().height;
            // Width is the wider of the two preferred widths and height comes from the transform
            // button, so both buttons get one identical preferred size.
            int width = Math.max(d_xformBtn.getPreferredSize().width,
                                 d_cancelBtn.getPreferredSize().width);
            Dimension d = new Dimension(width, height);
            d_xformBtn.setPreferredSize(d);
            d_cancelBtn.setPreferredSize(d);
        }

        private String getCopyModeName()
        {
            return Intl.__("Copy") + "/" + d_baseXformName;
        }

        protected void updateFromProps(ATransformManip transformManip)
        {
            // Both buttons follow canTransform, so Cancel is disabled whenever the transform
            // button is.
            d_xformBtn.setEnabled(transformManip.canTransform());
            d_cancelBtn.setEnabled(transformManip.canTransform());
            // A copy count of 0 means normal mode. For a transform named Mirror, 0 copies labels
            // the button with the translated Mirror, while 1 or more gives the translated Copy, a
            // slash, then Mirror.
            String copyModeName = transformManip.getNumCopies() == 0 ?
                d_baseXformName : getCopyModeName();
            d_xformBtn.setText(copyModeName);
        }
    }


    /**
     * Choose between:
     * - normal transform
     * - transform w/ copy mode
     */
    private static class ModePanel extends APropEditPanel<ATransformManip>
    {
        private final guiRadioButton d_normalBtn;
        private final guiRadioButton d_copyBtn;
        private final guiIntField d_copiesFld;

        /**
         * Constructor.
         * @param    maxCopies    maximum number of copies this panel will let you choose.
         */
        public ModePanel(int maxCopies)
        {
            super(ATransformManip.COPY_MODE_CHANGED);
            d_normalBtn = initButton(new guiRadioButton(Intl.__("Normal Mode")));
            d_copyBtn = initButton(new guiRadioButton(Intl.__("Copy Mode")));
            // The count field is bounded below by 1, so copy mode cannot request zero copies
            // through it.
            d_copiesFld = initValueField(new guiIntField(IntVR.between(1, maxCopies, true, true)));
            guiLabel copyLabel = new guiLabel(Intl.__("Copies") + ":");

            LinkStatus.link(d_copyBtn, new Component[] { d_copiesFld, copyLabel });
            
            new guiButtonGroup(new AbstractButton[] { d_normalBtn, d_copyBtn });

            // Layout
            GridBagUtil.add(this, d_normalBtn, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_copyBtn,   0, 1, 1, 1, 6, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            
            // With a maxCopies of 1 the count label and field are not laid out, so copy mode
            // appears as a plain toggle, though updateToProps still reads the field's value.
            if (maxCopies > 1)
            {
                GridBagUtil.add(this, copyLabel,   1, 1, 1, 1, 6, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_copiesFld, 2, 1, 1, 1, 6, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            }
        }

        protected void updateToProps(ATransformManip transformManip)
        {
            // Normal mode is written as 0 copies and copy mode writes the field's count, the same
            // encoding CompletionPanel reads for its label.
            transformManip.setNumCopies(
                d_copyBtn.isSelected() ? ((Integer)d_copiesFld.getValue()).intValue() : 0);
        }

        protected void updateFromProps(ATransformManip transformManip)
        {
            int numCopies = transformManip.getNumCopies();

            // The count field is only loaded in copy mode; in normal mode it keeps its last value.
            if (numCopies > 0)
            {
                d_copyBtn.setSelected(true);
                d_copiesFld.setValue(numCopies);
            }
            else
            {
                d_normalBtn.setSelected(true);
            }
        }
    }
}
