package merlin.data;

import merlin.data.egress.agents.IOccNameGen;

/**
 * Occupant names made of a prefix and a counter padded with zeros, for example "00000", "00001",
 * ... for an empty prefix and 5 digits.
 */
public class SeqOccNameGen implements IOccNameGen
{
	static final long serialVersionUID = 1L;

	private final SequentialNameGen d_gen;

	public SeqOccNameGen(String prefix, int digits)
	{
		// A digit count of 0 or less gives an unpadded counter.
		d_gen = new SequentialNameGen(prefix, digits);
	}

	public String nextName(boolean peek)
	{
		// A peek shows the name the next occupant gets without using it up.
		return peek ? d_gen.getCurrentName() : d_gen.nextName();
	}

	/**
	 * The next name uses counter 0 again.
	 */
	public void reset()
	{ d_gen.reset(); }
}
