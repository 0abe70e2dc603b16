/*
 * Gives single primitives shared defaults: not an axis-aligned block, a shell, not explodable, and
 * reported whole by searches, as INTERSECTS from find whatever the test and INSIDE from getAll.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;

import melvotra.geometry.AABox;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

abstract public class APrimitive implements IPrimitive {

	private static final long serialVersionUID = 1L;

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	public boolean isShell() {
		return true;
	}

	public boolean canExplode() {
		return false;
	}

	public Collection<IGeom> explode(Collection<IGeom> prims) {
		return prims; // can't explode
	}

	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) throws HaltException {
		result.mark(this, Containment.INTERSECTS);
	}

	public void getAll(IResult<? super IPrimitive> result) throws HaltException {
		result.mark(this, Containment.INSIDE);
	}

	/**
	 * Counts this one primitive when the mask shares any bit with the subclass's getPrimType.
	 */
	public int getNumPrims(int types) {
		return ((types & getPrimType()) != 0 ? 1 : 0);
	}

	abstract protected int getPrimType();

}
