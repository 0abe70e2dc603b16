/*
 * Shows only the currently selected objects: run passes the selection to filter, which applies
 * visibility to the data's children inside a write lock and an undo group.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class FilterVisible extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl.__("Filter"));
    
    @Override
    public void run(MerlinApp app, MerlinData d)
    {
        Collection<?> selected = d.selection.getSelected(Object.class);
        filter(app, d, selected);
    }
    
    /** Only shows given objects. */
    public static void filter(MerlinApp app, MerlinData d, Collection<?> selected)
    {
        d.beginWrite();
        try
        {
            Undo.begin(Intl.__("Filter"));
            // Visibility is set for the data's children against the selection in one call, so the
            // whole change forms one undo step.
            Visibility.setVisibility(d, selected, d.getChildren(), true);
            Undo.end(d);
        }
        finally
        {
            d.endWrite();
        }
    }
}
