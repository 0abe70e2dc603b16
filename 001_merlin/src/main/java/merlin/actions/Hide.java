/*
 * Hides the current selection as one undoable step, run under the data write lock with an undo
 * group opened and closed inside it.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Hide extends AVisibilityAction
{
    public static final UIHook UI_HOOK = new UIHook(new Hide(),
            Intl.__("Hide"));
    
    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        hide(app, data, data.selection.getSelected(Object.class));
    }
    
    public static void hide(MerlinApp app, MerlinData data, Collection<?> removeSet)
    {
        data.beginWrite();
        try
        {
            Undo.begin(Intl.__("Hide"));
            // Nothing is passed in the first set; the selection goes in the second, removal set.
            Visibility.setVisibility(data, Collections.EMPTY_SET, removeSet, true);
            Undo.end(data);
        }
        finally { data.endWrite(); }
    }
}
