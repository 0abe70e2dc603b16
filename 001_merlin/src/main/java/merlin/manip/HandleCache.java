package merlin.manip;

import java.util.ArrayList;
import java.util.List;

/** Utility for caching handles. */
public class HandleCache {
  public HandleCache(IManipulatable manipObj) { d_manipObj = manipObj; }
  /**
   * Handles are generated lazily on first request and reused until they are marked dirty.
   */
  public List<IHandle> getHandles() {
    if (d_handles == null) d_handles = new ArrayList<IHandle>(d_manipObj.generateManipHandles());
    return d_handles;
  }
  /** Call this when handles should be regenerated. */
  public void markHandlesDirty() { d_handles = null; }
  
  private final IManipulatable d_manipObj;
  private List<IHandle> d_handles;
}
