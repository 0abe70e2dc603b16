/*
 * Builds node filters in which shouldFilter returning true rejects a node, so accepted nodes are
 * the ones answering false. Callers get filters only through the static factories, and accept
 * picks a variant by collection size, reusing the shared all and none instances.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import melvotra.util.IObjectFilter;

public class DoorFilters {

	private static final AcceptNone ACCEPT_NONE = new AcceptNone();
	private static final AcceptAll ACCEPT_ALL = new AcceptAll();
	
	public static IObjectFilter<ANode> acceptNone() {
		return ACCEPT_NONE;
	}
	
	public static IObjectFilter<ANode> acceptAll() {
		return ACCEPT_ALL;
	}
	
	public static IObjectFilter<ANode> accept(ANode ... doors) {
		return accept(Arrays.asList(doors));
	}
	
	public static IObjectFilter<ANode> accept(Collection<? extends ANode> doors) {
		// An empty collection gives the shared reject-everything filter, one element gives an
		// identity check, and two or more give a membership test.
		if(doors.isEmpty())
			return acceptNone();
		else if(doors.size() == 1)
			return new AcceptOne(doors.iterator().next());
		else
			return new AcceptMulti(doors);
	}
	
	protected static class AcceptAll implements IObjectFilter<ANode>, Serializable {
		static final long serialVersionUID = 1L;
		
		@Override
		public boolean shouldFilter(ANode edge) {return false;}
	}
	
	protected static class AcceptNone implements IObjectFilter<ANode>, Serializable {
		static final long serialVersionUID = 1L;
		
		@Override
		public boolean shouldFilter(ANode edge) {return true;}
	}
	
	protected static class AcceptMulti implements IObjectFilter<ANode>, Serializable {
		static final long serialVersionUID = 1L;
		
		public final Collection<? extends ANode> edges;
		
		public AcceptMulti(Collection<? extends ANode> edges) {
			// The collection reference is kept as given, so later changes by the caller change
			// which nodes pass.
			this.edges = edges;
		}

		@Override
		public boolean shouldFilter(ANode edge) {
			return ! edges.contains(edge);
		}
		
	}

	protected static class AcceptOne implements IObjectFilter<ANode>, Serializable {
		static final long serialVersionUID = 1L;
		
		public final ANode edge;
		
		public AcceptOne(ANode edge) {
			this.edge = edge;
		}

		@Override
		public boolean shouldFilter(ANode edge) {
			// Compares by reference, whereas AcceptMulti's contains check uses equals.
			return (edge != this.edge);
		}
		
	}
	
}
