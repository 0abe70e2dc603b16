package merlin.mv.tools;

import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * Tool function that also decides how its cursor tool snaps.
 */
public interface IMerlinToolFunc
  extends IToolFunction<MerlinCursorTool>
{
  /**
   * called to get snap info,
   * return key-valued pair of (snap mode, snap filter).
   *
   * @param tool the tool
   * @return the pair
   */
  Pair<SnapMode, IIsectFilter> getSnapInfo(MerlinCursorTool tool);
}
