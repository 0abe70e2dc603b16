/*
 * Lets a caller build the display managers for a model view from loaded data by delegating to a
 * stored three-argument action.
 */
package merlin.mv;

import java.util.Collection;

import merlin.EntryPoint;
import merlin.data.MerlinData;
import merlin.mv.displays.IMerlinDispMgr;

public class MVEntryPoint<T> {
    private final EntryPoint.Action<T,Collection<? extends IMerlinDispMgr>,ModelView> constructManagers;

    public MVEntryPoint(EntryPoint.Action<T,Collection<? extends IMerlinDispMgr>, ModelView> constructManagers) {
        this.constructManagers = constructManagers;
    }

    public Collection<? extends IMerlinDispMgr> constructManagers(MerlinData data, ModelView mv){
        // The middle argument of the action is always passed as null here.
        return constructManagers.perform(data, null, mv);
    }
}
