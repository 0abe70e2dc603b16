package melvotra.geometry.search;

/**
 * A spatial container that can be searched with a test on its bounding volumes.
 */
public interface IContainer<T, VolT> {

	/** Marks every object whose volume is inside or intersects the test; a halt ends the search. */
	public void find(ITest<VolT> test, IResult<? super T> result);

	/** Marks every object in the container as INSIDE; a halt ends the search. */
	public void getAll(IResult<? super T> result);
}
