package melvotra.scene3d.picking;

import melvotra.geometry.search.HaltException;

/**
 * Receives the objects a box pick finds.
 */
public interface IBoxCollector {
	/**
	 * Throwing HaltException ends the search.
	 */
	public void add(Object obj) throws HaltException;
}
