/*
 * Clips the import scenes to the visible floors. Each floor's ConvexHull from the floors data is
 * stored in an identity map. A visible floor has its hull added as a cull box to every scene, and
 * a hidden floor has it removed. When no floor is visible, the ACCEPT_NONE hull is added so the
 * whole model is culled. Events that only toggle visibility touch just the affected floors, while
 * other floor changes rebuild all regions.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import melvotra.geometry.ConvexHull;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;

public class FloorDispMgr implements IMerlinDispMgr
{
  private final MerlinData d_data;
  private final ModelScene[] d_importScenes;
  /**
   * Floors are keyed by reference rather than by equals.
   */
  private final Map<Floor, ConvexHull> d_floorCRMap = new IdentityHashMap<Floor, ConvexHull>();

  public FloorDispMgr(MerlinData data, ModelScene... importScenes)
  {
    d_data = data;
    d_importScenes = importScenes;

    addFloorClipRegions(getAllFloors());
  }

  private Collection<Floor> getAllFloors()
  {
    return d_data.floors.getMembers(Floor.class);
  }

  public void update(Events events)
  {
    for (EventChannel ec : events.getAffectedChannels(Floor.class))
    {
      // Adds, removes, or any change other than a visibility or active-floor change force a full
      // rebuild. Otherwise only the floors whose visibility changed are processed.
      if (ec.hasAddedObjs() || ec.hasRemovedObjs()
          || !ec.getChangedNotOfType(MerlinData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED)
              .isEmpty())
      {
        updateAll();
        continue;
      }

      updateClipVisibility(ec.getChangedObjs(MerlinData.VISIBILITY));
    }
  }

  public void updateAll()
  {
    // The keys are copied first because removeFloorClipRegions deletes map entries while it
    // iterates.
    removeFloorClipRegions(new ArrayList<Floor>(d_floorCRMap.keySet()));
    addFloorClipRegions(getAllFloors());

    updateClipVisibility(getAllFloors());
  }

  private void addFloorClipRegions(Collection<? extends Floor> floors)
  {
    // The i-th hull is paired with the i-th floor in iteration order, so getClippingRegions must
    // return one region per floor, in the order toArray produced.
    ConvexHull[] clipRegions = d_data.floors.getClippingRegions(floors.toArray(new Floor[floors
        .size()]));
    int i = 0;
    for (Floor f : floors)
    {
      d_floorCRMap.put(f, clipRegions[i]);
      ++i;
    }

    updateClipVisibility(floors);
  }

  private void removeFloorClipRegions(Collection<? extends Floor> floors)
  {
    ConvexHull cr;
    for (Floor f : floors)
    {
      cr = d_floorCRMap.remove(f);
      if (cr == null)
        continue;

      removeCullBox(cr);
    }
  }

  private void updateFloorClipRegions(Collection<? extends Floor> floors)
  {
    removeFloorClipRegions(floors);
    addFloorClipRegions(floors);
  }

  private void updateClipVisibility(Collection<? extends Floor> floors)
  {
    ConvexHull cr;
    for (Floor f : floors)
    {
      cr = d_floorCRMap.get(f);
      // Floors with no stored region are skipped.
      if (cr == null)
        continue;

      if (f.isVisible())
        addCullBox(cr);
      else
        removeCullBox(cr);
    }

    // ensure that if no floors are visible, the entire model is culled
    boolean bAnyVisible = false;
    for (Floor f : d_data.floors.getMembers(Floor.class))
    {
      if (f.isVisible())
      {
        bAnyVisible = true;
        break;
      }
    }
    // The scan covers every floor, not just those passed in, so ACCEPT_NONE reflects the whole
    // model.
    if (!bAnyVisible)
      addCullBox(ConvexHull.ACCEPT_NONE);
    else
      removeCullBox(ConvexHull.ACCEPT_NONE);
  }

  private void addCullBox(ConvexHull ch)
  {
    for (ModelScene scene : d_importScenes)
      scene.addCullBox(ch);
  }

  private void removeCullBox(ConvexHull ch)
  {
    for (ModelScene scene : d_importScenes)
      scene.removeCullBox(ch);
  }
}
