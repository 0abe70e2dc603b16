package melvotra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The time rules of DiscreteSignal (sample i covers the time from i * interval to (i + 1) *
 * interval), with both signal kinds, and resampling, which keeps the signal's value at each new
 * sample's start time.
 */
public class DiscreteSignalTest {
	
	@Test
	public void testTimeRules() {
		AnalogSignal s = new AnalogSignal(0.5, new double[] { 1, 2, 3, 4 });
		// 4 samples at 0.5 s each give 2.0 s. Sample 3 starts at 3 * 0.5 = 1.5 s.
		assertEquals(2.0, s.getDuration(), 0);
		assertEquals(1.5, s.sampleToTime(3), 0);
		// 1.2 / 0.5 = 2.4, so the time falls inside sample 2, which covers 1.0 s to 1.5 s.
		assertEquals(2, s.timeToSample(1.2));
		assertEquals(3.0, s.evaluate(1.0), 0);
		// (1 + 2 + 3 + 4) * 0.5 = 5.0. integrate(1, 3) takes samples 1 and 2 only: (2 + 3) * 0.5 =
		// 2.5.
		assertEquals(5.0, s.integrate(), 0);
		assertEquals(2.5, s.integrate(1, 3), 0);
	}
	
	@Test
	public void testDigitalResample() {
		DigitalSignal s = new DigitalSignal(10, 6);
		s.setRangeHigh(2, 4); // high from 20 s to 40 s
		s.resample(5);
		// 60 s at 5 s per sample gives 12 samples. The high span of 20 s to 40 s becomes samples 4
		// to 8.
		assertEquals(12, s.getNumSamples());
		assertArrayEquals(new int[] { 4, 8 }, s.getTransitions());
		assertEquals(20.0, s.integrate(), 0);
		s.resample(20);
		// 60 s / 20 s gives 3 samples. Sample 1 starts at 20 s (high) and sample 2 at 40 s (low).
		assertEquals(3, s.getNumSamples());
		assertArrayEquals(new int[] { 1, 2 }, s.getTransitions());
	}
	
	@Test
	public void testAddWithOtherInterval() {
		DigitalSignal a = new DigitalSignal(10, 6);
		a.setRangeHigh(0, 1);
		DigitalSignal b = new DigitalSignal(5, 12);
		b.setRangeHigh(8, 10); // 40 s to 50 s
		a.add(b);
		// b's 40 s to 50 s lands on a's 10 s samples 4 to 5. a keeps its interval and b is left
		// unchanged.
		assertArrayEquals(new int[] { 0, 1, 4, 5 }, a.getTransitions());
		assertEquals(12, b.getNumSamples());
	}
}
