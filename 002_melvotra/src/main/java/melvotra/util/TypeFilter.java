package melvotra.util;

import java.util.Collection;

public class TypeFilter<T> implements IObjectFilter<T>
{
 private final Class<? extends T> d_types[];

 public TypeFilter(Class<? extends T> types[])
 {
	d_types = types;
 }

 @SuppressWarnings("unchecked")
 public TypeFilter(Collection<Class<? extends T>> types)
 {
	// The array stays in collection iteration order; the cast is unchecked because arrays of
	// generic types cannot be created.
	d_types = types.toArray(new Class[types.size()]);
 }

 /** Filters the object if it is not a member of any of the filter's types */
 public boolean shouldFilter(T o)
 {
	// An object passes if it is an instance of any listed type, subclasses included; an empty type
	// list filters everything.
	for (Class<? extends T> type : d_types)
		if (type.isInstance(o))
			return false;
	return true;
 }

}
