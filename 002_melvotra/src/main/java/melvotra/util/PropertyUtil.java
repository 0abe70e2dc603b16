package melvotra.util;

import java.util.Collection;

/**
 * Reads or writes one property across a mixed collection, touching only objects of the property's
 * type. NON_UNIFORM and NOT_SUPPORTED are sentinels that are compared by identity.
 */
public class PropertyUtil {

	public static final Object NON_UNIFORM = new Object();
	public static final Object NOT_SUPPORTED = new Object();
	
	
	public static interface IProp<ObjT, PropT> {
		
		Class<ObjT> getType();
		void set(ObjT obj, PropT value);
		Object get(ObjT obj);
		boolean equal(PropT obj1, PropT obj2);
		
	}
	
	public static abstract class AProp<ObjT, PropT> implements IProp<ObjT, PropT> {

		private final Class<ObjT> d_type;

		public AProp(Class<ObjT> type) {
			d_type = type;
		}

		public Class<ObjT> getType() {
			return d_type;
		}

		public boolean equal(PropT obj1, PropT obj2) {
			return theUtil.equal(obj1, obj2);
		}
	}

	
	/**
	 * Returns the shared value, or NON_UNIFORM on the first mismatch, or NOT_SUPPORTED when no
	 * applicable object reports a value; e.g. values 3, NOT_SUPPORTED and 3 give 3.
	 */
	public static<ObjT, PropT>Object getProperty(IProp<ObjT, PropT> prop, Collection<?> objs) {
		if (objs.isEmpty()) {
			//- Nothing selected.
			return NOT_SUPPORTED;
		}
		
		Object val = NOT_SUPPORTED;
		for (Object obj : objs) {
			if (prop.getType().isInstance(obj) == false) {
				continue;
			}
			@SuppressWarnings("unchecked")
			ObjT sobj = (ObjT)obj;
			Object val2 = prop.get(sobj);
			if (val2 == NON_UNIFORM) {
				return NON_UNIFORM;
			}
			if (val2 == NOT_SUPPORTED) {
				continue;
			}
			// The first supported value becomes the reference that every later value is compared
			// with.
			if (val == NOT_SUPPORTED) {
				val = val2;
				continue;
			}
			if (prop.equal((PropT)val, (PropT)val2) == false) {
				//- The property has different values
				return NON_UNIFORM;
			}
		}
		return val;
	}

	public static<ObjT, PropT>void setProperty(IProp<ObjT, PropT> prop, PropT value,
			Collection<?> objs) {
		for (Object member : objs) {
			if (prop.getType().isInstance(member)) {
				@SuppressWarnings("unchecked")
				ObjT sobj = (ObjT)member;
				prop.set(sobj, value);
			}
		}
	}

}
