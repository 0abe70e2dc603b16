package inferno.data2;

/**
 * An enumeration of occ priority levels, ordered from the highest ({@code GODLIKE})
 * to the lowest ({@code PASSIVE}). {@code PASSIVE} and {@code AUTHORITATIVE} can be
 * raised locally to {@code AGGRESSIVE} and {@code AUTHORITATIVE_AGGRESSIVE}
 * respectively, and lowered back again.
 */
public enum OccPriority {
    /** The globally-highest level of authority. */
    GODLIKE(true),
    /** The locally raised form of {@code AUTHORITATIVE}. */
    AUTHORITATIVE_AGGRESSIVE(true),
    /** Can be raised locally to {@code AUTHORITATIVE_AGGRESSIVE}. */
    AUTHORITATIVE(false),
    /** The locally raised form of {@code PASSIVE}. */
    AGGRESSIVE(true),
    /** The globally-lowest level of authority. Can be raised locally to
     * {@code AGGRESSIVE}. */
    PASSIVE(false);

    /** A flag indicating whether this level of priority is a temporary one. */
    boolean temporary;

    /**
     * Creates a new enumeration, storing whether or not this authority is
     * temporary.
     *
     * @param temporary <em>true</em> if this priority is a temporary one.
     */
    private OccPriority(boolean temporary) {
        // The flag is true for GODLIKE and for the raised forms; the base levels PASSIVE and
        // AUTHORITATIVE are false.
        this.temporary = temporary;
    }

	/**
	 * Returns a new priority one level higher than this one in the case that
	 * this one is {@code PASSIVE} or {@code AUTHORITATIVE}.
	 *
	 * @return The raised or unmodified priority
	 */
	public OccPriority raise() {
		switch (this) {
		case PASSIVE:
			return AGGRESSIVE;
		case AUTHORITATIVE:
			return AUTHORITATIVE_AGGRESSIVE;
		default:
			return this;
		}
	}
	/**
	 * Same as {@code raise()}, except one level lower.
	 * @return The lowered or unmodified level of authority
	 */
	public OccPriority lower() {
		switch (this) {
		case AGGRESSIVE:
			return PASSIVE;
		case AUTHORITATIVE_AGGRESSIVE:
			return AUTHORITATIVE;
		default:
			return this;
		}
	}

	/**
	 * Checks whether this is the global lowest priority.
	 *
	 * @return {@code true} if this the lowest priority, {@code false}
	 * otherwise
	 * @see #lower()
	 */
	public boolean isLowest() {
	    // Depends on declaration order; PASSIVE must stay last and GODLIKE first for lowest() and
	    // highest().
	    return this == lowest();
	}

	/**
	 * Checks whether this is the global highest priority.
	 *
	 * @return {@code true} if this the highest priority, {@code false}
	 * otherwise
	 * @see #raise()
	 */
	public boolean isHighest() {
	    return this == highest();
	}

	/**
	 * Gets the global lowest priority level.
	 * @return The lowest level of authority
	 */
	public static OccPriority lowest() {
	    // values() clones the array on each call, so this allocates twice per call.
	    return values()[values().length - 1];
	}

	/**
	 * Gets the highest priority level.
	 * @return The highest level of authority
	 */
	public static OccPriority highest() {
	    return values()[0];
	}

	/**
	 * Determines if this priority cannot be raised locally. For example,
	 * calling {@code AUTHORITATIVE_AGGRESSIVE.isLocallyHighest()} returns {@code true}.
	 * @return {@code true} if {@code raise()} returns this priority,
	 * {@code false} otherwise
	 * @see #isLocallyLowest()
     */
    public boolean isLocallyHighest() {
        // True for GODLIKE and both raised levels, since raise() returns them unchanged.
        return this == raise();
    }

    /**
     * Determines if this priority cannot be lowered locally. For example,
     * calling {@code AUTHORITATIVE.isLocallyLowest()} returns {@code true}.
     * @return {@code true} if {@code lower()} returns this priority,
     * {@code false} otherwise
     * @see #isLocallyHighest()
     */
    public boolean isLocallyLowest() {
        // True for GODLIKE, AUTHORITATIVE and PASSIVE, since lower() leaves them unchanged.
        return this == lower();
    }
}
