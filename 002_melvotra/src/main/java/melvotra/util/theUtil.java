package melvotra.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * General utility class.
 *
 */
public class theUtil
{
	/**
	 * Are objects either both null or one is the same as or equal to the other?
	 */
	public static boolean equal(Object o1, Object o2)
	{
		return (o1==null ? o2==null : (o1==o2 || o1.equals(o2)));
	}
	
	/**
	 * null safe hash
	 */
	public static int hashCode(Object o)
	{
		return (o==null ? 0 : o.hashCode());
	}
	
	public static int hashCode(double d)
	{
		long v = Double.doubleToLongBits(d);
		return (int)(v^(v>>>32));
	}
	
	public static int hashCode(boolean b)
	{
		return (b ? Boolean.TRUE.hashCode(): Boolean.FALSE.hashCode());
	}
	
	/**
	 * Cast a collection of objects from one type to another.
	 * @param <T> Target type
	 * @param orig source collection
	 * @param result target collection
	 * @param resultType Target type
	 */
	public static <T> Collection<T> cast(Collection<?> orig, Collection<T> result, Class<T> resultType)
	{
		for(Object o : orig) result.add(resultType.cast(o));
		
		return result;
	}

	/**
	 * Project point onto plane.
	 * @param planeNormal plane normal vector
	 * @param point point location
	 * @return projected point
	 */
	public static Vector3d projectToPlane(Vector3d planeNormal,
			Vector3d point)
	{
		Vector3d projPoint = new Vector3d(point);
		
		// compute shift distance to project point to plane
		double dist = planeNormal.dot(projPoint);
		Vector3d moveVec = new Vector3d(planeNormal);
		moveVec.scale(-dist);
		
		// move point to plane and return				
		projPoint.add(moveVec);
		return projPoint;
	}

	
	/**
	 * find angle between vectors in the range [-PI,PI]
	 * @param axis axis of rotation
	 * @param ref reference vector
	 * @param vec vector being rotated
	 */
	public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec)
	{
		// find unsigned angle from ref to vec in range [0,PI]
		double angle = ref.angle(vec);
		
		// find direction of rotation
		Vector3d cross = new Vector3d(); cross.cross(ref, vec);
		// The sign of the cross product along the axis gives the direction of rotation; if ref and
		// vec are parallel the cross is zero and the positive angle is returned.
		double dot = cross.dot(axis);
		
		if(dot>=0)
		{
			// positive rotation, return angle
			return angle;
		}
		else
		{
			// negative rotation
			return -angle;
		}
	}
	
	/**
	 * Find angle from v1 to v2 measured around the axis in the range [0,2*PI]
	 * @param axis axis of rotation
	 * @param v1 reference vector
	 * @param v2 vector being rotated
	 */
	public static double angleBetween0To2PI(Vector3d axis, Vector3d v1, Vector3d v2)
	{
		double anglePIPI = angleBetweenNPIToPPI(axis, v1, v2);
		
		if(anglePIPI>=0) return anglePIPI; // already in range
		else return 2*Math.PI+anglePIPI; // convert negative angle into range
	}
	
	/**
	 * round angle to nearest angle increment.
	 * @param angle angle to round
	 * @param nearestInc the nearest increment
	 * @param u output unit
	 */
	public static UnitDouble roundAngle(UnitDouble angle, UnitDouble nearestInc, Unit u)
	{
		// convert angle and increment to radians.
		double angleRad = angle.getValue(SI.RADIAN);
		double nearestIncRad =  nearestInc.getValue(SI.RADIAN);
		
		// find the number of revolutions before the increments repeat
		// always round off to ensure a range of 0 to 2PI
		long numRevs = Math.round(2*Math.PI/nearestIncRad);
		
		// calculate closest multiple
		long mult = Math.round(Math.abs(angleRad)/nearestIncRad)%numRevs;
		// The multiple is computed from the absolute angle, so the sign is restored afterwards and
		// negative angles round symmetrically with positive ones.
		if(angleRad<0) mult = -mult;
		
		// convert to native desired unit
		double nativeValue = mult*nearestInc.getValueNoUnit();
		double convertedValue = UnitDouble.convert(nativeValue, nearestInc.getUnit(), u);
		
		return new UnitDouble(convertedValue, u);
	}

	/** 
	 * Convert a projective point to a 3D euclidian point
	 * @param p projective point to convert
	 */
	public static Point3d p4dTo3d(Point4d p)
	{
		// The inverse is taken once and reused; a w of zero yields infinite or NaN coordinates
		// rather than an exception.
		double invw=1/p.w;
		return new Point3d(p.x*invw,p.y*invw,p.z*invw);
	}
	
	/**
	 * Null safe acquisition of disposable.
	 * @param obj disposable to acquire
	 */
	public static void acquire(Disposable obj)
	{
		if(obj!=null) obj.acquire();
	}
	
	/**
	 * Null safe acquisition of iterable.
	 * @param objs iterable disposables to acquire
	 */
	public static void acquire(Disposable[] objs)
	{
		if(objs!=null) for(int i=0;i<objs.length;i++) if(objs[i]!=null) objs[i].acquire();
	}
	
	/**
	 * Null safe acquisition of iterable.
	 * @param <T> disposable element
	 * @param objs iterable disposables to acquire
	 */
	public static <T> void acquire(Collection<T> objs)
	{
		if(objs!=null) for(T obj : objs) acquire(obj);
	}
	
	/**
	 * Null safe acquisition of unknown object, will attempt to cast to Disposable.
	 * If cast fails, does nothing.
	 * @param obj disposable to acquire
	 */
	public static void acquire(Object obj)
	{
		if(obj instanceof Disposable) ((Disposable)obj).acquire();
	}
	
	/**
	 * Null safe acquisition of iterable.
	 * @param objs iterable disposables to acquire
	 */
	public static void acquire(Object[] objs)
	{
		if(objs!=null) for(int i=0;i<objs.length;i++) if(objs[i] instanceof Disposable) ((Disposable)objs[i]).acquire();
	}
	
	/**
	 * Null safe release of disposable.
	 * @param obj disposable to release
	 */
	public static void release(Disposable obj)
	{
		if(obj!=null) obj.release();
	}
	
	/**
	 * Null safe release of iterable.
	 * @param objs iterable disposables to release
	 */
	public static void release(Disposable[] objs)
	{
		if(objs!=null) for(int i=0;i<objs.length;i++) if(objs[i]!=null) objs[i].release();
	}


	/**
	 * Null safe release of iterable.
	 * @param <T> disposable element
	 * @param objs iterable disposables to release
	 */
	public static <T> void release(Collection<T> objs)
	{
		if(objs!=null) for(T obj : objs) release(obj);
	}

	
	/**
	 * Null safe release of unknown object, will attempt to cast to Disposable.
	 * if cast fails, does nothing.
	 * @param obj disposable to release
	 */
	public static void release(Object obj)
	{
		if(obj instanceof Disposable) ((Disposable)obj).release();
	}
	
	/**
	 * Null safe release of iterable.
	 * Works even if some of the Object[] are not disposable.
	 * @param objs disposables to release
	 */
	public static void release(Object[] objs)
	{
		if(objs!=null) for(int i=0;i<objs.length;i++) if(objs[i] instanceof Disposable) ((Disposable)objs[i]).release();
	}
	
	
	/**
	 * Get the extension of the file name.
	 * @param f file
	 */
	public static String getFileExtension(File f)
	{
		// extract file name
		String name = f.getName();
		
		// find extension
		int extix = name.lastIndexOf(".");
		// A dot that is the last character counts as no extension. Only the file name is
		// searched, so a dot in a directory name is ignored.
		if((extix<0) || (extix>=(name.length()-1)))
		{
			// no extension
			return "";
		}
		else
		{
			// file has extension
			return name.substring(extix+1);
		}
	}
	
	public interface DoubleComparator
	{
		public int compare(double v1, double v2);
	}
	public static int binarySearch(double[] a, double key, DoubleComparator comp)
	{
		// The array must already be sorted in the order the comparator defines; an empty array
		// gives high = -1 and returns -1.
		return binarySearch(a, key, 0, a.length-1, comp);
	}
	/**
	 * Perform a binary search for the index.
	 * @param a array to search.
	 * @param key key to search for.
	 * @param low lower bound index to search.
	 * @param high upper bound index to search.
	 */
	private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator comp)
	{
		while(low<=high)
		{
			// find mean index
			int mid = (low+high)>>1;
			
			// find value at mid
			double midVal = a[mid];
			
			// compare values
			int cmp = comp.compare(midVal,key);
			
			if (cmp < 0) low = mid + 1;
			else if (cmp > 0) high = mid - 1;
			else return mid; // found it
		}
		// A missing key returns -(insertion point + 1), the same encoding as Arrays.binarySearch,
		// so any negative result means "not found" and the insertion point is -result - 1.
		return -(low + 1);  // not found.
	}
	
	public static <T> int binarySearch(List<? extends T> list, T key, Comparator<? super T> comp)
	{
		return binarySearch(list, key, 0, list.size()-1, comp);
	}
	
	public static <T> int binarySearch(List<? extends T> list, T key, int low, int high, Comparator<? super T> comp)
	{
		while(low<=high)
		{
			// find mean index
			int mid = (low+high)>>1;
			
			// find value at mid
			T midVal = list.get(mid);
			
			// compare values
			int cmp = comp.compare(midVal,key);
			
			if (cmp < 0) low = mid + 1;
			else if (cmp > 0) high = mid - 1;
			else return mid; // found it
		}
		// A missing key returns -(insertion point + 1); the list must be sorted by the same
		// comparator, or the result is meaningless.
		return -(low + 1);  // not found.
	}
    
	/**
	 * Convert collection of number objects to an array of integers.
	 * @param coll collection of objects to convert
	 * @return int[] converted collection.
	 */
	public static <T extends Number> int[] toIntArray(Collection<T> coll)
	{
		if(coll==null) return new int[0];
		
		// extract values to array
		int[] values = new int[coll.size()];
		int index=0;
		for(T val : coll) values[index++]=val.intValue();
		
		return values;
	}
	
	/**
	 * Convert array of ints to an array of Integer objects.
	 * @param vals values to convert
	 * @return Integer[] converted values.
	 */
	public static Integer[] toIntArray(int... vals)
	{
		Integer[] arr = new Integer[vals.length];
		for(int i=0;i<vals.length;i++) arr[i]=vals[i];
		return arr;
	}
    
	/**
	 * Convert collection of number objects to an array of doubles.
	 * @param coll collection of objects to convert
	 * @return double[] converted collection.
	 */
	public static <T extends Number> double[] toDoubleArray(Collection<T> coll)
	{
		if(coll==null) return new double[0];
		
		// extract values to array
		double[] values = new double[coll.size()];
		int ix=0;
		for(T val : coll) values[ix++]=val.doubleValue();
		
		return values;
	}
	
	/**
	 * Convert array of Double objects to an array of doubles.
	 * @param vals array to convert
	 * @return double[] converted array.
	 */
	public static <T extends Number> double[] toDoubleArray(Double[] vals)
	{
		return toDoubleArray(Arrays.asList(vals));
	}
	
	/**
	 * Convert collection to array of specified type.
	 * @param <T> generic type.
	 * @param coll collection to convert.
	 * @param type generic class.
	 * @return {@code T[]} array.
	 */
	public static <T> T[] toArray(Collection<T> coll, Class<T> type)
	{
		assert(type!=null);
		if(coll==null)
		{
			//return empty array.
			return (T[])Array.newInstance(type, 0);
		}
		else
		{
			// convert collection to array
			T[] array = (T[])Array.newInstance(type, coll.size());
			return coll.toArray(array);
		}
	}
	
	/**
	 * Duplicate an object by serializing and then de-serializing it.
	 * @param <T> serializable object type.
	 * @param obj object to copy.
	 * @return deep copied object.
	 */
	public static <T>T serialCopy(T obj)
	{
		try
		{
			// serialize to buffer
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bufferStream);
			
			// write object to buffer
			os.writeObject(obj);
			// The stream is closed before reading the buffer so all written data is flushed into
			// it.
			os.close();
			
			// extract byte data
			byte[] data = bufferStream.toByteArray();
			
			// copy from buffer to stream
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			ObjectInputStream is = new ObjectInputStream(inputStream);
			
			// read object from buffer and return
			return (T)is.readObject();
			
		} catch (Exception e)
		{
			// Any failure, including a non-serializable object, is reported only as a stack trace
			// and returns null, so callers must check for null.
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the double value resolution at the specified value
	 * @param val value to get resolution for
	 */
	public static double doubleResolution(double val)
	{
		// convert value to long bits
		long lval = Double.doubleToLongBits(Math.abs(val));
		
		// add 1 to get the result above the magnitude of the specified one
		lval+=1;
		return Double.longBitsToDouble(lval)-Math.abs(val);
	}
	
	/**
	 * Returns the float value resolution at the specified value
	 * @param val value to get resolution for
	 */
	public static float floatResolution(float val)
	{
		// convert value to int bits
		int ival = Float.floatToIntBits(Math.abs(val));
		
		// add 1 to get the result above its magnitude
		ival+=1;
		return Float.intBitsToFloat(ival)-Math.abs(val);
	}

	
	/**
	 * Creates a list of random integers from min to max inclusive,
	 * using the default random number generator.
	 * @param min - minimum number in list.
	 * @param max - maximum number in list.
	 */
	public static int[] randomList(int min, int max)
	{
		return randomList(min, max, new Random());
	}
	
	/**
	 * Creates a list of random integers from min to max inclusive,
	 * using the provided random number generator.
	 * @param min - minimum number in list.
	 * @param max - maximum number in list.
	 * @param rand random number generator to use
	 */
	public static int[] randomList(int min, int max, Random rand)
	{
		// export to list for shuffle
		List<Integer> ints = new ArrayList<Integer>(max-min+1);
		for(int i=min;i<=max;i++) ints.add(i);
		
		// shuffle the list
		Collections.shuffle(ints, rand);

		// convert to int array
		return toIntArray(ints);
	}
	
	/**
	 * Randomize list of objects using the default random number generator.
	 * @param <T> object type to randomize.
	 * @param coll source list.
	 * @return randomized list.
	 */
	public static <T> List<T> randomize(Collection<? extends T> coll)
	{
		return randomize(coll, new Random());
	}
	
	/**
	 * Randomize list of objects using the provided random number generator.
	 * @param <T> object type to randomize.
	 * @param coll - source list.
	 * @param rand - random number generator to use.
	 * @return randomized list.
	 */
	public static <T> List<T> randomize(Collection<? extends T> coll, Random rand)
	{
		// export to list for shuffle
		List<T> list = new ArrayList<T>(coll);
		
		// shuffle the list
		Collections.shuffle(list, rand);
		
		return list;
	}
	
	/**
	 * Get all objects matching the comparator (equivalence classes are combined).
	 * @param <T> objects to sort.
	 * @param comparator the comparator that determines the object order for the Collection
	 * @param objs the T objects to sort.
	 * @return list of sorted objects.
	 */
	public static <T> Collection<T> sort(Comparator<T> comparator, T... objs)
	{
		return sort(comparator, Arrays.asList(objs));
	}
	
	/**
	 * Get all objects matching the comparator (equivalence classes are combined).
	 * @param <T> objects to sort.
	 * @param comparator the comparator that determines the object order for the Collection
	 * @param objs the T objects to sort.
	 * @return list of sorted objects.
	 */
	public static <T> Collection<T> sort(Comparator<T> comparator, Collection<? extends T> objs)
	{
		// The result is a set, so objects the comparator ranks as equal collapse into one, keeping
		// the first one added.
		SortedSet<T> set = new TreeSet<T>(comparator);
		set.addAll(objs);
		return set;
	}
	
	/**
	 * Recursively get the first object in the map associated with the class T,
	 * its super class or its interfaces.
	 * @param <T> specific class.
	 * @param map map of classes associated with elements T
	 * @param type initial class to search for.
	 * @return first element map entry found matching the class criteria.
	 */
	public static <T> T findObjectForClass(Map<Class, T> map, Class type)
	{
		if(type==null) return null;
		
		// search for actual class in map
		T obj;
		// A key mapped to a null value counts as absent, so the search continues to the
		// superclass.
		if((obj=map.get(type))!=null) return obj;
		
		// search for superclass
		obj = findObjectForClass(map, type.getSuperclass());
		if(obj!=null) return obj;
		
		// traverse interfaces
		for(Class ifaceClass : type.getInterfaces())
		{
			obj = findObjectForClass(map, ifaceClass);
			if(obj!=null) return obj;
		}
		
		// not found, return null.
		return null;
	}
	
	/**
	 * Get all objects in the map whose class key is the given type
	 * or one of its super classes or interfaces.
	 * @param <T> specific class.
	 * @param map map of classes associated with elements T
	 * @param type initial class to search for.
	 * @param objs objects associated with type to fill in.
	 * @return collection of objects associated with map.
	 */
	public static <T> Collection<T> findObjectsForClass(Map<Class, T> map, Class type, Collection<T> objs)
	{
		for(Map.Entry<Class, T> entry : map.entrySet())
		{
			// Entries are added in the map's iteration order, which need not follow the class
			// hierarchy.
			if(entry.getKey().isAssignableFrom(type))
			{
				// add objects associated with base classes
				// and this class
				objs.add(entry.getValue());
			}
		}
		
		return objs;
	}
	
	/**
	 * Get all objects in the map whose class key is the given type
	 * or one of its subclasses or implementations.
	 * @param <T> specific class.
	 * @param map map of classes associated with elements T
	 * @param type initial class to search for.
	 * @param objs objects associated with type to fill in.
	 * @return collection of objects associated with map.
	 */
	public static <T> Collection<T> findObjectsForLowerClass(Map<Class, T> map, Class type, Collection<T> objs)
	{
		for(Map.Entry<Class, T> entry : map.entrySet())
		{
			if(type.isAssignableFrom(entry.getKey()))
			{
				// add objects associated with derived classes
				// and this class
				objs.add(entry.getValue());
			}
		}
		
		return objs;
	}
	
	/**
	 * Append two arrays.
	 * @param clazz the class to use to instantiate the output array.
	 * @param arr1 first array
	 * @param arr2 second array
	 * @return concatenated array
	 */
	public static <T> T[] append(Class<T> clazz, T[] arr1, T... arr2)
	{
		T[] arr = (T[]) Array.newInstance(clazz, arr1.length+arr2.length);
		int i;
		for(i=0;i<arr1.length;i++) arr[i] = arr1[i];
		// Filling continues from where the first array ended, so arr2 is indexed from zero by
		// subtracting arr1's length.
		for(;i<arr.length;i++) arr[i] = arr2[i-arr1.length];
		return arr;
	}
	
	/**
	 * Append two arrays.
	 * @param arr1 first array
	 * @param arr2 second array
	 * @return concatenated array
	 */
	public static int[] append(int[] arr1, int... arr2)
	{
		int[] arr = new int[arr1.length+arr2.length];
		int i;
		for(i=0;i<arr1.length;i++) arr[i] = arr1[i];
		for(;i<arr.length;i++) arr[i] = arr2[i-arr1.length];
		return arr;
	}
	
	// initialize the constants used by the random color model
	private static final float[] R = new float[]{0.4F, 0.6F};
	private static final float[] G = new float[]{0.4F, 0.6F};
	private static final float[] B = new float[]{0.5F, 0.8F};
	private static final Random DEF_RAND = new Random();
	
	/**
	 * Create a new random color.
	 * @return newly created color
	 */
	public static Color newRandomColor()
	{
		// return color within the default range
		return newRandomColor(DEF_RAND, R[0], R[1], G[0], G[1], B[0], B[1]);
	}

	/**
	 * Create a new random color within the specified range.
	 * @return newly created color
	 */
	public static Color newRandomColor(float minRed, float maxRed, float minGreen, float maxGreen, float minBlue, float maxBlue)
	{
		// return color within the specified range
		return newRandomColor(DEF_RAND, minRed, maxRed, minGreen, maxGreen, minBlue, maxBlue);
	}
	
	
	/**
	 * Create a new random color within the specified range.
	 * @param rand : random number generator to use
	 * @return newly created color
	 */
	public static Color newRandomColor(Random rand, float minRed, float maxRed, float minGreen, float maxGreen, float minBlue, float maxBlue)
	{
			// return color within the specified range
			return new Color(randomFloat(rand, minRed, maxRed),
					randomFloat(rand, minGreen, maxGreen),
					randomFloat(rand, minBlue, maxBlue));
	}
	
	private static float randomFloat(Random rand, float min, float max)
	{
		float dx = (max-min);
		// Produces values in [min, max); if min exceeds max, the range simply runs backwards.
		return rand.nextFloat()*dx+min;
	}
	
	/**
	 * All the tolerance comparisons below treat values within tol of each other as equal, so le
	 * and ge both hold for values inside the band.
	 */
	public static final boolean le(double v1, double v2, double tol)
	{
		// v1 <= v2;
		if((v1-v2) <= tol) return true;
		else return false;
	}
	public static final boolean le0(double v, double tol)
	{
		if(v <= tol) return true;
		else return false;
	}
	
	public static final boolean ge(double v1, double v2, double tol)
	{
		// v1 >= v2;
		if((v1-v2) >= -tol) return true;
		else return false;
	}
	public static final boolean ge0(double v, double tol)
	{
		if(v >= -tol) return true;
		else return false;
	}
	
	public static final boolean lt(double v1, double v2, double tol)
	{
		// v1 < v2
		if((v1-v2) < -tol) return true;
		else return false;
	}
	public static final boolean lt0(double v, double tol)
	{
		if(v < -tol) return true;
		else return false;
	}
	
	public static final boolean gt(double v1, double v2, double tol)
	{
		// v1 > v2;
		if((v1-v2) > tol) return true;
		else return false;
	}
	public static final boolean gt0(double v, double tol)
	{
		if(v > tol) return true;
		else return false;
	}
	
	public static final boolean eq(double v1, double v2, double tol)
	{
		// v1 == v2;
		if(Math.abs(v1-v2) <= tol) return true;
		else return false;
	}
	public static final boolean eq0(double v, double tol)
	{
		if(Math.abs(v) <= tol) return true;
		else return false;
	}
	
	public static int compare(double d1, double d2, double epsilon)
	{
		// A result of 0 does not make this a total order: equality is not transitive across
		// repeated epsilon steps.
		if(Math.abs(d1-d2) <= epsilon)
			return 0;
		else
		{
			if(d1>d2) return 1;
			else return -1;
		}
	}

	
	/**
	 * Similar to a list.contains(), but searches through
	 * array instead of a list.
	 * @param obj object to search for
	 * @param list array to search
	 * @return true if an element equals obj
	 */
	public static <T> boolean containsEquiv(T obj, T... list)
	{
		for(T listObj : list)
		{
			// A null element in the array throws here; a null obj is allowed only if no earlier
			// element is null.
			if(listObj.equals(obj)) return true;
		}
		return false;
	}
	
	/** Similar to a list.contains(), but searches through array instead of a list
	 * and compares by identity.
	 * @param obj object to search for
	 * @param list array to search
	 * @return true if an element is the same object as obj
	 */
	public static <T> boolean contains(T obj, T... list)
	{
		for(T listObj : list)
		{
			if(listObj == obj) return true;
		}
		return false;
	}
	
	/**
	 * Convert a floating point color component to a byte.
	 */
	public static byte toCCb(float ccf)
	{
		// Input is expected in [0, 1]; values above about 0.5 wrap to negative bytes, which toCCf
		// reads back as unsigned.
		return (byte)(255F * ccf);
	}
	
	/**
	 * Convert a byte color component to a floating point assuming unsigned.
	 */
	public static float toCCf(byte ccb)
	{
		// Masking with 0xFF undoes Java's signed bytes, so 0xFF maps to 1.0 instead of a negative
		// value.
		int comp = 0xFF & ccb;
		return comp/255F;
	}
	
	public static long randomSeed(Random rand)
	{
		// The span is computed in doubles because Long.MAX_VALUE - Long.MIN_VALUE overflows a
		// long; the cast back to long saturates at the ends of the range.
		double dseed = Long.MIN_VALUE + rand.nextDouble()*((double)Long.MAX_VALUE-(double)Long.MIN_VALUE);
		return (long)dseed;
	}
	
	public static <T> List<? extends T> toList(Iterable<? extends T> objs)
	{
		// An existing List, Set or Collection is returned as is, so later changes to it show
		// through the result.
		if(objs instanceof List) return (List<? extends T>)objs;
		else return (List<? extends T>) toCollection(new ArrayList<T>(), objs);
	}
	
	public static <T> Set<? extends T> toSet(Iterable<? extends T> objs)
	{
		if(objs instanceof Set) return (Set<? extends T>)objs;
		else return (Set<? extends T>) toCollection(new HashSet<T>(), objs);
	}
	
	public static <T> Collection<? extends T> toCollection(Iterable<? extends T> objs)
	{
		if(objs instanceof Collection) return (Collection<? extends T>)objs;
		else return toCollection(new ArrayList<T>(), objs);
	}
	
	private static <T> Collection<? extends T> toCollection(Collection<T> coll, Iterable<? extends T> objs)
	{
		for(T obj : objs)	coll.add(obj);
		
		return coll;
	}
	
	/**
	 * Linearly interpolate value v at t between v1 and v2.
	 * @param v1 min value such that v(t=0)==v1
	 * @param v2 max value such that v(t=1)==v2
	 * @param t interpolation value between 0 and 1.
	 * @return interpolated value
	 */
	public static double lerp(double v1, double v2, double t)
	{
		return (v2-v1)*t+v1;
	}
	
	/**
	 * Perform the equivalent of {@code this.variable = val;} ignore any
	 * compilation/access issues due to access specifiers. The intent is to
	 * access final fields outside of the constructor in rare instances where
	 * compiler does not allow a late initialization of such fields.
	 * @param obj object with field to assign value
	 * @param strField string name of the field
	 * @param val value to assign
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void assignFinalField(Object obj, String strField, Object val) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		// get the field
	    Field f = obj.getClass().getDeclaredField(strField);
	    
	    // store previous setting
	    boolean accessible = f.isAccessible();
	    
	    // allow setting of non-final values
	    f.setAccessible(true);
	    f.set(obj, val);
	    
	    if(!accessible)
	    {
	    	// reset to previous settings
	    	f.setAccessible(false);
	    }
	  }
}
