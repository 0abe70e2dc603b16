/*
 * Keeps a GotoDisplay for each GotoWaypoint in the data. All of them share one TextRenderer, which
 * is configured in the constructor and recoloured from the view's AXIS_TEXT_COLOR on each
 * updateAll. Beyond the base class's event handling, update rebuilds everything when any behavior
 * action is removed. Otherwise it refreshes the waypoint displays of behaviors that gained actions
 * or whose children changed.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;

import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;

public class BehaviorActionDispMgr extends AMerlinDispMgr<GotoWaypoint, GotoDisplay>
{

  private final ModelView d_mv;
  private final TextRenderer d_textRenderer;

  public BehaviorActionDispMgr(MerlinData md, ModelView mv, ISceneFinder sf)
  {
    super(md, sf);
    d_mv = mv;
    // One renderer serves every display made by createDisplay, so settings made here apply to all
    // waypoint labels.
    d_textRenderer = new TextRenderer();
    d_textRenderer.setFontSize(12F);
    d_textRenderer.setLeaderEnabled(true);
    d_textRenderer.setMode(0);
    d_textRenderer.setRenderType(0);
    d_textRenderer.setPadding(new int[] {4, 4, 4, 4});
    updateColors();
  }

  @Override
  protected Class<GotoWaypoint> getType()
  {
    return GotoWaypoint.class;
  }

  private void updateColors()
  {
    d_textRenderer.setFontColor(d_mv.getColors().getColor(MerlinColors.AXIS_TEXT_COLOR));
  }

  @Override
  public void updateAll()
  {
    // Colours are refreshed before the base rebuild, so the rebuilt displays use the current text
    // colour through the shared renderer.
    updateColors();
    super.updateAll();
  }

  @Override
  protected GotoDisplay createDisplay(GotoWaypoint gwp)
  {
    return new GotoDisplay(d_mv.getDisplayProps(), gwp, d_textRenderer);
  }

  @Override
  public void update(Events events)
  {
    super.update(events);

    IEventRecord actions = events.getEvents(IBehaviorAction.class);
    if (actions.hasRemovedObjs())
    {
      updateAll();
    }
    else
    {
      // Parents are gathered in an identity set, so a behavior that both gained an action and
      // reported CHILDREN_CHANGED is refreshed only once.
      IEventRecord behaviors = events.getEvents(Behavior.class);

      // gather all parents
      Set<Behavior> parents = new IdentityHashSet<Behavior>();
      // for added children, update the displays of the parent
      getParents(actions.getAddedObjs(), parents);
      // add the behaviors whose children changed
      parents.addAll(behaviors.getChangedObjs(MerlinData.CHILDREN_CHANGED));

      for (Behavior b : parents)
      {
        // update every waypoint display of the behavior
        updateDisplays(b.getMembers(GotoWaypoint.class));
      }
    }
  }

  private void getParents(Collection<IBehaviorAction> actions, Collection<Behavior> parents)
  {
    Object parent;
    for (IBehaviorAction action : actions)
    {
      // Actions whose hierarchy parent is not a Behavior, including a null parent, are ignored.
      parent = getData().hierarchy.getParent(action);
      if (parent instanceof Behavior)
        parents.add((Behavior) parent);
    }
  }

}
