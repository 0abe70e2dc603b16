package merlin.manip;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinProps;

public abstract class ATransformManip extends MerlinProps {
  /** The selection set has changed. */
  public static final Object SEL_CHANGED = "ATransformManip.SEL_CHANGED"; 
  
  /** One or more selected objects were transformed. */
  public static final Object OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
  /** The transformation was cancelled. */
  public static final Object CANCELLED = "ATransformManip.CANCELLED";
  
  /** Transformation data has updated. */
  public static final Object TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";

  /** Number of copies has changed. */
  public static final Object COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";
  ////////////////////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////////////////////
  private Collection<? extends IMerlinObj> d_selection = Collections.emptySet();
  public void setSelection(Collection<? extends IMerlinObj> newSelection) {
    // If the lock cannot be taken, for example during a nested change, the update is dropped
    // without notice.
    if (!lock()) return;
    d_selection = newSelection;
    firePropChanged(SEL_CHANGED);
    release();
  }
  public Collection<? extends IMerlinObj> getSelection() { return d_selection; }
  
  private int d_copies = 0;
  public void setNumCopies(int n) {
    // Setting the same count again returns early and fires no event.
    if (d_copies == n || !lock()) return;
    d_copies = n;
    firePropChanged(COPY_MODE_CHANGED);
    release();
  }
  public int getNumCopies() { return d_copies; }
  ////////////////////////////////////////////////////////////////////////////////

  
  public abstract boolean canTransform();
  
  public void cancel() {
    reset();
    firePropChanged(CANCELLED);
  }
  
  protected abstract void reset();
  protected abstract Matrix4d getXform(int index);

  
  protected abstract String getActionName();
  public void transform() {
    if (d_selection.isEmpty()) { reset(); return; }

    // We must calculate the transform matrix since it should correspond to exactly what was 
    // being previewed      
    final Matrix4d[] xforms = new Matrix4d[d_copies > 0 ? d_copies : 1];
    for (int i = 0; i < xforms.length; i++) xforms[i] = getXform(i);

    final String actionName = getActionName();
    // Reset runs only after the matrices and action name are captured, because it may clear the
    // preview state they depend on.
    reset();
    
    final MerlinData data = MerlinApp.getApp().getData();
    // The edit runs later on a worker; the selection and copy count are taken now, since the
    // tool that finishes on OBJS_TRANSFORMED below clears them.
    final Collection<? extends IMerlinObj> selection = d_selection;
    final int copies = d_copies;
    data.pushWorkerOp(new Runnable() {
      @Override
      public void run() {
        // Do the transform.
        data.beginWrite();
        try {
          Undo.begin(copies > 0 ? (Intl.__("Copy") + "/" + actionName) : actionName);
          TransformAction.transform(
            MerlinApp.getApp(), data, selection, copies, xforms
          );
          Undo.end(data);
        } finally { 
          // The write lock is released even if the transform throws.
          data.endWrite();
        }
      }
    });
    
    // Fired as soon as the work is queued, so listeners may see it before the transform has been
    // applied.
    firePropChanged(OBJS_TRANSFORMED);
  }
  
}
