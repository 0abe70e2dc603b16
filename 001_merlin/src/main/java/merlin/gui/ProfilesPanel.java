/*
 * Editor panel for one occupant profile. init copies a profile's name, description, color, 3D
 * model set, and speed and shoulder-width curves into the widgets, and commit writes all of them
 * except the name back to the profile. The 3D models are picked in a separate modal chooser that
 * is created on first use and reused. Both init and commit clear the modified flag, so it reflects
 * only edits made since the last load or save.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.data.stat.ICurve;
import merlin.data.stat.Urn;
import merlin.gui.stat.ACurvePnl;
import merlin.gui.stat.VerboseCurvePnl;
import merlin.util.MerlinUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;

public class ProfilesPanel extends guiPanel implements IEditor<OccProfile> {
    private static final String NAMES_NUMERIC   = Intl.__("Numeric");
    private static final String NAMES_ALLMALE   = Intl.__("Male");
    private static final String NAMES_ALLFEMALE = Intl.__("Female");

    /**
     * Read-only; the name is only shown here and commit does not write it back.
     */
    private guiTextField        d_name;
    private guiTextField        d_desc;
    private guiTextField        d_model;
    private ColorButton         d_colorBtn;

    private ACurvePnl           d_speed;
    private ACurvePnl           d_size;

    private OccModelChooser         d_modelChooser = null;

    public ProfilesPanel() {
        Object objNames[] = new Object[] { NAMES_NUMERIC, NAMES_ALLMALE, NAMES_ALLFEMALE };
        Object distNames[] = new Object[] { Intl.__("Constant"), Intl.__("Uniform"), Intl.__("Std. Normal") };

        setLayout(new GridBagLayout());

        d_name = new guiTextField();
        d_name.setEditable(false);
        d_desc = new guiTextField();
        // Typing in the description is reported through d_comm.
        d_desc.getDocument().addDocumentListener(d_comm);
        d_colorBtn = new ColorButton();

        d_model = new guiTextField();
        d_model.setEditable(false);
        JButton modelBtn = new JButton(Intl.__("Edit..."));
        modelBtn.addActionListener(new ActionListener() {
            @Override
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(ActionEvent evt) {
                OccModelChooser picker = getModelChooser();
                // Keeps the selection from before the dialog so that a cancel can restore it.
                Collection<String> old = picker.getSelectedModels();

                if (picker.doModal() == 1) {
                    setModified(true);

                    // Shows the chosen models as a bracketed list such as "[a, b]"; the caret
                    // moves to the start so a long list shows its beginning.
                    d_model.setText(Arrays.toString(picker.getSelectedModels().toArray()));
                    d_model.setCaretPosition(0);
                } else
                    picker.selectModels(old, false);
            }
        });

        TitleSeparator propDistsLbl = new TitleSeparator(Intl.__("Property Distributions"));

        guiLabel speedLbl = new guiLabel(Intl.__("Speed:"));
        speedLbl.setToolTipText(Intl.__("The occupant's maximum velocity"));
        d_speed = new VerboseCurvePnl(5, false);

        guiLabel sizeLbl = new guiLabel(Intl.__("Shoulder Width:"));
        sizeLbl.setToolTipText(Intl.__("The occupant diameter"));
        d_size = new VerboseCurvePnl(6, false);

        GridBagHelper gbc = new GridBagHelper(this);
        gbc.addRow(new Object[] { Intl.__("Name:"), d_name, 1.0, GridBagHelper.REMAINING });
        gbc.addRow(new Object[] { Intl.__("Description:"), d_desc, 1.0, GridBagHelper.REMAINING });
        gbc.addRow(new Object[] { Intl.__("3D Model:"), d_model, 1.0, modelBtn });
        gbc.addRow(new Object[] { Intl.__("Color:"), d_colorBtn });
        gbc.addFilledRow(propDistsLbl);
        gbc.indent();
        gbc.addRow(new Object[] { speedLbl, d_speed, 1.0, GridBagHelper.REMAINING });
        gbc.addRow(new Object[] { sizeLbl, d_size, 1.0, GridBagHelper.REMAINING });
        gbc.indent(false);
        GridBagUtil.addVerticalGlue(this);
    }

    protected OccModelChooser getModelChooser() {
        if (d_modelChooser == null) {
            // Owned by whatever window holds this panel at first use; the same chooser then keeps
            // its selection from one profile to the next.
            d_modelChooser = new OccModelChooser(SwingUtilities.getWindowAncestor(this), MerlinUtil.get3dModelChoices());
        }
        return d_modelChooser;
    }

    @Override
    public OccProfile preview(OccProfile prof) {
        // Returns the profile unchanged, without applying pending edits.
        return prof;
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(OccProfile occ) {
        // With a null profile the widgets keep their previous contents and only the modified flag
        // is cleared.
        if (occ != null) {
            d_name.setText((String) occ.getProperty(OccProfile.PROP_NAME));
            d_desc.setText((String) occ.getProperty(OccProfile.PROP_DESC));

            Point3f v = (Point3f) occ.getProperty(OccProfile.PROP_COLOR);
            // The color is stored as a Point3f of red, green and blue from 0 to 1, the range
            // java.awt.Color's float constructor requires; alpha is always opaque.
            d_colorBtn.setColor(new Color(v.x, v.y, v.z, 1.0f));
            d_model.setText(occ.getProperty(OccProfile.PROP_OCCMODEL).toString());

            Urn<String> urn = (Urn<String>) occ.getProperty(OccProfile.PROP_OCCMODEL);
            // Loads the profile's model set into the chooser, because commit reads the models back
            // from the chooser.
            getModelChooser().selectModels(urn.getValues(), false);

            d_speed.init((ICurve) occ.getProperty(OccProfile.PROP_MAXVEL));
            d_size.init((ICurve) occ.getProperty(OccProfile.PROP_DIAMETER));
        }
        setModified(false);
    }

    @Override
    public OccProfile commit(OccProfile occ) {
        if (occ != null) {
            occ.setProperty(OccProfile.PROP_DESC, d_desc.getText());
            Color col = d_colorBtn.getColor();
            // Converts 0 to 255 channels back to 0 to 1 floats, e.g. a red value of 128 becomes
            // about 0.502; the button color's alpha is dropped.
            Point3f v = new Point3f(col.getRed() / 255f, col.getGreen() / 255f, col.getBlue() / 255f);
            occ.setProperty(OccProfile.PROP_COLOR, v);

            occ.setProperty(OccProfile.PROP_MAXVEL, d_speed.getCurve());
            occ.setProperty(OccProfile.PROP_DIAMETER, d_size.getCurve());
            // Stores a new Urn built from the chooser's current selection.
            occ.setProperty(OccProfile.PROP_OCCMODEL, new Urn<>(getModelChooser().getSelectedModels()));
        }
        // A null profile only clears the flag and returns null.
        setModified(false);
        return occ;
    }

}
