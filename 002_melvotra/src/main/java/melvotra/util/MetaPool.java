package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Pool of {@link Meta} instances, so that equal metas are shared: {@link #get} gives the pooled
 * instance equal to the one given, pooling it if there is none.
 */
public class MetaPool implements Serializable {
	
	static final long serialVersionUID = 1;
	
	/** The pool holds its metas weakly; it is rebuilt as metas are read back. */
	private transient HashPool<Meta> d_pool = new HashPool<Meta>();
	
	public MetaPool() {
	}
	
	/** @return the pooled meta equal to meta, which is meta itself if none was pooled. */
	public Meta get(Meta meta) {
		return d_pool.getExisting(meta);
	}
	
	
	/**
	 * The pool is transient and not written, so it would be null after reading. It starts empty
	 * again here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_pool = new HashPool<Meta>();
	}
}
