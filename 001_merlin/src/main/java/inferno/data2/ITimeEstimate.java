package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

/**
 * Provides a way to define projected doors-opened or doors-closed sim-times without having a
 * strict dependence on initially-needed sim-time references. */
public interface ITimeEstimate {
	/**
	 * Returns an absolute sim time.
	 */
	public double getTime(KB kb);

	/** Allows a simple specification of an objects release time. */
	public static class Specific implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 852920724311182539L;
		
		private double d_t;

		public Specific(double t) {
			d_t = t;
		}

		@Override
		public double getTime(KB kb) {
			return d_t;
		}
	}

	/** Defines a doors-opened time some amount of time after a previous object's doors-closed
	 * time. The previous time can be computed from any base time reference, and can even be null
	 * to indicate the object's doors can open as soon as possible.
	 */
	public static class FutureFixed implements ITimeEstimate, Serializable {
		private static final long serialVersionUID = 6154327557142381406L;
		
		private ITimeEstimate d_beforeFixed;
		private double d_dtPlus;

		public FutureFixed(ITimeEstimate beforeFixed, double dtPlusFixed) {
			d_beforeFixed = beforeFixed;
			d_dtPlus = dtPlusFixed;
		}

		@Override
		public double getTime(KB kb) {
			// The result never falls earlier than now plus d_dtPlus. With a base of 50 at now 40,
			// a delay of 5 gives 55; with a base of 30 it gives 45.
			double dtWait = 0;
			// Use this result if t base exists.
			if(d_beforeFixed != null) {
				// Doors can't open until the previous time has passed.
				dtWait = Math.max(0, d_beforeFixed.getTime(kb) - kb.getCurrentSimTime());
			}
			
			return kb.getCurrentSimTime() + dtWait + d_dtPlus;
		}
	}
}
