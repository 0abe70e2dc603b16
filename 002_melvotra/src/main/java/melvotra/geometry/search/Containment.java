package melvotra.geometry.search;

/**
 * The result of testing a bounding volume against a search: completely inside, partly inside
 * (intersecting) or outside. The integer codes of melvotra.geometry.Containment map onto these.
 */
public enum Containment {
	/**
	 * Only OUTSIDE is negative; both other results keep the object and lead the search further.
	 */
	INSIDE(true),
	INTERSECTS(true),
	OUTSIDE(false);

	/** true when the volume is at least partly inside the search (INSIDE or INTERSECTS). */
	public final boolean positive;

	private Containment(boolean positive) {
		this.positive = positive;
	}
}
