/*
 * Checks how AABox.test classes another box as inside, crossing or outside. Also checks how an
 * RTree built by row finds entries with a box test and with a segment test, and what happens when
 * the result object stops the walk by throwing HaltException. row(n) inserts n boxes, each 0.5
 * wide and 1 high, at x = 0, 1, …, n − 1, keyed by their index, so a query's x range maps straight
 * onto the indices found.
 */
package melvotra.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;

/**
 * Box containment and searches of an RTree with AABoxTest and LineSegRTreeTest.
 */
public class RTreeTest {

	@Test
	public void boxContainment() {
		AABox box = new AABox(0, 0, 0, 2, 2, 2);
		assertSame(Containment.INSIDE, box.test(new AABox(0.5, 0.5, 0.5, 1, 1, 1)));
		assertSame(Containment.INTERSECTS, box.test(new AABox(1, 1, 1, 3, 3, 3)));
		assertSame(Containment.OUTSIDE, box.test(new AABox(3, 3, 3, 4, 4, 4)));
		// a box that only touches counts as a hit once a tolerance is given
		AABoxTest touch = new AABoxTest(box, 1e-6);
		// The box starting at x = 2 only touches the face x = 2 and counts within 1e-6; at 2.1 the
		// gap is beyond the tolerance.
		assertSame(Containment.INTERSECTS, touch.test(new AABox(2, 0, 0, 3, 1, 1)));
		assertSame(Containment.OUTSIDE, touch.test(new AABox(2.1, 0, 0, 3, 1, 1)));
	}

	private static RTree<Integer> row(int n) {
		RTree<Integer> tree = new RTree<Integer>();
		for (int i = 0; i < n; i++) {
			tree.insert(new AABox(i, 0, 0, i + 0.5, 1, 1), i);
		}
		return tree;
	}

	@Test
	public void searchWithABoxTest() {
		RTree<Integer> tree = row(50);
		List<Integer> found = new ArrayList<Integer>();
		// The query spans x 10.2 to 13.1: box 10 (10 to 10.5) overlaps its start, 11 and 12 lie
		// inside, and box 13 (13 to 13.5) overlaps its end.
		tree.find(new AABoxTest(new AABox(10.2, 0.2, 0.2, 13.1, 0.8, 0.8), 1e-6), new CollResult<Integer, Integer>(found));
		// Sorting makes the check independent of the order in which the tree is walked.
		Collections.sort(found);
		assertEquals(java.util.Arrays.asList(10, 11, 12, 13), found);
		// The bound runs from the first box's low corner to the last box's high one, x = 49 + 0.5.
		assertEquals(new AABox(0, 0, 0, 49.5, 1, 1), tree.getBoundingBox());
	}

	@Test
	public void searchWithASegmentTest() {
		RTree<Integer> tree = row(50);
		List<Integer> found = new ArrayList<Integer>();
		// A vertical segment at x = 20.2 passes through box 20 alone, which spans x 20 to 20.5.
		tree.find(new LineSegRTreeTest(new Point3d(20.2, -1, 0.5), new Point3d(20.2, 2, 0.5)),
				new CollResult<Integer, Integer>(found));
		assertEquals(java.util.Arrays.asList(20), found);
	}

	@Test
	public void aResultCanHaltTheSearch() {
		RTree<Integer> tree = row(50);
		final List<Integer> found = new ArrayList<Integer>();
		tree.getAll(new IResult<Integer>() {
			@Override
			public void mark(Integer obj, Containment ctmt) throws HaltException {
				found.add(obj);
				if (found.size() == 3) {
					// Throwing on the third mark must end getAll at once, so exactly 3 of the 50
					// entries are collected.
					throw HaltException.INSTANCE;
				}
			}
		});
		assertEquals(3, found.size());
	}
}
