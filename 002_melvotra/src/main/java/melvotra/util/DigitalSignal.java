package melvotra.util;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Vector;

/**
 * This class represents a discrete-time, one-dimensional signal made up of bits.  Each bit can
 * be {@link #setSample(int, boolean) set high}, (i.e., have a value of 1) or 
 * {@link #setSample(int, boolean) set low}, (i.e., have a value of 0).
 * 
 * As a subclass of <code>DiscreteSignal</code>, this class can be graphed or combined with other
 * <code>DiscreteSignal</code> objects.
 * 
 */
public class DigitalSignal extends DiscreteSignal implements Serializable {

	static final long serialVersionUID = 6908817182133350577L;

	/** The sample interval represented by this digital signal */
	private double d_sampleInterval;
	/** Number of samples in this digital signal */
	private int d_numSamples;
	/** A bit set containing the particular bit values of the signal */
	private BitSet d_bits;
	
	/**
	 * Construct a new <code>DigitalSignal</code> whose values all default to
	 * 0.
	 */
	protected DigitalSignal() {
	}
	
	/**
	 * Creates a new digital signal with the given sample interval and
	 * number of samples.
	 *
	 * @param sampleInterval The interval between samples
	 * @param numSamples The number of samples in this digital signal
	 */	
	public DiscreteSignal newSignal(double sampleInterval, int numSamples) {
		return new DigitalSignal(sampleInterval, numSamples);
	}

	/**
	 * Creates a new digital signal sampled with the given number of samples.
	 * @param sampleInterval the interval between samples
	 * @param numSamples the number of samples for the distribution
	 */
	public DigitalSignal(double sampleInterval, int numSamples) {
		// The bit set is only a size hint; evaluateSample and the range setters are bounded by
		// d_numSamples.
		d_sampleInterval = sampleInterval;
		d_bits = new BitSet(numSamples);
		d_numSamples = numSamples;
	}

