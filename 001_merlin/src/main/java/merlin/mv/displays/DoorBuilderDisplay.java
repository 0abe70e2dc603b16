/*
 * Shows the door found by a DoorBuilder's current search, refreshed on the builder's depth,
 * force-exit, location and width changes.
 */
package merlin.mv.displays;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.IGeomSource;
import merlin.mv.ModelView;

public class DoorBuilderDisplay extends APropsDisplay<DoorBuilder>
{

  public DoorBuilderDisplay(ModelView mv)
  {
    super(mv);
  }

  @Override
  protected Object[] getInterestingChanges()
  {
    return new Object[] {DoorBuilder.DEPTH_CHANGED, DoorBuilder.FORCEEXIT_CHANGED,
        DoorBuilder.LOC_CHANGED, DoorBuilder.WIDTH_CHANGED};
  }

  @Override
  protected IGeomSource constructGeom(DoorBuilder doorBuilder)
  {
    EgressDoor.SearchResult sr = doorBuilder.getSearchResult();
    // Without a search result there is no door, so null geometry is returned.
    return sr != null ? sr.door : null;
  }
}
