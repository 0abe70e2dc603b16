package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.gui.NewFloorDlg;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class NewFloor extends AMerlinOp
{
  public static final UIHook UI_HOOK = new UIHook(new NewFloor( ), Intl.__("New Floor..."));

  /**
   * Remembered across invocations of this instance so the dialog reopens with the last choice.
   */
  private boolean d_resortComps = true;


  @Override
  public void run( final MerlinApp app, final MerlinData md )
  {
    final ModelView mv = app.getModelView( );

    final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame( ));
    dlg.setAutoResort(d_resortComps);
    // Picking a point in the view fills the floor height from its z; the height set is unused.
    ZPickListener picker = new ZPickListener( ) {
      final Set<UnitDouble> pickedHeights = new HashSet<UnitDouble>( );

      public void stopPicking( )
      {
        // no-op
      }

      public void pointPicked( IGeomSource geom, UnitPoint3D pick )
      {
        dlg.setFloorLoc(pick.zu( ));
      }
    };

    dlg.addDlgListener(new AbstractDlgListener( ) {
      public void okPressed( )
      {
        d_resortComps = dlg.getAutoResort( );
        // The floor is created on the worker queue, not on the dialog's thread.
        createFloorOp(md, dlg.getFloorLoc( ), dlg.setActive( ), d_resortComps);
        mv.stopChoosingPoints( );
      }


      public void cancelPressed( )
      {
        mv.stopChoosingPoints( );
      }


      public void closePressed( )
      {
        mv.stopChoosingPoints( );
      }
    });

    dlg.doModeless( );
    mv.startChoosingPoints(picker);
  }


  private static void createFloorOp( final MerlinData md, final UnitDouble loc, final boolean setActive, final boolean resortComps )
  {
    md.pushWorkerOp(new Runnable( ) {
      public void run( )
      {
        md.beginWrite( );
        try {
          Undo.begin(Intl.__("New Floor"));
          createFloor(md, loc, setActive, resortComps);
          Undo.end(md);
        } finally {
          md.endWrite( );
        }
      }
    });
  }


  public static Floor createFloor( final MerlinData md, final UnitDouble loc, final boolean setActive, final boolean resortComps )
  {
    Floor floor = new Floor(loc);
    // Snapshots the floor list before the add so undo removes the new floor.
    Undo.insertUndoEntry_restore(md, md.floors);
    md.floors.add(floor);
    // Reorder is recorded as its own undo entry from the current member order to the height-sorted
    // order.
    Undo.insertEntry(md, new ReorderGroupOp(md.floors, new ArrayList<Floor>(md.floors.getMembers(Floor.class)), sortFloors(md, floor)).perform(md.selection));
    if (resortComps) {
      resortEgressComponents(md, floor);
    }
    if (setActive) {
      SetActiveFloor.setActiveFloor2(md, floor);
    }
    return floor;
  }


  /**
   * Sort the floors by working height in a new list; floors at the same height
   * keep their existing order, except that the new floor comes first among them.
   */
  private static List<Floor> sortFloors( MerlinData md, final Floor newFloor )
  {
    List<Floor> result = new ArrayList<Floor>(md.floors.getMembers(Floor.class));
    Collections.sort(result, new Comparator<Floor>( ) {
      public int compare( Floor o1, Floor o2 )
      {
        int result = o1.getWorkingZ( ).compareTo(o2.getWorkingZ( ));
        // At equal heights the new floor sorts first, as resortEgressComponents expects of
        // getSurroundingFloors; other floors at one height keep their order.
        if (result == 0 && o1 != o2) {
          if (o1 == newFloor) return (-1);
          if (o2 == newFloor) return (1);
        }
        return (result);
      }
    });
    return (result);
  }


  /**
   * Rejigger global component layout to pull in parts of geometry for the new
   * floor.
   */
  private static void resortEgressComponents( MerlinData data, Floor floor )
  {
    // Find the floors which will bound the geometry we need to find
    Floor[] boundingFloors = data.floors.getSurroundingFloors(floor.getWorkingZ( ), 0);
    // getSurroundingFloors is expected to return the new floor first and the floor above (or null)
    // second.
    assert boundingFloors[0] == floor;
    Floor nextFloor = boundingFloors[1];

    // Construct a convex hull bounding the area for the new floor
    Plane3d pHigh = getWorkingPlane(floor, -1);
    Plane3d pLow = ((nextFloor != null) ? getWorkingPlane(nextFloor, 1) : null);
    // Without a floor above, the region is bounded only by the new floor's plane and is open
    // upward.
    ConvexHull ch = ((nextFloor != null) ? new ConvexHull(new Plane3d[] {pHigh, pLow}) : new ConvexHull(new Plane3d[] {pHigh}));

    // Find all of the egress components which intersect the bounded region
    List<IEgressComp> comps = new ArrayList<IEgressComp>( );
    data.geomLocation.getLocator( ).find((ITest)ch, new CollResult(comps, IEgressComp.class), true);

    // Resort the matched components in the upper floor
    FloorSortActions.resortComponents(data, comps, Arrays.asList(new Floor[] {floor}));
  }


  private static Plane3d getWorkingPlane( Floor floor, double signEpsilon )
  {
    // Offset is -sign*z + sign*1e-6, e.g. z=3, sign=-1 gives plane 0,0,-1 with d 3-1e-6, the bound
    // sitting 1e-6 off the floor height.
    double epsilon = -signEpsilon * floor.getWorkingZ( ).getValue(Geometry.LENGTH_UNIT) + (signEpsilon * 1e-6);
    Plane3d result = new Plane3d(0, 0, signEpsilon, epsilon);
    return (result);
  }
}
