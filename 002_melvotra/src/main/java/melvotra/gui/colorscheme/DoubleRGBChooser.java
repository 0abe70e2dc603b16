/*
 * A Swing color chooser panel that shows the selected color as three decimal red, green and blue
 * fields, each limited to 0.0 through 1.0. Model changes flow into the fields through
 * updateChooser, while key releases in any field flow back into the selection model. The
 * d_pauseUpdate flag keeps the model change caused by a keystroke from being written back into the
 * fields the user is typing in.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.util.ColorPool;
import melvotra.util.DoubleVR;

/**
 * Color chooser panel that deals with doubles.
 */

public class DoubleRGBChooser extends AbstractColorChooserPanel {
   private guiDoubleField d_red, d_green, d_blue;
   /**
    * True only while the key handler sets the model color, so updateChooser skips refreshing the
    * fields during that change.
    */
   private boolean d_pauseUpdate = false;

   /**
    * Called whenever the color chooser panel model changes.
    */
   public void updateChooser(){
      if (!d_pauseUpdate){
         Color color = getColorFromModel();
         // Components come back as floats from 0 to 1; for example, a red of 255 gives 1.0 and 128
         // gives about 0.502.
         float[] rgb = color.getRGBColorComponents(null);
         d_red.setValue(rgb[0]);
         d_green.setValue(rgb[1]);
         d_blue.setValue(rgb[2]);
      }
   }

   /**
    * Builds the panel.
    */
   protected void buildChooser(){
      setLayout(new GridBagLayout());
      // Make labels
      guiLabel redLabel = new guiLabel(Intl.__("Red")+":");
      guiLabel greenLabel = new guiLabel(Intl.__("Green")+":");
      guiLabel blueLabel = new guiLabel(Intl.__("Blue")+":");
      // Make fields
      DoubleVR range = DoubleVR.between(0.0, 1.0, true, true);
      d_red = new guiDoubleField(range);
      d_green = new guiDoubleField(range);
      d_blue = new guiDoubleField(range);
      // Place Labels
      GridBagUtil.add(this, redLabel, 0, 0, 1, 1, 12, 12, 5, 11);
      GridBagUtil.add(this, greenLabel, 0, 1, 1, 1, 0, 12, 5, 11);
      GridBagUtil.add(this, blueLabel, 0, 2, 1, 1, 0, 12, 11, 11);
      // Place fields
      GridBagUtil.add(this, d_red, 1, 0, 1, 1, 12, 0, 5, 11);
      GridBagUtil.add(this, d_green, 1, 1, 1, 1, 0, 0, 5, 11);
      GridBagUtil.add(this, d_blue, 1, 2, 1, 1, 0, 0, 11, 11);
      GridBagUtil.addGlue(this);
      
      // Add keyboard listener
      KeyAdapter key = new KeyAdapter(){
         public void keyReleased(KeyEvent e){
            guiDoubleField f = (guiDoubleField)e.getSource();
            // Only a field whose text validates changes the model, so partial or out-of-range
            // input leaves the selected color as it is.
            if (f.validateData(false, false)){
               d_pauseUpdate = true;
               Color color = new Color(getValue(d_red), getValue(d_green),
                                       getValue(d_blue));
               // The model receives the color that ColorPool.get returns, not the one just built.
               color = ColorPool.get(color);
               getColorSelectionModel().setSelectedColor(color);
               d_pauseUpdate = false;
            }
         }
      };
      d_red.addKeyListener(key);
      d_green.addKeyListener(key);
      d_blue.addKeyListener(key);
   }

   private static float getValue(guiDoubleField field){
      double val = field.getValue().doubleValue();
      // Narrowed to float because the Color constructor used above takes float components from 0
      // to 1.
      return (float)val;
   }

   /**
    * Returns the display name of the panel.
    */
   public String getDisplayName(){
      return "RGB";
   }

   /**
    * Returns the small display icon.
    */
   public Icon getSmallDisplayIcon(){
      return null;
   }

   /**
    * Returns the large display icon.
    */
   public Icon getLargeDisplayIcon(){
      return null;
   }
}
