/*
 * Keeps a single application-wide undo history as static state. Callers bracket an edit with
 * begin() and end(), and while a bracket is open the insertUndoEntry_* helpers record UndoOp
 * entries into the open CompositeUndo. The outermost end() pushes a non-empty composite onto the
 * undo stack and clears the redo stack. undo() and redo() pop a composite, perform it under the
 * data's write lock, and push the reverse op it returns onto the other stack. Status changes go
 * out as events, and the Undo and Redo actions observe them to refresh their enabled state and
 * labels.
 */
package merlin.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.gui.Application;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

/**
 * All state is static, so there is one history for the whole application; the MerlinData passed in
 * is used only for its lock, selection, hierarchy and events.
 */
public class Undo
{
   private static final int STACK_SIZE = 10;
   /**
    * Both stacks are created with capacity STACK_SIZE; the top of STACK_UNDO is the composite the
    * next undo() performs.
    */
   private static final BoundedStack<CompositeUndo> STACK_UNDO = new BoundedStack<CompositeUndo>(STACK_SIZE);
   private static final BoundedStack<CompositeUndo> STACK_REDO = new BoundedStack<CompositeUndo>(STACK_SIZE);

   /** the operation presently being compiled */
   private static CompositeUndo CURRENT_OP = null;

   /** Markers for nested ops. Each records the position in CURRENT_OP at the
    *  time of its begin(), so that a cancelled end() can roll back to it. */
   private static final Stack<Integer> CURRENT_OP_MARKERS = new Stack<Integer>();

   /** Whether we are currently accepting new undo entries or not. This is set
    *  to false by insertEntry_breakChain() until the outermost end(). */
   private static boolean ACCEPTING = true;

   // UI bindings

   public static final Object UNDO_REDO = "Undo.UNDO_REDO";

   /**
    * Marker type for the event channel: the actions test evts.isAffected(UndoStatus.class), so any
    * change fired against UNDO_STATUS reaches them.
    */
   public static class UndoStatus {}
   public static final UndoStatus UNDO_STATUS = new UndoStatus();

   public static final Icon  ICON_UNDO   = UIHook.loadIcon("melvotra/gui/graphics/Undo16.gif");
   /**
    * Building this hook constructs an UndoAction, which registers with
    * MerlinApp.getApp().getData() during class initialization, so the app and its data must exist
    * before Undo is first used.
    */
   public static final UIHook UI_HOOK_UNDO = new UIHook(new UndoAction(), Intl.__("&Undo,Z,Undo last action,Undo last action"), ICON_UNDO);

   public static final Icon  ICON_REDO   = UIHook.loadIcon("melvotra/gui/graphics/Redo16.gif");
   public static final UIHook UI_HOOK_REDO =
      new UIHook(new RedoAction(), Intl.__("&Redo,Y,Redo last action,Redo last action"), ICON_REDO);


   public static boolean canUndo()
   {
      return STACK_UNDO.size() > 0;
   }

   public static String getUndoName()
   {
      // With an entry waiting, the label is the top composite's name put into the translated "Undo
      // %s" pattern, e.g. a bracket begun as begin("Move") gives "Undo Move" when the pattern is
      // untranslated.
      return !canUndo() ? Intl.__("Undo") : String.format(Intl.__("Undo %s"), STACK_UNDO.peek().getName());
   }

   public static boolean canRedo()
   {
      return STACK_REDO.size() > 0;
   }

   public static String getRedoName()
   {
      return !canRedo() ? Intl.__("Redo") : String.format(Intl.__("Redo %s"), STACK_REDO.peek().getName());
   }

   private static void fireChangeEvt(MerlinData data)
   {
      // UndoAction and RedoAction react to this by re-reading canUndo/canRedo and the labels.
      data.getEvents().changed(UNDO_STATUS, UNDO_REDO);
   }

