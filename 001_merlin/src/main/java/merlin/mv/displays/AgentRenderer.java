/*
 * Java side of a native agent renderer. The constructor registers the object with the native
 * manager, and each public method forwards a call through Native.manager.execMethod with an
 * operation id from the method_ constants. Calls that return data (the bounding box and the pick
 * helpers) lock the write buffer, queue the call, flush, read the reply fields in a fixed order
 * and then unlock. One-way calls such as addDisplays or setAgentType only queue. The pick entry
 * points first check that the filter accepts EgressAgent objects and face geometry, then ask the
 * native side and hand each accepted agent to the collector.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.agents.EgressAgent;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * 
 * Renders agents.
 */
public class AgentRenderer extends Object3D implements IRenderable
{
  // member types
  public static final int ET_MD5_GENERIC = 0;
  public static final int ET_MD5_CASUAL = 1;
  public static final int ET_SIMPLE_DISKS = 2;
  public static final int ET_SIMPLE_SPHERES = 3;
  public static final int ET_SIMPLE_CYL = 4;

  /** Constructs a new renderer. */
  public AgentRenderer()
  {
    nativeConstructed(resolveNativeClass());
  }

  /**
   * The class returned here is the one the constructor passes to nativeConstructed.
   */
  public Class resolveNativeClass()
  {
    return AgentRenderer.class;
  }
  
  /**
   * An empty collection yields a default AABox without any native call. Otherwise the displays are
   * sent as a count plus an array, and the six reply floats are read in the order the AABox
   * constructor takes them. The write buffer stays locked from before the call until all six reads
   * are done.
   */
  public AABox getBoundingBox(Collection<AgentDisplay> displays)
  {
    if (displays.isEmpty())
      return new AABox();
    else
    {
    AgentDisplay[] array = displays.toArray(new AgentDisplay[displays.size()]);
    Native.manager.lockWriteBuffer();
    Native.manager.execMethod(AgentRenderer.class, this, method_getAgentBoundingBox, new Object[] {
      array.length, array});
    Native.manager.flush();
    AABox box = new AABox(Native.manager.readFloat(), Native.manager.readFloat(), 
        Native.manager.readFloat(), Native.manager.readFloat(), Native.manager.readFloat(), 
        Native.manager.readFloat());
    Native.manager.unlockWriteBuffer();
    return box;
    }
      
  }

  // sets whether to force immediate mode for rendering.
  public void forceImmediate(boolean force)
  {
    Native.manager.execMethod(AgentRenderer.class, this, method_forceImmediateMode, new Object[] {
        force});
  }

  public void enableHardwareSkinning(boolean enable)
  {
    Native.manager.execMethod(AgentRenderer.class, this, method_enableHardwareSkinning,
        new Object[] { enable });
  }

  /**
   * Paired with resumeUpdates, which undoes its effect; neither call reads a reply, so no buffer
   * lock is taken.
   */
  public void pauseUpdates()
  {
    Native.manager.execMethod(AgentRenderer.class, this, method_pauseUpdates, new Object[0]);
  }

  // undo the effects of pauseUpdates()
  public void resumeUpdates()
  {
    Native.manager.execMethod(AgentRenderer.class, this, method_resumeUpdates, new Object[0]);
  }

  // allows the user to add rendered objects
  public void addDisplays(Collection<? extends AAgentDisplay> displays)
  {
    // The count is sent ahead of the array, and elements go out as plain Objects, so any
    // AAgentDisplay subtype is passed through.
    Object[] array = displays.toArray(new Object[displays.size()]);
    Native.manager.execMethod(AgentRenderer.class, this, method_addAgents, new Object[] {
        displays.size(), array});
  }

  // allows the user to remove rendered objects
  public void removeDisplays(Collection<? extends AAgentDisplay> displays)
  {
    Object[] array = displays.toArray(new Object[displays.size()]);
    Native.manager.execMethod(AgentRenderer.class, this, method_removeAgents, new Object[] {
        displays.size(), array});
  }

  // sets the algorithm used to render agents.
  public void setAgentType(int iDisplayType)
  {
    Native.manager.execMethod(AgentRenderer.class, this, method_setAgentType, new Object[] {
        iDisplayType});
  }

  // Adds the agents enclosed by the given |Box3d| to the collector
  public void pickBox(IBoxCollector collector, IIsectFilter filter, Box3d box) throws HaltException
  {
    // Even after the type and geometry checks pass, each agent found in the box is checked with
    // acceptPickObject before it is added.
    if (filter.acceptPickObjType(EgressAgent.class) && filter.acceptGeomType(GeomType.FACE))
    {
      List<AgentDisplay> result = pickAgents(box);
      for (AgentDisplay displ : result)
      {
        if (filter.acceptPickObject(displ.getAgent()))
          collector.add(displ.getAgent());
      }
    }
  }

