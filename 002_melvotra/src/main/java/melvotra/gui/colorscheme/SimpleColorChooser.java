package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.ColorPool;
import melvotra.util.DoubleVR;

public class SimpleColorChooser extends guiDialog {
   private JColorChooser d_chooser;
   private final guiDoubleField d_alphaFld;

   /**
    * Creates a new color chooser with the specified initial color.
    */
   public SimpleColorChooser(JFrame owner, String title, Color initColor){
      // The 9 is passed through to guiDialog unchanged.
      super(owner, title, 9);
      // Create the chooser panel
      d_chooser = new JColorChooser(initColor);
      // This panel is appended after the default chooser panels.
      DoubleRGBChooser doubleChooser = new DoubleRGBChooser();
      d_chooser.addChooserPanel(doubleChooser);
      AbstractColorChooserPanel[] panels = d_chooser.getChooserPanels();
      AbstractColorChooserPanel sliders = panels[2];
      for (AbstractColorChooserPanel p : panels) {
         if (p != doubleChooser && p.getDisplayName() != null && p.getDisplayName().equals(
               UIManager.getString("ColorChooser.rgbNameText", p.getLocale()))) {
            sliders = p;
         }
      }
      // Make the tabbed pane
      JTabbedPane tabs = new JTabbedPane();
      // The palette is the first default panel; the sliders are the default RGB panel, found by
      // its display name. The other default panels are left out.
      tabs.add("RGB", doubleChooser);
      tabs.add(Intl.__("Palette"), panels[0]);
      tabs.add(Intl.__("Sliders"), sliders);
      // Make the alpha field
      d_alphaFld = new guiDoubleField(1.0, DoubleVR.between(0.0,1.0,true,true));
      guiPanel alphaPanel = new guiPanel(new GridBagLayout());
      GridBagUtil.add(alphaPanel, new guiLabel(Intl.__("Alpha")+":"), 0, 0, 1,
                      1, 0, 0, 0, 6,
                      GridBagConstraints.NONE, 1.0,1.0,
                      GridBagConstraints.WEST);
      GridBagUtil.add(alphaPanel, d_alphaFld, 1, 0, 1, 1, 0, 0, 0,
                      0, GridBagConstraints.NONE, 1.0,1.0,
                      GridBagConstraints.WEST);
      // Place all this stuff in the dialog
      getDialogPane().setLayout(new GridBagLayout());
      // Rows start at 1 because of the pre-increment; each ++row places a component one row below
      // the last.
      int row = 0;
      GridBagUtil.add(getDialogPane(), alphaPanel, 0, ++row, 1, 1, 0, 6, 11,
                      0, GridBagConstraints.NONE, 1.0,
                      1.0, GridBagConstraints.WEST);
      GridBagUtil.add(getDialogPane(), tabs, 0, ++row, 2, 1, 0, 0, 11,
                      0);
      GridBagUtil.add(getDialogPane(), d_chooser.getPreviewPanel(),
                      0, ++row, 1, 1, 0, 0, 0, 0,
                      GridBagConstraints.NONE, 1.0, 1.0,
                      GridBagConstraints.CENTER);
   }

   /**
    * Shows the dialog modally.
    */
   public int doModal(){
      return super.doModal();
   }

   /**
    * Returns the color that was selected.
    */
   public Color getColor(){
      // The chooser's own alpha is ignored; only the alpha field sets transparency.
      Color chooserColor = d_chooser.getColor();
      float[] comps = new float[3];
      chooserColor.getRGBColorComponents(comps);
      Color color = new Color(comps[0], comps[1], comps[2],
                              (float)d_alphaFld.getValue().doubleValue());
      return ColorPool.get(color);
   }

   /**
    * Sets the color of the chooser to c.
    */
   public void setColor(Color c){
      d_chooser.setColor(c);
      // getComponents fills 4 values for an RGB color, with alpha last in the 0 to 1 range.
      float[] comps = new float[4];
      c.getComponents(comps);
      // Alpha goes to the separate field, because JColorChooser.setColor does not show it.
      d_alphaFld.setValue(comps[3]);
   }
}
