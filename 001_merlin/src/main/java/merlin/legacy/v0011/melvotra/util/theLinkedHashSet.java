/*
 * Legacy linked variant of theHashSet, which gets a linked map in readObject through its
 * instanceof check. Its convert gives an identity linked set when the hasher is a PtrHasher and a
 * java.util.LinkedHashSet otherwise.
 */
package merlin.legacy.v0011.melvotra.util;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import melvotra.util.PtrHasher;

public class theLinkedHashSet<E> extends theHashSet<E> implements Set<E>, Cloneable, Serializable
{
	
	private static final long serialVersionUID = -2851667679971038690L;
	
	@Override
	public Set<E> convert()
	{ return getHasher() instanceof PtrHasher ? new melvotra.util.LinkedIdentityHashSet<E>(this) : new LinkedHashSet<E>(this); }
	
}
