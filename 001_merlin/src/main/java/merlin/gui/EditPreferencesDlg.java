/*
 * Dialog that shows three boolean preferences as checkboxes stacked in one grid column. init
 * copies each stored preference into its box and commit writes each box state back under the same
 * key, so the key strings in both methods must stay in step.
 */
package merlin.gui;

import java.awt.GridBagLayout;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class EditPreferencesDlg extends guiDialog {

   private guiCheckBox d_anoCk = new guiCheckBox(Intl.__("Annotate Object Paths"));

   private guiCheckBox d_useVertBuffs = new guiCheckBox(Intl.__("Use Vertex Buffers"));
   private guiCheckBox d_useHardwareSkinning = new guiCheckBox(Intl.__("Use Hardware Skinning"));
   
   public EditPreferencesDlg (JFrame parent)
   {
      super(parent, Intl.__("Preferences"), 9);

      guiPanel panel = getDialogPane();
      panel.setLayout(new GridBagLayout());
      int y = 0;
      GridBagUtil.add(panel, d_anoCk, 0, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

      ++y;
      GridBagUtil.add(panel, d_useVertBuffs, 0, y, 1, 1, 6, 0, 0, 0, 0,
            0.0, 0.0, 17);
      ++y;
      GridBagUtil.add(panel, d_useHardwareSkinning, 0, y, 1, 1, 6, 0, 0, 0, 0,
            0.0, 0.0, 17);

      GridBagUtil.addGlue(panel);
   }

   public void init (MerlinApp app)
   {
      // The object-path box is stored under the AnnotateFloorNames key, matched by the same key in
      // commit.
      d_anoCk.setSelected(app.getBooleanPreference("AnnotateFloorNames"));
      d_useVertBuffs .setSelected(app.getBooleanPreference("ModelView.useVertexBuffers"));
      d_useHardwareSkinning.setSelected(app.getBooleanPreference("ModelView.useHardwareSkinning"));
   }

   public void commit (MerlinApp app)
   {
      // Writes every box regardless of whether it changed since init.
      app.setBooleanPreference("AnnotateFloorNames", d_anoCk.isSelected());
      app.setBooleanPreference("ModelView.useVertexBuffers", d_useVertBuffs.isSelected());
      app.setBooleanPreference("ModelView.useHardwareSkinning", d_useHardwareSkinning.isSelected());
   }
}
