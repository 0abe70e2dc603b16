package melvotra.gui;

/**
 * An object that belongs to a domain (a Mediator) through which it reports its changes.
 */
public interface IDomainObject<T extends Mediator>
{
	/**
	 * The Mediator through which changedEvt reports this object's changes.
	 */
	public T getDomain();

	public void setDomain(T domain);

	public void pauseUpdates();

	public boolean resumeUpdates();

	/** Fires a changed event for this object; false if none was fired */
	public boolean changedEvt(Object... data);
}
