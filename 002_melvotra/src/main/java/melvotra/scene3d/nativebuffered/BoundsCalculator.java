package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.util.KeyableObject;

/**
 * Gathers the world bounds of scene objects (of scenes: of all they hold). It is keyed so that a
 * renderer call can name it and add what only the renderer can measure.
 */
public class BoundsCalculator extends KeyableObject {

	static final long serialVersionUID = 1;

	private final AABox d_bounds = new AABox();

	public void add(Object3D... objs) {
		for (Object3D obj : objs) {
			// Null entries are skipped.
			if (obj != null)
				obj.addBoundsTo(this);
		}
	}

	/** Adds a box; an unset box adds nothing. */
	public void add(AABox box) {
		if (box != null && box.isValid())
			d_bounds.add(box);
	}

	public void add(Point3d p) {
		d_bounds.add(p);
	}

	/** The bounds so far; unset (not valid) if nothing with an extent was added. */
	public AABox getBounds() {
		// A new box on each call; the gathered bounds are not handed out.
		return new AABox(d_bounds);
	}
}
