package melvotra.util;

/**
 * A discrete-time, one-dimensional signal: a number of samples, each covering one sample interval
 * of time, sample i starting at time i * interval. Subclasses hold the sample values.
 */
public abstract class DiscreteSignal implements Cloneable {
	
	/** @return a new signal of the same kind with the given sample interval and number of samples. */
	public abstract DiscreteSignal newSignal(double sampleInterval, int numSamples);
	
	public abstract int getNumSamples();
	
	/** @return the time between samples. */
	public abstract double getSampleInterval();
	
	public abstract void setSample(int sample, double value);
	
	/** @return the value of the sample with the given index. */
	public abstract double evaluateSample(int sample);
	
	/** Changes the interval between samples, keeping the signal's duration covered. */
	public abstract void resample(double newSampleInterval);
	
	/** @return the start time of the sample. */
	public double sampleToTime(int sample) {
		// For example, sample 3 at 0.5 s intervals starts at 1.5 s.
		return sample * getSampleInterval();
	}
	
	/** @return the index of the sample that covers the time, e.g. 79 s at 10 s intervals gives 7. */
	public int timeToSample(double time) {
		// This uses floor, not truncation, so negative times give negative indices, e.g. -1 s at
		// 10 s intervals gives -1, not 0. evaluate passes the index on unchecked.
		return (int) Math.floor(time / getSampleInterval());
	}
	
	/** @return the time the signal covers: number of samples times sample interval. */
	public double getDuration() {
		return getNumSamples() * getSampleInterval();
	}
	
	/** @return the value of the signal at the given time. */
	public double evaluate(double time) {
		return evaluateSample(timeToSample(time));
	}
	
	/** @return the integral of the signal over its whole duration. */
	public double integrate() {
		return integrate(0, getNumSamples());
	}
	
	/**
	 * @return the integral of the signal over the samples from start (inclusive) to end
	 *         (exclusive): the sum of their values times the sample interval.
	 */
	public double integrate(int start, int end) {
		double sum = 0;
		// Indices are clipped to 0 .. getNumSamples(), so a range partly outside the signal sums
		// only the samples it holds. An empty range gives 0.
		for (int i = Math.max(start, 0); i < end && i < getNumSamples(); i++)
			sum += evaluateSample(i);
		return sum * getSampleInterval();
	}
}
