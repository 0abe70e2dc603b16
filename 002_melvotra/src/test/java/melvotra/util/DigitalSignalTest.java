/*
 * Exercises DigitalSignal against one fixed 60-sample signal built in setUp, along with a few
 * signals made locally. The expected values are counts of high samples multiplied by the 10-unit
 * sample interval. The arithmetic for each expectation is noted beside it. Several methods run
 * mutating operations such as invert and add on the shared fixture, and setUp rebuilds it before
 * each test.
 */
package melvotra.util;

import junit.framework.TestCase;

public class DigitalSignalTest extends TestCase {

	private DigitalSignal d_signal;
	
    public DigitalSignalTest(String name) {
		super(name);
	}

	protected void setUp() {
		// Sixty samples at interval 10 give the 600-unit duration asserted below.
		d_signal = new DigitalSignal(10, 60);
		d_signal.setRangeHigh(10, 30); // 200 seconds
		d_signal.setRangeLow(15, 18); // 30 seconds
		// After these calls, samples 10–14, 18–29 and 57 are high, which is 18 samples in total.
		d_signal.setRangeHigh(57, 58); // 10 seconds
	}
	/**
	 * sig3 differs in one bit, sig4 in sample interval and sig5 in sample count. Each of these
	 * must break equality with sig1.
	 */
	public void testEquals() {
		DigitalSignal sig1 = new DigitalSignal(3, 15);
		DigitalSignal sig2 = new DigitalSignal(3, 15);
		DigitalSignal sig3 = new DigitalSignal(3, 15);
		DigitalSignal sig4 = new DigitalSignal(5, 15);
		DigitalSignal sig5 = new DigitalSignal(3, 20);
	
		sig1.setSample(6,true);
		sig1.setSample(14,true);
		sig2.setSample(6,true);
		sig2.setSample(14,true);
		sig3.setSample(5,true);
		sig3.setSample(14,true);
		sig4.setSample(6,true);
		sig4.setSample(14,true);
		sig5.setSample(6,true);
		sig5.setSample(14,true);
	
		assertEquals(sig1, sig2);
		assertEquals(sig2, sig1);
		assertTrue(!sig1.equals(sig3));
		assertTrue(!sig1.equals(sig4));
		assertTrue(!sig1.equals(sig5));
		assertTrue(!sig1.equals(new Object()));
	}
	public void testClone() {
		DigitalSignal sig1 = (DigitalSignal) d_signal.clone();
		assertEquals(sig1, d_signal);
	}
	public void testSampleToTime() {
		double time = d_signal.sampleToTime(7);
		assertEquals(time, 70, 0);
	}
	public void testTimeToSample() {
		d_signal.timeToSample(70);
		// The test expects times 70 and 79 both to fall in sample 7, that is, within the interval
		// starting at 70.
		assertEquals(d_signal.timeToSample(70), 7);
		assertEquals(d_signal.timeToSample(79), 7);
	}
	public void testGetNumSamples() {
		assertEquals(60, d_signal.getNumSamples());
	}
	public void testGetSampleInterval() {
		assertEquals(10, d_signal.getSampleInterval(), 0);
	}
	public void testGetDuration() {
		assertEquals(600, d_signal.getDuration(), 0);
	}
	public void testEvaluateSample() {
		assertEquals(0, d_signal.evaluateSample(9), 0);
		assertEquals(1, d_signal.evaluateSample(10), 0);
		assertEquals(0, d_signal.evaluateSample(15), 0);
		assertEquals(0, d_signal.evaluateSample(17), 0);
		assertEquals(1, d_signal.evaluateSample(18), 0);
		assertEquals(0, d_signal.evaluateSample(56), 0);
		assertEquals(1, d_signal.evaluateSample(57), 0);
		assertEquals(0, d_signal.evaluateSample(58), 0);
	}
	public void testEvaluate() {
		assertEquals(d_signal.evaluateSample(0), d_signal.evaluate(d_signal.sampleToTime(0)), 0);
		assertEquals(d_signal.evaluateSample(1), d_signal.evaluate(d_signal.sampleToTime(1)), 0);
		assertEquals(d_signal.evaluateSample(24), d_signal.evaluate(d_signal.sampleToTime(24)), 0);
		assertEquals(d_signal.evaluateSample(59), d_signal.evaluate(d_signal.sampleToTime(59)), 0);
	}
	public void testGetTransitions() {
		int[] transitions = d_signal.getTransitions();
		// The transitions alternate, starting low-to-high: 10 up, 15 down, 18 up, 30 down, 57 up,
		// 58 down.
		assertEquals(6, transitions.length);
		assertEquals(10, transitions[0]);
		assertEquals(15, transitions[1]);
		assertEquals(18, transitions[2]);
		assertEquals(30, transitions[3]);
		assertEquals(57, transitions[4]);
		assertEquals(58, transitions[5]);
	}
	public void testIntegrate() {
		// 18 high samples × 10 gives 180. The 0–60 call shows the arguments are sample indexes,
		// since a range of times 0–60 would cover only low samples.
		assertEquals(180, d_signal.integrate(), 0);
		assertEquals(180, d_signal.integrate(0, 60), 0);
		// Only samples 28, 29 and 57 are high in this span, which gives 30.
		assertEquals(30, d_signal.integrate(28, 58), 0);
		// Samples 11–14 and 18–29 make 16 high samples, which gives 160.
		assertEquals(160, d_signal.integrate(11, 43), 0);
	}
	public void testInvert() {
		double integral = d_signal.integrate();
		// invert works in place, so the inverted signal integrates to 600 − 180 = 420.
		assertEquals(600 - integral, d_signal.invert().integrate(), 0);
	}
	public void testAdd() {
		DigitalSignal copy = (DigitalSignal)d_signal.clone();
		// The clone is needed because invert mutates and returns its receiver. OR-ing the signal
		// with its own inverse makes all 60 samples high, which gives 600.
		assertEquals(600, d_signal.add(copy.invert()).integrate(), 0);
	}

	public void testMultiply() {
	}
	public void testResample() {
	}
	
	public void testSetRange() {
		
	}
	public void testSetRangeHigh() {
		
	}
	public void testSetRangeLow() {
		
	}
	public void testSetSample() {
		
	}
	public void testSetTransitions() {
	}
	public void testSet() {
	}
	public void testSetRangeOfSamples() {

	}
}