   public static void undo(MerlinData data)
   {
      // The write lock is taken before the emptiness check so that the check and the pop both
      // happen under it; the early return still runs the finally and releases the lock.
      data.beginWrite();
      try {
         if (!canUndo()) return;
         Application.getApp().beginWaitCursor();

         // perform applies the stored changes and returns their inverse, which the cast requires
         // to be a CompositeUndo; pushing it on the redo stack lets redo() reapply what was just
         // undone.
         CompositeUndo op = (CompositeUndo) STACK_UNDO.pop().perform(data.selection);

         STACK_REDO.push(op);
         fireChangeEvt(data);

         Application.getApp().endWaitCursor();
      }
      finally {
         data.endWrite();
      }
   }

   public static void redo(MerlinData data)
   {
      data.beginWrite();
      try {
         if (!canRedo()) return;
         Application.getApp().beginWaitCursor();

         // Mirror of undo(): the inverse goes back on the undo stack, and the redo stack is not
         // cleared here, so later redos stay available.
         CompositeUndo op = (CompositeUndo) STACK_REDO.pop().perform(data.selection);

         STACK_UNDO.push(op);
         fireChangeEvt(data);

         Application.getApp().endWaitCursor();
      }
      finally {
         data.endWrite();
      }
   }

   // ==================

   private static void pushNewOp(CompositeUndo op)
   {
      // A new edit makes the redo history meaningless, so the redo stack is emptied right after
      // the push.
      Undo.STACK_UNDO.push(op);

      // clear redo stack
      Undo.STACK_REDO.clear();
   }

   /**
    * Drops all history and the composite being built. Setting ACCEPTING to false keeps nested
    * begin() calls from opening a new composite until the outermost end() resets it, so nothing
    * recorded in the rest of this bracket becomes undoable.
    */
   public static void insertEntry_breakChain(MerlinData data)
   {
      if (accepting()) {
         ACCEPTING = false;
      }
      STACK_UNDO.clear();
      STACK_REDO.clear();
      CURRENT_OP = null;
      fireChangeEvt(data);
   }

   private static void print(String s) {}

   /**
    * True only inside a begin()/end() bracket that has a live composite and has not been broken;
    * every insert helper returns early otherwise, so edits made outside a bracket are not
    * recorded.
    */
   @SuppressWarnings("boolean-method")
   public static boolean accepting() { return ACCEPTING && CURRENT_OP != null; }

   public static void insertEntry(MerlinData data, UndoOp op)
   {
      if (!accepting()) return;

      print("insertEntry: " + op.toString());

      CURRENT_OP.insertEntry(op);
   }

   public static void begin(String name)
   {
      // Only the outermost begin() names the composite; nested begins reuse it and their names are
      // ignored. After a break, CURRENT_OP stays null, so no composite is made.
      if (CURRENT_OP == null && ACCEPTING) {
         CURRENT_OP = new CompositeUndo(name);
      }

      // The pushed marker is 0 when there is no composite, keeping the marker stack's depth equal
      // to the nesting depth in every case.
      CURRENT_OP_MARKERS.push(CURRENT_OP == null ? 0 : CURRENT_OP.marker());

      if (accepting()) print("begin()");
   }

   public static void end(MerlinData data)
   {
      end(data, true);
   }

   /**
    * Every end() must pair with an earlier begin(): popping the marker on an unmatched call throws
    * EmptyStackException. The pop comes first so the depth stays correct even when nothing is
    * being recorded.
    */
   public static void end(MerlinData data, boolean doit)
   {
      int marker = CURRENT_OP_MARKERS.pop().intValue();

      // Leaving the outermost level re-enables recording after insertEntry_breakChain();
      // accepting() can still be false here because CURRENT_OP is null.
      if (CURRENT_OP_MARKERS.isEmpty()) {
         ACCEPTING = true;
      }

      if (!accepting()) return;

      print("end()");

      // With doit false, this level's marker and the selection go to CURRENT_OP.cancel inside the
      // write lock, before the outermost-level completion below.
      if (!doit) {
         data.beginWrite();
         try {
            CURRENT_OP.cancel(marker, data.selection);
         }
         finally {
            data.endWrite();
         }
      }

      // Only the outermost end() closes the composite. It is detached first, and an empty one is
      // dropped without touching the stacks or firing an event, so a bracket that changed nothing
      // leaves the undo label as it was.
      if (CURRENT_OP_MARKERS.isEmpty()) {
         CompositeUndo op = CURRENT_OP;

         CURRENT_OP = null;

         if (!op.isEmpty()) {
            op.complete();
            pushNewOp(op);

            fireChangeEvt(data);
         }
      }
   }

