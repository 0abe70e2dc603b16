package merlin.manip;

import java.util.Collection;

/**
 * an object that can "generate new handles" - handles are little objects used by manipulators.
 */
public interface IManipulatable extends Cloneable {
	/**
	 * called again whenever the owning cache is marked dirty, so each call should return fresh
	 * handles.
	 */
	Collection<? extends IHandle> generateManipHandles();
}
