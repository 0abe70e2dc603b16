/*
 * Collects search hits into either a caller-supplied collection or a fresh ArrayList. Each object
 * passed to mark is added when no type is set, or when it is an instance of the type and the
 * filter does not reject it.
 */
package melvotra.geometry.search;

import java.util.ArrayList;
import java.util.Collection;

import melvotra.util.AcceptAllFilter;
import melvotra.util.IObjectFilter;

public class CollResult<ResT, CollT extends ResT> implements IResult<ResT> {

    /**
     * The collection is stored by reference, so a caller that passes its own collection sees the
     * hits appear there directly.
     */
    public final Collection<CollT> coll;
    public final Class<CollT> type;
    public final IObjectFilter<CollT> filter;

    public CollResult() {
        this(new ArrayList<CollT>());
    }

    public CollResult(Class<CollT> type) {
        this( new ArrayList<CollT>(), type );
    }

    public CollResult(Class<CollT> type, IObjectFilter<CollT> filter) {
        this(new ArrayList<CollT>(), type, filter );
    }

    public CollResult(Collection<CollT> col) {
        this( col, null );
    }

    public CollResult(Collection<CollT> col, Class<CollT> type) {
        this( col, type, AcceptAllFilter.INSTANCE);
    }

    public CollResult(Collection<CollT> col, Class<CollT> type, IObjectFilter<CollT> filter) {
        coll = col;
        this.type = type;
        this.filter = filter;
    }

    /**
     * The containment argument is ignored. The casts hold because isInstance has been checked
     * first, unless no type was set.
     */
    @SuppressWarnings("unchecked")
    public void mark(ResT obj, Containment ctmt) throws HaltException {
        // a null type accepts every object without consulting the filter
        if ( type == null || (type.isInstance(obj) && !filter.shouldFilter((CollT)obj))) {
            coll.add((CollT)obj);
        }
    }
}