   /**
    * The recorded entry is what undo will perform: a DelOp removes objs from delFrom, which fits
    * objects that were just added there.
    */
   public static void insertUndoEntry_delete(MerlinData data, Composite delFrom, Collection objs)
   {
      if (!accepting()) return;
      insertEntry(data, new DelOp(delFrom, objs));
   }

   public static void insertUndoEntry_delete(MerlinData data, Composite delFrom, Object... objs)
   {
      if (!accepting()) return;
      insertUndoEntry_delete(data, delFrom, Arrays.asList(objs));
   }

   public static void insertUndoEntry_add(MerlinData data, Object... objs)
   {
      if (!accepting()) return;
      insertUndoEntry_add(data, Arrays.asList(objs));
   }

   /**
    * Each object gets its own AddOp under the parent found in the hierarchy now, so call this
    * while the objects are still attached; undo then re-adds them. Objects whose parent is not a
    * Composite, including those with no parent, are skipped.
    */
   public static void insertUndoEntry_add(MerlinData data, Collection objs)
   {
      if (!accepting()) return;
      for (Object obj : objs)
      {
         Object parent = data.hierarchy.getParent(obj);
         if (parent instanceof Composite) {
            insertEntry(data, new AddOp((Composite) parent, Arrays.asList(obj)));
         }
      }
   }

   /** records an undo entry for an obj at its current index in its parent */
   public static void insertUndoEntry_insert(MerlinData data, Object obj)
   {
      // The index is read now: an element at position 3 gives an InsertOp that undo uses to remove
      // it if the parent still holds it, or to put it back at 3 otherwise.
      if (!accepting()) return;
      Object parent = data.hierarchy.getParent(obj);
      if (parent instanceof Composite)
      {
         Composite<ICompElement> comp = (Composite<ICompElement>) parent;
         ICompElement cel = (ICompElement) obj;
         insertEntry(data, new InsertOp<ICompElement>(comp, Arrays.asList(cel), comp.indexOf(cel)));
      }
   }

   public static void insertUndoEntry_restore(MerlinData data, Collection<? extends IRestorable> objs)
   {
      if (!accepting()) return;
      for (IRestorable obj : objs)
      {
         insertUndoEntry_restore(data, obj);
      }
   }

   public static void insertUndoEntry_restore(MerlinData data, IRestorable obj)
   {
      if (!accepting()) return;
      // The memento comes from the object's current state and the select flag from whether it is
      // selected now, so undo restores that state and reselects it only if it was selected.
      insertEntry(data, new RestoreOp(obj, obj.getRestoreObj(), data.selection.isSelected(obj)));
   }

   public static void insertUndoEntry_restore(MerlinData data, IRestorable obj, boolean select)
   {
      if (!accepting()) return;
      insertEntry(data, new RestoreOp(obj, obj.getRestoreObj(), select));
   }

   public static void insertUndoEntry_restore(MerlinData data, IRestorable obj, Object momento, boolean select)
   {
      if (!accepting()) return;
      // Takes a caller-supplied memento, for cases where the state to return to was captured
      // before this call.
      insertEntry(data, new RestoreOp(obj, momento, select));
   }

   /** stores the old value for a given property in a given conglomerate */
   public static void insertUndoEntry_propRestore(MerlinData data, Collection<? extends ICompElement> objs, Object prop)
   {
      if (!accepting()) return;
      // PropRestoreOp reads the values in its constructor, so this must run before the property is
      // changed.
      insertEntry(data, new PropRestoreOp(prop, objs));
   }

   private static byte[] getBytesForObject(Serializable obj)
   {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      ObjectOutputStream objStream = null;
      try {
         objStream = new ObjectOutputStream(outStream);
         objStream.writeObject(obj);
      } catch (IOException e) {
         e.printStackTrace();
      }
      return outStream.toByteArray();
   }

