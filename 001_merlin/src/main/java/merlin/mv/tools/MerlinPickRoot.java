/*
 * Gives the picker the scene's candidates and its picking rules. Candidates come from the data's
 * spatial locator, and the agent display manager is always added. Visibility and wireframe
 * questions go to the data, a point-visibility helper and the model view. Grid snappers never
 * count as occluders. When hits are ordered by class, behavior actions come before egress
 * components, which come before everything else.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.dataUtil;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.IGeomSource;
import merlin.mv.ModelView;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentDispMgr;

import melvotra.geometry.AABox;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickable;

public class MerlinPickRoot implements IPickRoot {
	private final MerlinData d_data;
	private final ModelView d_mv;
	private final AgentDispMgr d_agentMgr;

	public MerlinPickRoot(MerlinData data, ModelView mv, AgentDispMgr agentMgr) {
		d_data = data;
		d_mv = mv;
		d_agentMgr = agentMgr;
	}

	/**
	 * The locator reports items whose boxes pass the test. The agent display manager is then
	 * marked as intersecting without being tested. A HaltException ends the search early: results
	 * gathered so far stay in result, but the agent mark is skipped.
	 */
	public void find(ITest<AABox> test, IResult<IPickable> result) {
		try {
			d_data.geomLocation.getLocator().find(test, result, false);
			result.mark(d_agentMgr, Containment.INTERSECTS);
		} catch (HaltException e) {
		}
	}

	public boolean isVisible(Object item) {
		return d_data.isVisible(item);
	}

	public boolean isVisible(Object item, Point3d pOnSurf) {
		return dataUtil.isPointVisible(item, pOnSurf);
	}

	public boolean isWireframe(Object isectObj) {
		return d_mv.isWireframe(isectObj);
	}

	public boolean testOcclusion(Object closestObj) {
		// grid items never block picking
		return !(closestObj instanceof GridSnapper);
	}

	/**
	 * An object that is both an IBehaviorAction and an IEgressComp gets 0, because behavior is
	 * checked first.
	 */
	private static int getClassPreference(Object o) {
		if (o instanceof IBehaviorAction) {
			return 0;
		}
		if (o instanceof IEgressComp) {
			return 1;
		}
		return 2;
	}

	/**
	 * A negative result means o1 is preferred. For example, a behavior action against an egress
	 * component gives 0 - 1 = -1. The ranks only run from 0 to 2, so the subtraction cannot
	 * overflow.
	 */
	public int compare(Object o1, Object o2) {
		return getClassPreference(o1) - getClassPreference(o2);
	}

	private static double getVolume(Object obj) {
		if (obj instanceof IGeomSource) {
			AABox box = ((IGeomSource) obj).getBounds();
			return (box == null ? Double.MAX_VALUE : box.volume(2.220446049250313e-16));
		} else {
			return Double.MAX_VALUE;
		}
	}
}
