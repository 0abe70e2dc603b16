/*
 * Collects egress components of one type into a goto action's destination set, one pick per
 * left-click. The constructors set one-pass filtered snapping, either to faces of the given type
 * or to a supplied filter. On a left release, the first snapped object is passed to the subclass's
 * add. A right release commits the builder instead.
 */
package merlin.mv.tools.behaviors;

import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.mv.tools.SnapMode;

import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;

public abstract class AGotoSetTool<T extends IEgressComp> extends BehaviorActionTool<GotoActionBuilder>
{

    /**
     * Receives the single picked component for each left release; the subclass merges it into the
     * builder.
     */
    protected abstract void add(T comp);
    
    public AGotoSetTool(ModelView modelView, Class<T> type) {
	super(modelView);
	setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(type,
		GeomType.FACE));
    }

    public AGotoSetTool(ModelView modelView, IIsectFilter filter) {
	super(modelView);
	setSnapInfo(SnapMode.FILTERED_ONE_PASS, filter);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
	pauseRepaint();
	super.mouseReleased(event);
	if (event.getButton() == MouseEvent.BUTTON1) {	// left-click
	    Collection<IsectInfo> args = getP1SnapInfo();
	    if (!args.isEmpty()) {
		// add the picked space to the destination set
		T v = (T) args.iterator().next().obj;
		add(v);
	    }
	} else if (event.getButton() == MouseEvent.BUTTON3) {	// right-click
	    props().commit();
	}
	resumeRepaint();
    }

}
