/*
 * Enables itself while TransformAction.getValidObjs finds objects. When run, it reads those
 * objects and their lowest Z under a read lock. It then opens a modeless dialog whose field is
 * filled by points picked in the model view. On OK, a worker op takes a write lock and an undo
 * group and moves the objects vertically, either by an offset or to an absolute height. Closing
 * the dialog in any way stops picking.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.gui.MerlinUDF;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/** Implements an action which allows establishing Z coordinates for selected
 * objects. */
public class SetZAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(
             new SetZAction(), Intl.__("Set Z..."));
			             
	public SetZAction() {
		// Only EgressRoom selection changes trigger update, although enablement is judged by
		// TransformAction.getValidObjs.
		SelectionObserver.add(this, EgressRoom.class);
		update(null);
	}
	
	public void update(Events events) {
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!TransformAction.getValidObjs(data).isEmpty());
	}
				             

	public void run(final MerlinApp app, final MerlinData md) {
		final ModelView mv = app.getModelView();

		
		final MerlinUDF field = new MerlinUDF(0);
		
		final ZPickListener picker = new ZPickListener() {
			final Set<UnitDouble> pickedHeights = new HashSet<UnitDouble>();
			
			public void pointPicked(IGeomSource surface, UnitPoint3D point) {
				// Each picked point overwrites the field with its Z, so the last pick wins.
				field.setValue(point.zu());
			}
			
			public void stopPicking() { }
		};	
		
		final double minZ;
		final Set<IMerlinObj> transformObjs;
		md.beginRead();
		try {
			// The object set is captured here and reused when OK is pressed, so later selection
			// changes do not change what gets moved.
			transformObjs = TransformAction.getValidObjs(md);
			
			// Get the min Z value for all the objects.
			final AABox bbox = new AABox();
			for (IGeomSource o : TransformAction.getGeom(transformObjs)) {
				o.getGeom().getBoundingBox(bbox);
			}
			// With no geometry the box stays invalid and the dialog starts from 0 m.
			minZ = bbox.isValid() ? bbox.getMinZ() : 0;
		} finally {
			md.endRead();	
		}

		final SetZDialog dlg = new SetZDialog(
				app.getMainFrame(), field, new UnitDouble(minZ, SI.METER));
		dlg.addDlgListener(new AbstractDlgListener() {
			public void okPressed() {
				// This listener holds no lock, so the change is queued as a worker op that takes
				// its own write lock and wraps the move in one undo step.
				md.pushWorkerOp(new Runnable() { public void run() {
					md.beginWrite();
					try {
						Undo.begin(Intl.__("Set Z"));
						setZ(app, md, dlg.getValue(), dlg.getAbsolute(), transformObjs);
						Undo.end(md);
					} finally {
						md.endWrite();	
					}	
				}});
				
				// Turn off the z-picker.
				mv.stopChoosingPoints();
			}
			
			public void cancelPressed() {
				mv.stopChoosingPoints();
			}
			
			public void closePressed() {
				mv.stopChoosingPoints();
			}
		});
		// Modeless, so the model view stays usable for picking while the dialog is open.
		dlg.doModeless();
		
		// Turn on the z-picker
		mv.startChoosingPoints(picker);
	}
	
	/** Transforms the points in all of the given objects,
	 * with undo support.
	 * 
	 * @param absolute If <code>true</code>, each object is moved so its minimum Z equals
	 *                 <code>z</code>; otherwise all objects are offset by <code>z</code>.
	 */
	private static void setZ(MerlinApp app, MerlinData data, UnitDouble z,
			boolean absolute, Collection<? extends IMerlinObj> objects) {
		final Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		// In relative mode, all objects move together by z. In absolute mode, each object moves on
		// its own: for example, z = 3 with an object whose lowest point is 1.2 gives an offset of
		// 1.8, both in Geometry.LENGTH_UNIT.
		if (!absolute) {
			mat.setTranslation(new Vector3d(0, 0, z.getValue(Geometry.LENGTH_UNIT)));
			TransformAction.transform(app, data, objects, 0,  mat);
		} else {
			for (IGeomSource o : TransformAction.getGeom(objects)) {
				final AABox bbox = o.getBounds();
				final double minz = bbox.getMinZ();
				final double offset = z.getValue(Geometry.LENGTH_UNIT) - minz;
				// The one matrix is reused, and only its translation is replaced for each object.
				mat.setTranslation(new Vector3d(0, 0, offset));
				TransformAction.transform(app, data, Arrays.asList((IMerlinObj) o), 0,  mat);
			}
		}
	}
}
