package melvotra.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets
{
 /**
  * Constructs a new {@link HashSet} and addes the array of objects to it.
  * @param objs Varargs objects to add
  * @return A new hashset with the objects in it
  */
 public final static <T>HashSet<T> fromArrayHS(T... objs)
 {
	// Sized so that objs.length elements fit under the default 0.75 load factor without a rehash;
	// for 6 objects, 6 / 0.75 + 1 = 9.
	HashSet<T> set = new HashSet<T>((int) (objs.length / 0.75) + 1); //add 1 so base will be >= 1
	return fillSet(set, objs);
 }

 /**
  * Constructs a new {@link LinkedHashSet} and addes the array of objects to it.
  * @param objs Varargs objects to add
  * @return A new linked hash set with the objects in it
  */
 public final static <T>LinkedHashSet<T> fromArrayLHS(T... objs)
 {
	LinkedHashSet<T> set = new LinkedHashSet<T>((int) (objs.length / 0.75) + 1); //add 1 so base will be >= 1
	return fillSet(set, objs);
 }

 /**
  * Constructs a new {@link IdentityHashSet} and addes the array of objects to it.
  * @param objs Varargs objects to add
  * @return A new identity hash set with the objects in it
  */
 public final static <T>IdentityHashSet<T> fromArrayIHS(T... objs)
 {
	// Same sizing rule as fromArrayHS.
	IdentityHashSet<T> set = new IdentityHashSet<T>((int) (objs.length / 0.75) + 1); //add 1 so base will be >= 1
	return fillSet(set, objs);
 }

 public final static <SetType extends Set<ObjType>, ObjType>SetType fillSet(SetType set, ObjType... objs)
 {
	for (ObjType obj : objs)
		set.add(obj);
	return set;
 }

 /**
  * Creates a new {@link HashSet} from the base set and addes the array of objects to it.
  * @param objs Varargs objects to add
  * @return A new hash set with the objects in it
  */
 public final static <T>Set<T> appendHS(Set<T> set, T... objs)
 {
	// The base set is copied, never changed; the result is always a HashSet, whatever the base
	// set's type.
	Set<T> newSet = new HashSet<T>(set);
	for (T obj : objs)
		newSet.add(obj);
	return newSet;
 }
}
