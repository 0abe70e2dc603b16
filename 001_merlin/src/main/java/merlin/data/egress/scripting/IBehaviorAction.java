package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;

/**
 * Interface for actions performable in a behavior.
 */
public interface IBehaviorAction extends IMerlinObj, ICompElement, IRestorable, Cloneable {
    /**
     * Made public so callers can copy an action through the interface, for example for restore
     * objects.
     */
    Object clone();
}