	/**
	 * Sets the value of a sample in this digital signal.
	 * 
	 * @param sample Index of the value to be set
	 * @param value Value to be set if 1 or higher.
	 */
	public void setSample(int sample, double value) {
		// Indexes outside 0..numSamples-1 are ignored without an error.
		if ( sample < 0 || sample >= (d_numSamples) ) return;
		// Any value of 1 or more counts as high; everything below, including 0.5, is low.
		if ( value >= 1 )
			d_bits.set(sample);
		else
			d_bits.clear(sample);
	}
	/**
	 * Sets the value of a sample in this digital signal.
	 * @param sample Index of the value to be set
	 * @param value Value to be set (true means set to 1, false means set to
	 * 	0)
	 */
	public void setSample(int sample, boolean value) {
		if ( sample < 0 || sample >= (d_numSamples) )
			return;
			
		if ( value )
			d_bits.set(sample);
		else				
			d_bits.clear(sample);
	}
	/** 
	 * Sets every sample value between start (inclusive) and end (exclusive)
	 * to 1.
	 * 
	 * @param start Index of first sample value to set
	 * @param end Index of one after the last sample value to set
	 */
	public void setRangeHigh(int start, int end) {
		// A negative start is clamped to 0, and the end is clipped to the sample count, so
		// over-long ranges do nothing harmful.
		if ( start < 0 )
			start = 0;
		for ( int i = start; i < end && i < d_numSamples; i++ )
			d_bits.set(i);
	}
	/** 
	 * Sets every sample value between start (inclusive) and end (exclusive)
	 * to 0.
	 * 
	 * @param start Index of first sample value to set
	 * @param end Index of one after the last sample value to set
	 */
	public void setRangeLow(int start, int end) {
		if ( start < 0 )
			start = 0;
		for ( int i = start; i < end && i < d_numSamples; i++ )
			d_bits.clear(i);
	}	
	/** 
	 * Sets every sample value between start (inclusive) and end (exclusive)
	 * to 1 if the given value is 1 or higher, and to 0 otherwise.
	 * 
	 * @param start Index of first sample value to set
	 * @param end Index of one after the last sample value to set
	 * @param value Value to set between the given bounds
	 */
	public void setRange(int start, int end, double value) {
		// Uses the same threshold as setSample(int, double): 1 or more sets high.
		if ( value >= 1 )
			setRangeHigh(start, end);
		else
			setRangeLow(start, end);
	}
	/**
	 * Returns the value of a sample in this digital signal.
	 * @param sample Index of the sample
	 * 
	 * @return 1 or 0, depending on sample value.
	 */
	public double evaluateSample(int sample) {
		// Only the upper bound is checked here; a negative index goes to BitSet.get.
		if ( sample >= d_numSamples )
			throw new IndexOutOfBoundsException("Index " + sample + " is above "
				+ (d_numSamples - 1) + ", the range of this DigitalSignal.");
		return d_bits.get(sample) ? 1 : 0;
	}
	/**
	 * Inverts the values of this digital signal.
	 * 
	 * @return this digital signal
	 */
	public DiscreteSignal invert() {
		int max = getNumSamples();
		// This flips bits in place and returns this, so callers that need the original must clone
		// first.
		for ( int t = 0; t < max; t++ ) {
			if ( d_bits.get(t) )
				d_bits.clear(t);
			else
				d_bits.set(t);
		}
		return this;
	}
	/** 
	 * Adds the given digital signal sample-by-sample to this digital signal, 
	 * (a logical "or" operation on the two signals).
	 * 
	 * If the sample intervals do not match, the given signal is clone()'d,
	 * resampled, and then added.
	 * 
	 * @param s Digital signal to be added to this digital signal
	 * 
	 * @return this digital signal
	 */
	public DiscreteSignal add(DiscreteSignal s) {
		DigitalSignal ds = (DigitalSignal) s;
		// Intervals are compared with exact double equality; any difference triggers a resample of
		// a clone, so the argument is not changed.
		if ( getSampleInterval() != ds.getSampleInterval() ) {
			DigitalSignal newSig = (DigitalSignal) ds.clone();
			newSig.resample(getSampleInterval());
			// Bits are ORed by index with no length check, so a longer argument can set bits at or
			// beyond this signal's sample count.
			d_bits.or(newSig.d_bits);
		} else {
			d_bits.or(ds.d_bits);
		}
		return this;
	}
	/** Multiplies the given digital signal sample-by-sample to this digital 
	 * signal (a logical "and" operation on the two signals).
	 * 
	 * If the sample intervals do not match, the given signal is clone()'d,
	 * resampled, and then multiplied.
	 * 
	 * @param s Digital signal to be multiplied to this digital signal
	 * 
	 * @return this digital signal
	 */
	public DiscreteSignal multiply(DiscreteSignal s) {
		DigitalSignal ds = (DigitalSignal) s;
		// Same exact-equality check as add; the argument is cloned before resampling.
		if ( getSampleInterval() != ds.getSampleInterval() ) {
			DigitalSignal newSig = (DigitalSignal) ds.clone();
			newSig.resample(getSampleInterval());
			// ANDing clears every bit that is not set in the resampled argument.
			d_bits.and(newSig.d_bits);
		} else {
			d_bits.and(ds.d_bits);
		}
		return this;
	}
	/**
	 * Changes the interval between samples in this digital signal. The new
	 * number of samples is rounded up so that the duration is covered. The
	 * value of each sample in the new signal is chosen based on whether the
	 * original signal is high at a value corresponding to a time equal to or
	 * slightly before the new sample time, i.e., the current state of the
	 * original signal.
	 *
	 * @param newSampleInterval New sample interval
	 */
	public void resample(double newSampleInterval) {
		if ( newSampleInterval == d_sampleInterval )
			return;
		
		// The duration is kept and rounded up: 60 samples at 10 s resampled to 25 s gives
		// ceil(600/25) = 24 samples.
		int newNumSamples = (int) Math.ceil((d_numSamples * d_sampleInterval)
			/ newSampleInterval );
		BitSet newBits = new BitSet(newNumSamples);
		for ( int i = 0; i < newNumSamples; i++ ) {
			// Each new sample takes the state of the old signal at its start time.
			if ( evaluate(i * newSampleInterval) >= 1 )
				newBits.set(i);
			else
				newBits.clear(i);
		}
		// The interval is changed only after every new bit has been computed from the old
		// interval.
		d_sampleInterval = newSampleInterval;
		d_numSamples = newNumSamples;
		d_bits = newBits;
	}
	/**
	 * Returns the number of samples in this digital signal.
	 * 
	 * @return Number of samples in this digital signal
	 */
	public int getNumSamples() {
		return d_numSamples;
	}
	/**
	 * Returns the interval between samples for this digital signal.
	 * 
	 * @return Sample interval in seconds
	 */
	public double getSampleInterval() {
		return d_sampleInterval;
	}
	/**
	 * Returns an array of the indexes of the transitions (high to low or low to high)
	 * in this digital signal. The first index specifies where the first transition
	 * (low to high) occurs; the following indexes alternate between high to low and
	 * low to high transitions.
	 *
	 * @return an array of indexes into this digital signal that are transitions
	 */
	public int[] getTransitions() {
		// The first transition looked for is always low to high, so a signal that starts high
		// reports index 0 first.
		double nextToFind = 1;
		// Find the transition indexes, looking alternately for the
		// next high sample and the next low sample.
		Vector transIndexes = new Vector();
		int i;
		for ( i = 0; i < d_numSamples; i++ ) {
			if ( evaluateSample(i) == nextToFind ) {
				transIndexes.add(new Integer(i));
				// After each transition the search switches target, so the indexes alternate
				// between rising and falling edges.
				nextToFind = (nextToFind == 1) ? 0 : 1;
			}
		}
		// Convert vector to integer array.
		int[] trans = new int[transIndexes.size()];
		for ( i = 0; i < trans.length; i++ )
			trans[i] = ((Integer) transIndexes.get(i)).intValue();
		
		return trans;
	}
	/**
	 * Sets the samples of this signal so that the value toggles at each of
	 * the transition indexes in the given array, starting from 0. This
	 * method is intended for use with the return value of method
	 * {@link #getTransitions()}.
	 * 
	 * @param transIndexes an array of indexes into this digital signal that
	 *    are transitions
	 */
	public void setTransitions(int[] transIndexes) {
		// Set the values between the transitions.
		boolean bNextToSet = false;
		int nNextTrans = 0;
		int i;
		// Toggling starts from low; the loop ends once the indexes run out, and the tail is filled
		// in afterwards.
		for ( i = 0; nNextTrans < transIndexes.length && i < d_numSamples; i++ ) {
			if ( i == transIndexes[nNextTrans] ) {
				bNextToSet = !bNextToSet;
				nNextTrans++;
			}
			if ( bNextToSet )
				d_bits.set(i);
			else
				d_bits.clear(i);
		}
		// Samples after the last transition keep the final state up to the end of the signal.
		if ( bNextToSet )
			setRangeHigh(i, d_numSamples);
		else
			setRangeLow(i, d_numSamples);
	}
	
