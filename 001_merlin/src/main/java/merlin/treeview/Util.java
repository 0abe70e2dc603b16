/*
 * Static helpers for the tree view, one looking up an object's tree entry point and one testing
 * whether its parent in the hierarchy is selected.
 */
package merlin.treeview;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

public class Util {

    /**
     * Returns null for anything that is not an IMerlinObj or has no entry point, so callers must
     * check the result.
     */
    public static TVEntryPoint getEP(Object obj){
        if(!(obj instanceof IMerlinObj)) return null;
        EntryPoint entryPoint = EntryPointFactory.get((IMerlinObj) obj);
        return (entryPoint != null? entryPoint.tvEntryPoint : null);
    }
    
    public static boolean objectsParentIsSelected(MerlinData md, Object obj){
        
        Object parent = md.hierarchy.getParent(obj);
        // Top-level objects have no parent, so they count as not having a selected parent.
        if(parent == null) return false;
        return md.selection.isSelected(parent);
    } 
    
}