  public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d start,
      Point3d end, Vector3d dir, ITest<AABox> stopTest) throws HaltException
  {
    if (filter.acceptPickObjType(EgressAgent.class) && filter.acceptGeomType(GeomType.FACE))
    {
      // result.v2 is the distance from start, so the hit point is start + dir * distance. For
      // example, start (1,0,0), dir (0,0,1) and distance 2.5 give (1,0,2.5).
      Pair<AgentDisplay, Double> result = pickAgent(start, end);
      if (result != null && filter.acceptPickObject(result.v1.getAgent()))
      {
        Point3d pick = Util3D.add(start, Util3D.scale(dir, result.v2));
        collector.add(result.v1.getAgent(), pick, GeomType.FACE);
      }
    }
  }

  // Returns the nearest agent along the specified ray
  // return format is <Agent, distance from start>
  private Pair<AgentDisplay, Double> pickAgent(Point3d pStart, Point3d pEnd)
  {
    // Both ray end points go out as six doubles. The reply is one display object followed by a
    // double distance, read in that order before unlocking.
    Native.manager.lockWriteBuffer();
    Native.manager.execMethod(AgentRenderer.class, this, method_pickAgent, new Object[] {
        pStart.x, pStart.y, pStart.z, pEnd.x, pEnd.y, pEnd.z});
    Native.manager.flush();
    AAgentDisplay result = (AAgentDisplay) Native.manager.read();
    double dist = Native.manager.readDouble();
    Native.manager.unlockWriteBuffer();
    // A null reply also fails the instanceof test, so a miss, or any AAgentDisplay that is not an
    // AgentDisplay, returns null.
    if (result instanceof AgentDisplay == false)
      return null;
    return result != null ? new Pair<AgentDisplay, Double>((AgentDisplay) result, dist) : null;
  }

  // Returns all agents along the specified ray
  // return format is <Agent, distance from start>
  private List<Pair<AgentDisplay, Float>> pickAgents(Point3d pStart, Point3d pEnd)
  {
    Native.manager.lockWriteBuffer();
    Native.manager.execMethod(AgentRenderer.class, this, method_pickAgents, new Object[] {
        pStart.x, pStart.y, pStart.z, pEnd.x, pEnd.y, pEnd.z});
    Native.manager.flush();
    // The reply is an int count, then a display object and a float distance for each entry. Both
    // fields are read for every entry, even when the display is not an AgentDisplay, so the reads
    // stay aligned. Such entries are dropped, so the list can be shorter than iSize.
    int iSize = Native.manager.readInt();
    List<Pair<AgentDisplay, Float>> result = new ArrayList<Pair<AgentDisplay, Float>>(iSize);
    for (int i = 0; i < iSize; ++i)
    {
      AAgentDisplay curr = (AAgentDisplay) Native.manager.read();
      float fDist = Native.manager.readFloat();
      if (curr instanceof AgentDisplay)
        result.add(new Pair<AgentDisplay, Float>((AgentDisplay) curr, fDist));
    }
    Native.manager.unlockWriteBuffer();
    return result;
  }
  
  private List<AgentDisplay> pickAgents(Box3d box)
  {
    Native.manager.lockWriteBuffer();
    // The eight box corners are flattened into 24 doubles, with corner i at indices 3i to 3i+2;
    // corner 2, for example, lands at 6, 7 and 8.
    double[] dArr = new double[24];
    for (int i = 0; i < 8; ++i)
    {
      Point3d p = box.getVerts()[i];
      dArr[(i * 3) + 0] = p.x;
      dArr[(i * 3) + 1] = p.y;
      dArr[(i * 3) + 2] = p.z;
    }
    Native.manager.execMethod(AgentRenderer.class, this, method_pickAgentsBox,
        new Object[] { dArr });
    Native.manager.flush();
    
    // The reply is an int count followed by that many display objects; entries that are not
    // AgentDisplay instances are skipped.
    int iSize = Native.manager.readInt();
    List<AgentDisplay> result = new ArrayList<AgentDisplay>(iSize);
    for (int i = 0; i < iSize; ++i)
    {
      AAgentDisplay curr = (AAgentDisplay) Native.manager.read();
      if (curr instanceof AgentDisplay)
      {
        result.add((AgentDisplay) curr);
      }

    }
    Native.manager.unlockWriteBuffer();
    return result;
  }

  /**
   * Operation ids sent with each execMethod call to select the native operation; the reading code
   * above depends on the reply layout of ids 7 to 10.
   */
  private static final int method_addAgents = 0;
  private static final int method_removeAgents = 1;
  private static final int method_setAgentType = 2;
  private static final int method_pauseUpdates = 3;
  private static final int method_resumeUpdates = 4;
  private static final int method_forceImmediateMode = 5;
  private static final int method_enableHardwareSkinning = 6;
  private static final int method_pickAgent = 7;
  private static final int method_pickAgents = 8;
  private static final int method_pickAgentsBox = 9;
  private static final int method_getAgentBoundingBox = 10;
}
