/*
 * Shows or hides model elements by setting the VISIBILITY property on the members beneath them,
 * recording undo entries before changing anything. Both the viz and ci inputs are expanded through
 * their tree children, occupants and waypoints. Group composites other than floors are then
 * stripped out, so the property lands on members rather than groups. The setVisible flag decides
 * which set wins where the two overlap.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;

import melvotra.util.IdentityHashSet;

public class Visibility
{
   /**
    * Example: an element in both viz and ci ends up visible when setVisible is true and hidden
    * when it is false. Both undo entries are made before either set changes, because PropRestoreOp
    * reads the old values when it is built.
    */
   public static void setVisibility(MerlinData data, Collection<?> viz, Collection<?> ci, boolean setVisible)
   {
      // because actual visibility fn will remove group objects and leave members
      // intead of removing members and leaving group objects
      Set<ICompElement> vizHier = new IdentityHashSet<ICompElement>(viz.size()),
                                    ciHier = new IdentityHashSet<ICompElement>(ci.size());

      for (Object o : viz) collectVisibilityHierarchy(data, vizHier, o);
      for (Object o : ci) collectVisibilityHierarchy(data, ciHier, o);

      removeGroups(vizHier);
      removeGroups(ciHier);
      
      // If any viz element lies under sceneGeom or behaviors, all floors are made visible and kept
      // out of ci.
      if (containsImports(data, viz))
      {
         ciHier.removeAll(data.floors.getMembers());
         vizHier.addAll(data.floors.getMembers());
      }

      if (setVisible)
      {
         ciHier.removeAll(vizHier); // prevent conflict due to overlaps between ci/viz

         Undo.insertUndoEntry_propRestore(data, ciHier, MerlinData.VISIBILITY);
         Undo.insertUndoEntry_propRestore(data, vizHier, MerlinData.VISIBILITY);
         setVisibility(ciHier, false);
         setVisibility(vizHier, true);
      }
      else
      {
         vizHier.removeAll(ciHier); // ^^

         Undo.insertUndoEntry_propRestore(data, vizHier, MerlinData.VISIBILITY);
         Undo.insertUndoEntry_propRestore(data, ciHier, MerlinData.VISIBILITY);
         setVisibility(vizHier, true);
         setVisibility(ciHier, false);
      }
   }

   private static boolean containsImports(MerlinData data, Collection<?> coll)
   {
      for (Object q : coll)
      {
         if (data.hierarchy.isDescendent(data.sceneGeom, q) || 
               data.hierarchy.isDescendent(data.behaviors, q))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * set.add doubles as the visited check, so an element reached twice is walked once and cycles
    * end; objects that are not ICompElement are skipped along with anything below them.
    */
   private static void collectVisibilityHierarchy(MerlinData data, Set<ICompElement> set, Object obj)
   {
      if (obj instanceof ICompElement && set.add((ICompElement) obj))
      {
         if (obj instanceof IEgressOccupiable)
         {
            for (EgressAgent a : ((IEgressOccupiable) obj).getOccupants()) {
               collectVisibilityHierarchy(data, set, a);
            }
            for (GotoWaypoint wp : ((IEgressOccupiable) obj).getWaypoints()) {
               collectVisibilityHierarchy(data, set, wp);
            }
         }
         for (Object o : EntryPointFactory.get(obj).tvEntryPoint.getChildren(data, obj)) {
            collectVisibilityHierarchy(data, set, o);
         }
      }
   }
   
   private static void removeGroups(Set<ICompElement> set)
   {
      for (Iterator<ICompElement> iter = set.iterator();; )
      {
         if (!iter.hasNext()) break;

         ICompElement obj = iter.next();
         // Floors are kept even when they are composites; every other Composite is dropped.
         if (obj instanceof Floor) 
            continue;
         else if (obj instanceof Composite) 
            iter.remove();
      }
   }

   private static void setVisibility(Set<ICompElement> objs, boolean en)
   {
      Composite.setProperty(MerlinData.VISIBILITY, en ? Boolean.TRUE : Boolean.FALSE, objs);
   }
}
