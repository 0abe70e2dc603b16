/*
 * Legacy linked set whose conversion always builds a melvotra.util.LinkedIdentityHashSet from this
 * set's elements.
 */
package merlin.legacy.v0011.melvotra.util;

public class LinkedIdentityHashSet<V> extends theLinkedHashSet<V>
{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public melvotra.util.LinkedIdentityHashSet<V> convert()
	{ return new melvotra.util.LinkedIdentityHashSet<V>(this); }
}
