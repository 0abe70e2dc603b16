package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a key-value table tied to a MetaPool. set and multiSet leave this instance unchanged: they
 * clone it, write into the copy and return what d_pool.get gives for that copy. lightSet and
 * lightMultiSet write into this table directly. equals and hashCode depend only on the table, not
 * on the pool.
 */
public class Meta implements Serializable, Cloneable {

	static final long serialVersionUID = 1;
	
	private final MetaPool d_pool;
	
	private HashMap<Serializable, Serializable> d_table;

	protected Meta() {
		this(null);
	}
	
	public Meta(MetaPool pool) {
		d_table = new HashMap<Serializable, Serializable>();
		d_pool = pool;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends MetaPool> T getPool() {
		return (T)d_pool;
	}
	
	public boolean isSet(Object key) {
		return d_table.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T get(Serializable key) {
		return (T)d_table.get(key);
	}
	
	public <T extends Serializable> void lightSet(Serializable key, T val) {
		d_table.put(key, val);
	}

	/**
	 * Maps every given key to the same val; with no keys nothing changes.
	 */
	public <T extends Serializable> void lightMultiSet(Serializable val, Serializable... keys) {
		for (Serializable key : keys) {
			d_table.put(key, val);
		}
	}

	public <T extends Serializable> Meta set(Serializable key, T val) {
		Meta newMeta = (Meta)this.clone();
		newMeta.lightSet(key, val);
		return d_pool.get(newMeta);
	}

	public <T extends Serializable> Meta multiSet(Serializable val, Serializable... keys) {
		Meta newMeta = (Meta)this.clone();
		newMeta.lightMultiSet(val, keys);
		return d_pool.get(newMeta);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		// Hands the freshly read instance to the pool; the value the pool returns is not used.
		if (d_pool != null) {
			d_pool.get(this);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object clone() {
		try {
			Meta clone = (Meta)super.clone();
			// Copies the table so writes to the clone leave the source untouched; the keys and
			// values themselves are shared.
			clone.d_table = (HashMap<Serializable, Serializable>)d_table.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			assert(false);
			return null;
		}
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (Map.Entry<Serializable, Serializable> entry : d_table.entrySet()) {
			// Keeps the upper 16 bits of the key hash and ORs in the value hash, e.g. key
			// 0x12345678 and value 0x9 give 0x12340009; summing the entries makes the result
			// independent of their order.
			int ehash = entry.getKey().hashCode() & 0xffff0000;
			if (entry.getValue() != null) {
				ehash |= entry.getValue().hashCode();
			}
			hash += ehash;
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof Meta)) {
			return false;
		}
		
		Meta meta = (Meta)obj;		
		if (this != obj && !d_table.equals(meta.d_table)) {
			return false;
		}
		
		return true;
	}
}
