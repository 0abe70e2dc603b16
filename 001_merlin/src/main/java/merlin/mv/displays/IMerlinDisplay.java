/*
 * Contract for a display: visibility and selection setters, refresh, and the displayable objects
 * it exposes.
 */
package merlin.mv.displays;

import melvotra.scene3d.nativebuffered.IDisplayable;

public interface IMerlinDisplay {
  void setVisSel(boolean vis, boolean sel);

  void setVisible(boolean vis);

  void setSelected(boolean sel);

  void update();

  IDisplayable[] getDisplayObjs();
}
