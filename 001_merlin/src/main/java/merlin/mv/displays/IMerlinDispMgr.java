/*
 * Contract for managers that apply change events or rebuild all their displays.
 */
package merlin.mv.displays;

import melvotra.util.Events;

public interface IMerlinDispMgr {

  void update(final Events changed);

  void updateAll();
}
