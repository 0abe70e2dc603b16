/*
 * Stores a signal as evenly spaced double samples with a sample interval, and can resample itself
 * to a new interval in place. newSignal and clone produce independent signals, while toArray hands
 * out the live backing array.
 */
package melvotra.util;

/**
 * A discretized, time-varying value.
 */
public class AnalogSignal extends DiscreteSignal {

	protected AnalogSignal() {}
	
	public DiscreteSignal newSignal(double sampleInterval, int numSamples) {
		return new AnalogSignal(sampleInterval, numSamples);
	}
	
	public AnalogSignal(double sampleInterval, int numSamples) {
		d_sampleInterval = sampleInterval;
		d_data = new double[numSamples];
	}
	
	public AnalogSignal(double sampleInterval, double[] data) {
		d_sampleInterval = sampleInterval;
		d_data = data;
	}
	
	/**
	 * The copy gets its own array, so changing its samples leaves this signal unchanged.
	 */
	public Object clone() {
		AnalogSignal clone = new AnalogSignal(getSampleInterval(), getNumSamples());
		System.arraycopy(d_data, 0, clone.d_data, 0, d_data.length);
		return clone;
	}
	
	public int getNumSamples() {
		return d_data.length;
	}
	
	public double getSampleInterval() {
		return d_sampleInterval;
	}
	
	public void setSample(int sample, double value) {
		d_data[sample] = value;
	}
	
	public double evaluateSample(int sample) {
		return d_data[sample];
	}
	
	public double[] toArray() {
		return d_data;
	}
	
	/**
	 * Uses sample-and-hold: each new sample takes the old sample whose interval contains its time.
	 * For example, 4 samples at 1.0 resampled to 0.5 give ceil(4*1.0/0.5) = 8 samples, and new
	 * index 3 maps to floor(1.5) = 1. The min stops rounding from reading past the last old
	 * sample.
	 */
	public void resample(double newSampleInterval) {
		if (newSampleInterval == d_sampleInterval) return;
		int newNumSamples = (int)Math.ceil(getNumSamples() * d_sampleInterval / newSampleInterval);
		double[] newData = new double[newNumSamples];
		for (int i = 0; i < newNumSamples; i++) {
			// the new sample's time divided by the old interval gives the old sample it falls into
			int oldIndex = Math.min((int)Math.floor(i  * newSampleInterval / d_sampleInterval), getNumSamples() - 1);
			newData[i] = evaluateSample(oldIndex);
		}
		// The interval and data are replaced only after the loop, because getNumSamples and
		// evaluateSample inside the loop must still read the old ones.
		d_sampleInterval = newSampleInterval;
		d_data = newData;
	}

	private double d_sampleInterval;
	private double[] d_data;

}