   /**
    * Returns null, after printing the stack trace, when the bytes cannot be read or name a class
    * that cannot be found; callers must handle null.
    */
   public static Serializable getObjectFromBytes(byte[] objAsBytes)
   {
      ByteArrayInputStream inStream = new ByteArrayInputStream(objAsBytes);
      ObjectInputStream objStream = null;
      try {
         objStream = new ObjectInputStream(inStream);
         return (Serializable) objStream.readObject();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Action bound to UI_HOOK_REDO; it registers itself as an observer when constructed and starts
    * enabled only if redo is possible at that moment.
    */
   private static class RedoAction extends AMerlinOp implements IEventObserver
   {
      public RedoAction()
      {
         MerlinApp.getApp().getData().getEvents().addObserver(this);

         setEnabled(Undo.canRedo());
      }

      @Override
      public void run(MerlinApp app, MerlinData data) { Undo.redo(data); }

      @Override
      public void update(Events evts)
      {
         // Only UndoStatus events matter; the hook's name and both descriptions all take the
         // current label, e.g. "Redo Move".
         if (evts.isAffected(UndoStatus.class))
         {
            setEnabled(Undo.canRedo());

            String name = Undo.getRedoName();
            UI_HOOK_REDO.setName(name);
            UI_HOOK_REDO.setShortDesc(name);
            UI_HOOK_REDO.setLongDesc(name);
         }
      }
   }

   /**
    * Same shape as RedoAction, but for undo and UI_HOOK_UNDO.
    */
   private static class UndoAction extends AMerlinOp implements IEventObserver
   {
      public UndoAction()
      {
         MerlinApp.getApp().getData().getEvents().addObserver(this);

         setEnabled(Undo.canUndo());
      }

      @Override
      public void run(MerlinApp app, MerlinData data) { Undo.undo(data); }

      @Override
      public void update(Events evts)
      {
         if (evts.isAffected(UndoStatus.class))
         {
            setEnabled(Undo.canUndo());

            String name = Undo.getUndoName();
            UI_HOOK_UNDO.setName(name);
            UI_HOOK_UNDO.setShortDesc(name);
            UI_HOOK_UNDO.setLongDesc(name);
         }
      }
   }

   /**
    * Records one property's values for a group of elements; the values are captured when the op is
    * constructed.
    */
   @SuppressWarnings("serial")
   public static class PropRestoreOp implements UndoOp
   {
      private Object d_prop;
      private Collection<? extends ICompElement> d_objs;

      private Map<ICompElement, Object> d_vals;

      public PropRestoreOp(Object prop, Collection<? extends ICompElement> objs)
      {
         d_prop = prop;
         d_objs = objs;
         d_vals = new LinkedIdentityHashMap<ICompElement, Object>();

         for (ICompElement obj : d_objs)
         {
            d_vals.put(obj, obj.getProperty(d_prop));
         }
      }

      @Override
      public UndoOp perform(MerlinSelectionModel mod)
      {
         // The inverse is built before the loop, so it captures the values present now; performing
         // it later puts those back, e.g. visibility set back to true and then, on redo, to false
         // again.
         UndoOp op = new PropRestoreOp(d_prop, d_objs);

         for (ICompElement obj : d_objs) {
            obj.setProperty(d_prop, d_vals.get(obj));
         }
         return op;
      }
   }

   @SuppressWarnings("serial")
   public static class RestoreOp implements UndoOp
   {
      private IRestorable d_obj;
      private Object d_momento;
      private boolean d_select;

      public RestoreOp(IRestorable obj, Object momento, boolean select)
      {
         d_obj = obj;
         d_momento = momento;
         d_select = select;
      }

      @Override
      public UndoOp perform(MerlinSelectionModel mod)
      {
         // The inverse reads the object's current memento before restoreFrom overwrites it, and
         // keeps the same select flag.
         UndoOp op = new RestoreOp(d_obj, d_obj.getRestoreObj(), d_select);

         d_obj.restoreFrom(d_momento);
         // A null selection model skips reselection; otherwise, when d_select is true, the
         // selection is replaced by this object alone.
         if (mod != null && d_select)
         {
            mod.clear();
            mod.select(d_obj);
         }
         return op;
      }

      @Override
      public String toString()
      {
         // Requires a non-null memento, since d_momento.getClass() is called directly.
         return getClass().getName() + "[obj=" + d_obj.getClass().getName() + ",momento=" + d_momento.getClass().getName() + "]";
      }
   }

   @SuppressWarnings("serial")
   public static class DelOp implements UndoOp
   {
      private Composite d_delFrom;
      private Collection d_objs;

      public DelOp(Composite delFrom, Collection objs)
      {
         d_delFrom = delFrom;
         d_objs = objs;
      }

      @Override
      public UndoOp perform(MerlinSelectionModel mod)
      {
         // The selection is cleared before removal so that no removed object stays selected; mod
         // must be non-null here. The returned AddOp re-adds the same collection to the same
         // parent.
         mod.clear();
         d_delFrom.removeAll(d_objs);
         return new AddOp(d_delFrom, d_objs);
      }

      @Override
      public String toString()
      {
         return getClass().getName() + "[delFrom=" + d_delFrom.getName() + ",|objs|=" + d_objs.size() + "]";
      }

   }

   /**
    * Acts as a toggle: performing it removes the objects when the parent holds the first of them
    * and otherwise inserts them at d_ix, and its inverse is an identical InsertOp, so undo and
    * redo alternate between the two.
    */
   @SuppressWarnings("serial")
   public static class InsertOp<T extends ICompElement> implements UndoOp
   {
      private final Composite<? super T> d_parent;
      private final Object d_objects;

      private final int d_ix;

      public InsertOp(Composite<? super T> parent, Collection<T> objs, int ix)
      {
         d_parent = parent;
         // A single object is stored unwrapped; getObjs wraps it back into a one-element list.
         d_objects = objs.size() == 1 ? objs.iterator().next() : objs;
         d_ix = ix;
      }

      @SuppressWarnings("unchecked")  // this is true as per instantiation
      protected Collection<T> getObjs()
      {
         return d_objects instanceof Collection ? (Collection<T>) d_objects : Arrays.asList((T) d_objects);
      }

      @Override
      public UndoOp perform(MerlinSelectionModel mod)
      {
         InsertOp newOp = new InsertOp(d_parent, getObjs(), d_ix);

         Collection<T> objs = getObjs();
         // An empty collection changes nothing and still returns the same-shaped op.
         if (objs.isEmpty()) return newOp;
         // Only the first object is tested, so all the objects are taken to share its state.
         if (d_parent.contains(objs.iterator().next()))
         {
            mod.clear();
            d_parent.removeAll(objs);
         }
         else
         {
            d_parent.insert(objs, d_ix);
            mod.set(objs);
         }
         return newOp;
      }
   }

   @SuppressWarnings("serial")
   public static class AddOp implements UndoOp
   {
      private Composite d_addTo;
      private Collection d_objs;

      public AddOp(Composite addTo, Collection objs)
      {
         d_addTo = addTo;
         d_objs = objs;
      }

      @Override
      public UndoOp perform(MerlinSelectionModel mod)
      {
         // The inverse DelOp shares this collection; when a model is given, the selection becomes
         // exactly the added objects.
         DelOp op = new DelOp(d_addTo, d_objs);
         d_addTo.addAll(d_objs);

         if (mod != null)
         {
            mod.clear();
            mod.selectAll(d_objs);
         }
         return op;
      }

      @Override
      public String toString()
      {
         return getClass().getName() + "[addTo=" + d_addTo.getName() + ",|objs|=" + d_objs.size() + "]";
      }

   }

   /**
    * Each implementation here returns an inverse that holds the same targets and captures any
    * current values before overwriting them, which is what lets undo() and redo() move entries
    * between the stacks.
    */
   public interface UndoOp
   {
      /** Performs this operation and returns a new UndoOp with reverse semantics.
       *  @param selection the selection model updated by the restoration */
      UndoOp perform(MerlinSelectionModel selection);
   }
}