	/**
	 * Creates and returns a copy of this object. The resulting signal is equal
	 * to the signal that was cloned but does not share any data with it.
	 * 
	 * @return A clone of this digital signal
	 */
	public Object clone() {
		DigitalSignal cloned = null;
		try {
			cloned = (DigitalSignal) super.clone();
			// The bit set is copied separately so the clone does not share bits with this signal.
			cloned.d_bits = (BitSet) d_bits.clone();
		} catch (CloneNotSupportedException e) {
			// If cloning fails, the exception is only printed and null is returned.
			System.out.println("CloneNotSupportedException caught: " 
				+ e.toString());
		}
		return cloned;
	}
	/**
	 * Compares the specified object with this signal for equality.  Returns
	 * true if and only if the specified object is also a DigitalSignal, both
	 * signals have the same number of samples and the same sample interval,
	 * and corresponding pairs of samples in the two digital signals are equal
	 * to one another.
	 * 
	 * @param obj Object to be compared for equality with this digital signal
	 * @return True if the specified object is equal to this digital signal
	 */	
	public boolean equals(Object obj) {
		if ( !(obj instanceof DigitalSignal) )
			return false;
		if (this == obj)
			return true;
		DigitalSignal sig = (DigitalSignal) obj;
		
		// The interval is compared with exact double equality.
		if ( d_numSamples == sig.d_numSamples
		&&  d_sampleInterval == sig.d_sampleInterval
		&&  d_bits.equals(sig.d_bits) ) {
			return true;
		}
		return false;
	}
}
