/*
 * Cursor tool that, on activate, adds a yellow stippled line actor to the main scene and reads 3D
 * points from a fixed text file. The points are joined into one red polyline that is appended to
 * the scene geometry. Deactivate removes the actor again. updateActor draws a line from d_p1 to
 * d_p2 plus a point for each entry in d_isects. beginSubTask and endSubTask print the seconds
 * between them through one shared static timestamp.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.IPrimProps;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg2D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.objs.PolyLine;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.CursorTool;

public class DeveloperTool
  extends MerlinCursorTool
{
  private final MerlinData d_data;
  private final ModelScene d_scene;
  private final GenericActor d_actor;
  private Plane3d d_isectPlane = null;
  private Point3d d_p1 = new Point3d(), d_p2 = new Point3d();
  /**
   * Each stored point is drawn as a dot by updateActor.
   */
  private List<Point3d> d_isects = new ArrayList();
  /**
   * A fixed seed of 0 gives the same sequence on every run.
   */
  private static Random s_random = new Random(0L);
  private static List<LineSeg2D> allSegs = null;

  public DeveloperTool(final ModelView view, final MerlinData data)
  {
    super( view );
    d_data = data;
    d_scene = view.getMainScene();

    d_actor = new GenericActor();
    d_actor.setColor(Color.YELLOW);
    d_actor.setLineWidth(3.0);
    d_actor.setLineStipplePattern(0xFF00FF00);
    d_actor.setPointSize(10.0);
  }

  @Override
  public void activate()
  {
    // The actor is added to the scene before the base activation runs.
    d_scene.addRenderableObjects(new IRenderable[] { d_actor });
    super.activate();

    try
    {
      // Any read or parse error is printed here, so activation still completes.
      doSomeWork();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  @Override
  public void deactivate()
  {
    d_scene.removeRenderableObjects(new IRenderable[] { d_actor });
    super.deactivate();
  }

  // reads points from a text file and adds them to the scene as a polyline
  private void doSomeWork() throws Exception
  {
    List<ImportedGeom> objs = new ArrayList();
    List<Point3d> points = new ArrayList();
    try (BufferedReader br = new BufferedReader(new FileReader("C:/Users/someuser/Documents/all_points.txt")))
    {
      String line;
      // Each non-empty line is split on spaces, brackets, parentheses and commas, and a line whose
      // token count is not a multiple of 3 is skipped whole. For example "(1, 2, 3) (4, 5, 6)"
      // gives six tokens and two points. A token that is not a number makes parseDouble throw,
      // which ends reading.
      while ((line = br.readLine()) != null)
      {
        line = line.trim();
        if (line.isEmpty())
        {
          continue;
        }
        StringTokenizer st = new StringTokenizer(line, " [(,)]");
        if (st.countTokens()%3 != 0)
        {
          continue;
        }
        while (st.countTokens() >= 3)
        {
          double x = Double.parseDouble(st.nextToken());
          double y = Double.parseDouble(st.nextToken());
          double z = Double.parseDouble(st.nextToken());
          Point3d pt = new Point3d(x,y,z);
          points.add(pt);
        }
      }
    }

    // Points from every line of the file go into a single object.
    makeObj(objs, points);

    if (!objs.isEmpty())
    {
      // The scene geometry is only touched when an object was built.
      d_data.sceneGeom.addAll(objs);
    }
  }

  private void makeObj(List<ImportedGeom> objs, List<Point3d> points)
  {
    // Two or more points give one polyline named "Line N: count", where N is objs.size()+1. A
    // single point is only reported on stderr, and an empty list adds nothing.
    if (points.size() > 1)
    {
      Point3d[] locs = points.toArray(new Point3d[points.size()]);
      PolyLine line = new PolyLine(locs);
      IPrimProps props = new IPrimProps.Edge(Color.RED, 2.0);
      objs.add(new ImportedGeom("Line " + (objs.size()+1) + ": " + points.size(), line, props));
    }
    else if (points.size() == 1)
    {
      // TODO: should just emit point geom
      System.err.println("Could not add point");
      return;
    }
  }

  @Override
  public void mousePressed(final MouseEvent e)
  {
    super.mousePressed(e);

    if (e.getButton() != MouseEvent.BUTTON1)
    {
      return;
    }
    // Only a left-button press clears the intersection plane; other buttons return early.
    d_isectPlane = null;
  }

  @Override
  public void mouseReleased(final MouseEvent e)
  {
    super.mouseReleased(e);
    if (e.getButton() == MouseEvent.BUTTON1)
    {
      CursorTool.Ray ray = getPickRay(getP1());
      Inter3D.linePlaneIntersection(new Point3d(), ray.begin, ray.dir, new Plane3d(0,0,1,0), 1e-9);
      d_data.pushWorkerOp(new Runnable() {
        @Override
        public void run() {
        }
      });
    }
  }

  private Point2d[] xformPoints(final Matrix4d xform)
  {
    // Both points are taken into the transform's local frame by its inverse, then z is dropped.
    final Point3d p1 = ShapeUtil.invXform(xform, d_p1);
    final Point3d p2 = ShapeUtil.invXform(xform, d_p2);
    return new Point2d[] { new Point2d(p1.x, p1.y), new Point2d(p2.x, p2.y) };
  }

  private void updateActor()
  {
    // Data is rebuilt from scratch between resetData and finalizeData.
    d_actor.resetData();
    d_actor.addLine(d_p1, d_p2);
    for (Point3d pt : d_isects)
    {
      d_actor.addPoint(pt);
    }
    d_actor.finalizeData();
  }

  private static void beginSubTask(String msg)
  {
    System.out.println(msg);
    // The timestamp is shared by all callers, so a second beginSubTask restarts the timing. A
    // difference of 1.5e9 ns prints "took 1.5".
    d_lastTime = System.nanoTime();
  }

  private static void endSubTask()
  {
    long time = System.nanoTime();
    System.out.println("took "+(time-d_lastTime)*1e-9);
  }

  private static long d_lastTime;
}
