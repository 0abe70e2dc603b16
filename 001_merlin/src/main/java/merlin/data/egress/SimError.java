package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.data.IMerlinObj;

/**
 * A problem in the model that stops or spoils a simulation, with the objects that cause it.
 */
public class SimError
{
	/** How bad an error is; a higher severity is worse. */
	public static enum Level
	{
		/** a warning: the simulation can still run */
		MODERATE(1),
		/** the simulation cannot run */
		CRITICAL(2);

		/**
		 * Levels are ranked by this number: CRITICAL (2) outranks MODERATE (1).
		 */
		public final int severity;

		private Level(int severity)
		{ this.severity = severity; }
	}

	public final Level level;
	/** what is wrong */
	public final String cause;
	/** how to put it right */
	public final String tip;
	/** the objects at fault, to select them; may be empty */
	public final List<IMerlinObj> causeObjs;

	public SimError(Level level, String cause, String tip, IMerlinObj... causeObjs)
	{
		// Passing no objects gives an empty list.
		this(level, cause, tip, Arrays.asList(causeObjs));
	}

	public SimError(Level level, String cause, String tip, Collection<? extends IMerlinObj> causeObjs)
	{
		this.level = level;
		this.cause = cause;
		this.tip = tip;
		// The objects are copied, so later changes to the passed collection do not show here, and
		// the list cannot be changed. A null collection throws.
		this.causeObjs = Collections.unmodifiableList(new ArrayList<IMerlinObj>(causeObjs));
	}

	public String toString()
	{
		return level + ": " + cause;
	}
}
