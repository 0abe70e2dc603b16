package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * A place a behavior sends occupants to.
 */
public interface IDestination
{
	/**
	 * @return null if the destination can be reached from the given component, otherwise what is
	 *         wrong
	 */
	public IUnreachable getUnreachable(IEgressComp comp);

	/**
	 * @return the components an occupant is in once it has reached the destination
	 */
	public Collection<? extends IEgressComp> getExitComponents();
}
