package merlin.data;

/**
 * Names made of a prefix and a counter padded with zeros to a minimum number of digits, for example
 * "Room00", "Room01", ... for the prefix "Room" and 2 digits.
 */
public class SequentialNameGen implements INameGenerator
{
	static final long serialVersionUID = 1L;

	private final String d_prefix;
	private final int d_digits;
	/**
	 * Counter of the next name to hand out.
	 */
	private int d_count = 0;

	public SequentialNameGen(String prefix, int digits)
	{
		d_prefix = prefix;
		d_digits = digits;
	}

	public String getCurrentName()
	{ return format(d_count); }

	public String nextName()
	{
		String name = format(d_count);
		// Increments after formatting, so the first name uses counter 0.
		++d_count;
		return name;
	}

	public void reset()
	{ d_count = 0; }

	private String format(int count)
	{
		// A counter wider than the digit count simply gets more digits.
		return d_digits > 0 ? d_prefix + String.format("%0" + d_digits + "d", count) : d_prefix + count;
	}

	public String toString()
	{ return "SequentialNameGen[" + getCurrentName() + "]"; }
}
