/*
 * Implementers expose a boolean modified state that callers can query and set.
 */
package melvotra.gui;

public interface Modifiable
{
	public boolean isModified();
	public void setModified(boolean state);
}
