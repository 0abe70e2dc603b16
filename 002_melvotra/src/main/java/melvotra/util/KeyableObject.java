package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/*
 * KeyableObject is an object that has an integer ID assigned.  
 * The primary clue is that getKey().intValue() is nonzero.
 */

public class KeyableObject implements Serializable, Keyable, Cloneable {

	static final long serialVersionUID = 1;

	/* Key Generator for all KeyableObjects */
	public static KeyGenerator KEY_GENERATOR = new KeyGenerator();	

	/** The object's key */
	private transient Integer d_key = null;
	
	public KeyableObject() {
		ensureKeyed();
	}		
	
	/** 
	 * Ensure this object has a key.
	 */
	protected void ensureKeyed() {
		if (d_key != null) {
			return;
		}
		// All instances share one static generator, so keys are unique across every KeyableObject
		// in the process.
		d_key = KeyableObject.KEY_GENERATOR.generateKey(this);
	}

	private void readObject(ObjectInputStream in)
     	throws IOException, ClassNotFoundException
     	{
		// The key field is transient and arrives null, so a fresh key is drawn after the fields
		// are read.
		in.defaultReadObject();
		ensureKeyed();
	}
	
	protected void finalize() throws Throwable {
		// Frees the key for reuse once this object is collected; returnKey() accepts a null key.
		KeyableObject.KEY_GENERATOR.returnKey(d_key);
		d_key = null;
	}
	
	public Integer getKey() {
		return d_key;
	}
	
	/*
	 * Inherited from clonable
	 */
	public Object clone() {
		KeyableObject cloned = null;
		try {
			cloned = (KeyableObject)super.clone();
			// The copy from super.clone() would share the original's key; clearing it first makes
			// ensureKeyed() issue a new one.
			cloned.d_key = null;
			cloned.ensureKeyed();
		}
		catch (CloneNotSupportedException e) {
		}
		return cloned;
	}
}
