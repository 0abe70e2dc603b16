package melvotra.geometry.search;

/**
 * A spatial query: tells how a bounding volume lies with respect to the searched region. The test
 * must hold for a volume's contents too, so that a search can stop at OUTSIDE volumes and take
 * everything below an INSIDE one.
 */
public interface ITest<VolT> {

	/**
	 * The answer must cover all a volume holds: OUTSIDE means nothing within it is searched.
	 */
	public Containment test(VolT bounds);
}
