/*
 * Base for tools that build behavior actions. cancel() cancels the builder and then the tool.
 * Builder changes end the tool: CANCELLED cancels and reports the tool finished, and COMMITTED
 * calls finish().
 */
package merlin.mv.tools.behaviors;

import merlin.builders.ABehaviorActionBuilder;
import merlin.builders.GotoActionBuilder;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;

/**
 * Superclass for tools which construct behavior actions
 */

public class BehaviorActionTool<T extends ABehaviorActionBuilder> extends MerlinTool<T> {

    public BehaviorActionTool(ModelView mv) {
	super(mv);
    }
    
    @Override
    public void cancel() {
	props().cancel();
	super.cancel();
    }

    @Override
    protected void propsChanged(T src, Object changeDesc) {
	if (src.aPropChanged(GotoActionBuilder.CANCELLED)) {
	    // This calls super.cancel() rather than this.cancel(), so the builder, which is already
	    // cancelled, is not cancelled a second time.
	    super.cancel();
	    toolFinished(true);
	} else if (src.aPropChanged(GotoActionBuilder.COMMITTED)) {
	    finish();
	}
    }

}
