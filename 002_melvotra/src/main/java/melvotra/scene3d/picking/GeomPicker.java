/*
 * Finds scene objects and intersection points under a screen position, or objects inside a screen
 * rectangle, of a View. pick builds a world-space ray through the screen point and searches the
 * IPickRoot with either a segment test or, when a screen tolerance is given, a frustum test. The
 * root calls mark on each candidate pickable, which reports points to an IsectCollector that keeps
 * those near the ray. The kept intersections are sorted by geometry-type priority for the mode,
 * then proximity, then the root's object order. Occluded points can then be dropped, each found by
 * a second ray search from the near plane toward the point. pickBox gathers whole objects instead,
 * and every search wraps the caller's filter in a VisibilityFilter.
 */
package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;

public class GeomPicker {

	public enum Mode {
		SNAP, PICK
	}

	public GeomPicker(final IPickRoot geometry, final View view) {
		d_geometry = geometry;
		d_view = view;
		// Occlusion filtering is on by default.
		d_occlusionFilterEnabled = true;
	}

	public void setOcclusionFilteringEnabled(final boolean enabled) {
		d_occlusionFilterEnabled = enabled;
	}

	public boolean isOcclusionFilteringEnabled() {
		return d_occlusionFilterEnabled;
	}

	public IPickRoot getGeomSource() {
		return d_geometry;
	}

	/** 
	 * @return The first intersection after sorting, or null if no points
	 * found 
	 */
	public IsectInfo pickClosest(final Mode searchMode, final Point2d viewScr,
			final double screenTol) {
		// s_filterNone accepts everything except VOLUME geometry.
		return pickClosest(searchMode, viewScr, screenTol, s_filterNone);
	}

	public IsectInfo pickClosest(final Mode searchMode, final Point2d viewScr,
			final double screenTol, final IIsectFilter filter) {
		final Iterable<IsectInfo> isects = pick(searchMode, viewScr,
				screenTol, filter);

		final Iterator<IsectInfo> it = isects.iterator();
		// An empty result gives null; otherwise the first element is the highest-ranked
		// intersection after sorting and occlusion filtering.
		if (!it.hasNext()) return null;

		return it.next();
	}

	public Collection<IsectInfo> pick(final Mode searchMode,
			final Point2d viewScr, final double screenTol) {
		return pick(searchMode, viewScr, screenTol, s_filterNone);
	}

	public Collection<IsectInfo> pick(final Mode searchMode, Point2d viewScr,
			final double screenTol, final IIsectFilter _filter) {
		// Wrapping drops wireframe faces and invisible objects before the caller's filter is
		// asked.
		final IIsectFilter filter = new VisibilityFilter(_filter, d_geometry);

		final LineSeg3D ray = getPickRay(viewScr);
		final ITest<AABox> test;
		final RaySearchResult result;
		// A positive tolerance searches a frustum around the screen point and accepts points
		// within that many screen units of it. Zero or a negative value uses an exact segment
		// test, where points must lie within 1e-10 of the ray line.
		if (screenTol > 0.0) {
			// The cast below relies on toFrustum returning a Box3d.
			test = d_view.toFrustum(viewScr, screenTol);
			result = new RayTolSearchResult<AABox>(searchMode, filter, d_view,
					viewScr, screenTol, ray, (Box3d)test, d_geometry);
		} else {
			test = new LineSegRTreeTest(ray.p1, ray.p2);
			result = new RaySearchResult(searchMode, filter, ray, (ITest<AABox>)test, d_geometry);
		}
		// Determine whether there is anything in the test area.
		d_geometry.find(test, result);

		// Sort everything by point type, and then distance along ray.
		final Collection<IsectInfo> allIsects = result.sortIsects();

		final Collection<IsectInfo> isects;
		// With filtering off, the sorted list from the search result is returned as is.
		if (!d_occlusionFilterEnabled) {
			isects = allIsects;
		} else {
			// remove anything occluded by previously accepted isects.  Also
			// remove any faces beyond the first one -- these will be occluded.
			final OcclusionFilter occFilter = new OcclusionFilter();
			// A new OcclusionFilter is made per call because it remembers the first face seen and
			// caches occlusion answers.
			isects = new FilteredCollection<IsectInfo>(allIsects, 
				IsectInfo.class, occFilter, true);
		}

		// return result
		if (isects.isEmpty()) {
			// An empty result is the shared immutable empty list, so callers must not add to what
			// is returned.
			return Collections.EMPTY_LIST;
		} else {
			return isects;
		}
	}

	/**
	 * Receives candidate points from pickables during mark. It drops points the root reports
	 * invisible and points getPointProx rejects. It renames face edges and vertices for wireframe
	 * objects, then appends the point only if the search filter accepts it.
	 */
	public static class IsectCollector implements IIsectCollector {

		public IsectCollector(final RaySearchResult result) {
			d_result = result;
		}

		@Override
		public void add(final Object obj, final Point3d p, GeomType type)
				throws HaltException {
			if (!d_result.d_display.isVisible(obj, p)) {
				// the intersections collector shouldn't even see invisible points
				// since the display isn't filtered down
				return;
			}
			final RayPointProx prox = d_result.getPointProx(p);
			if (prox != null) {
				// replace faces struct with it's faceless alternates based on 
				// display mode.
				if (type == GeomType.FACE_EDGE || type == GeomType.FACE_VERTEX) {
					if (d_result.d_display.isWireframe(obj)) {
						if (type == GeomType.FACE_EDGE) {
							type = GeomType.EDGE;
						} else {
							type = GeomType.VERTEX;
						}
					}
				}

				final IsectInfo si = new IsectInfo(type, obj, p, prox);
				if (d_result.d_searchFilter.acceptIntersection(si)) {
					d_result.d_points.add(si);
				}
			}
		}

		private final RaySearchResult d_result;
	}

	/**
	 * Appends every reported object to the result list; the geometry type is ignored and
	 * duplicates are kept.
	 */
	public static class BoxCollector implements IBoxCollector {

		public BoxCollector(final BoxSearchResult result) {
			d_result = result;
		}

		@Override
		public void add(final Object obj) {
			add(obj, null);
		}

		public void add(final Object obj, final GeomType type) {
			d_result.d_objs.add(obj);
		}

		private final BoxSearchResult d_result;
	}

	public Collection<Object> pickBox(final Point2d viewScr1, 
			final Point2d viewScr2) {
		return pickBox(viewScr1, viewScr2, s_filterNone);
	}

	public Collection<Object> pickBox(final Point2d viewScr1, 
			final Point2d viewScr2, final IIsectFilter _filter) {
		final IIsectFilter filter = new VisibilityFilter(_filter, d_geometry);

		// The screen rectangle becomes a world-space box, and find then marks each candidate
		// pickable against it.
		final Box3d box = d_view.toFrustum(viewScr1, viewScr2);
		final BoxSearchResult result = 
			new BoxSearchResult(filter, box, d_geometry);

		d_geometry.find(box, result);

		// Returns the result's own list.
		return result.d_objs;
	}

	/**
	 * Screen depths 0 and 1 give the near and far ends, so p1 is the end nearest the viewer and
	 * distances along the ray are measured from it.
	 */
	private LineSeg3D getPickRay(final Point2d viewScr) {
		final Point3d rayBegin = d_view.screenToWorld(new Point3d(viewScr.x,
				viewScr.y, 0));
		final Point3d rayEnd = d_view.screenToWorld(new Point3d(viewScr.x,
				viewScr.y, 1));
		return new LineSeg3D(rayBegin, rayEnd);
	}

	/**
	 * Replaces exact on-ray acceptance with a screen-distance tolerance plus a frustum containment
	 * check.
	 */
	private static class RayTolSearchResult<T> extends RaySearchResult {
		public RayTolSearchResult(final Mode searchMode, 
				final IIsectFilter searchFilter, final View view, 
				final Point2d viewScrPos, final double tolScreen, 
				final LineSeg3D ray, final Box3d test, final IPickRoot display) {
			super(searchMode, searchFilter, ray, test, display);
			d_tolFrustum = test;
			d_view = view;
			d_rayOriginSc = viewScrPos;
			// Squared once so that comparisons need no square root; a tolerance of 3 gives 9.
			d_tolScrSq = tolScreen*tolScreen;
		}

		@Override
		protected RayPointProx getPointProx(final Point3d p) {
			final RayPointProx prox = testTolerance(p);
			// A point must be within the screen tolerance and also inside the frustum, with 1e-6
			// slack.
			if (prox != null && d_tolFrustum.contains(p, 1e-6)) {
				return prox;                
			}
			return null;
		}

		private RayPointProx testTolerance(final Point3d p) {
			final Point3d isectScreen = d_view.worldToScreen(p);

			final double dx = isectScreen.x - d_rayOriginSc.x;
			final double dy = isectScreen.y - d_rayOriginSc.y;

			// With tolerance 3, a point projecting 2 right and 2 down gives 8, which is accepted,
			// while 3 and 1 gives 10, which is rejected.
			final double proximity = dx*dx + dy*dy;
			if (proximity > d_tolScrSq) return null;

			// zDist is the world distance from the near end; rDist is the squared screen offset,
			// which RayPointProx compares first.
			return new RayPointProx(getRay().p1.distance(p), proximity);
		}

		private final Point2d d_rayOriginSc;
		private final double d_tolScrSq;
		private final View d_view;
		private final Box3d d_tolFrustum;
	}

	/**
	 * Search callback for ray picks: each pickable the root visits is asked to report points
	 * against the ray and tester, and accepted intersections collect in d_points.
	 */
	private static class RaySearchResult implements IResult<IPickable> {

		public RaySearchResult(final Mode searchMode, 
				final IIsectFilter searchFilter, final LineSeg3D ray, 
				final IPickRoot display) {
			this(searchMode, searchFilter, ray, 
					new LineSegRTreeTest(ray.p1, ray.p2), display);
		}

		public RaySearchResult(final Mode searchMode, 
				final IIsectFilter searchFilter, final LineSeg3D ray, 
				final ITest<AABox> tester, 
				final IPickRoot display) {
			d_tester = tester;
			d_ray = ray;
			d_rayDirN = d_ray.getDirN();
			d_points = new ArrayList<IsectInfo>();
			d_sorter = new IsectSorter<IsectInfo>(searchMode, display);
			d_searchFilter = searchFilter;
			d_display = display;
			// The collector is made last because it reads d_display, d_searchFilter and d_points
			// through this result.
			d_isectCollector = new IsectCollector(this);
		}

		public List<IsectInfo> sortIsects() {
			// Sorts in place and returns the same list.
			Collections.sort(d_points, d_sorter);
			return d_points;
		}

		protected LineSeg3D getRay() {
			return d_ray;
		}

		@Override
		public void mark(final IPickable pickObj, final Containment ctmt) 
		throws HaltException {
			// Containment is ignored; every visited pickable is tested against the whole ray.
			pickObj.pickPoints(d_isectCollector, d_searchFilter, d_ray.p1, 
				d_ray.p2, d_rayDirN, d_tester);
		}

		/**
		 * Determines if the given point is within the test object and calculates
		 * parameters which describe the locations of the point for purposes of
		 * sorting.
		 * @param p the point to test
		 * @return A new RayPointProx object if the point is acceptable or null
		 * otherwise.
		 */
		protected RayPointProx getPointProx(final Point3d p) {
			// A point must lie between the segment ends and within 1e-10 of the line; rDist is 0,
			// so ordering falls to distance along the ray.
			if (Inter3D.pointWithinSeg(p, d_ray.getP1(), d_ray.getP2(), d_rayDirN) 
					&& Inter3D.linePointIntersect(d_ray.getP1(), 
						d_rayDirN, p, 1e-10)) {
				final double dist = d_ray.getP1().distance(p);
				return new RayPointProx(dist, 0);
			}
			return null;
		}

		public final List<IsectInfo> d_points;
		private final IsectSorter d_sorter;
		private final ITest<AABox> d_tester;
		private final IIsectFilter d_searchFilter;
		private final LineSeg3D d_ray;
		private final Vector3d d_rayDirN;
		private final IPickRoot d_display;
		private final IsectCollector d_isectCollector;

	}

	private static class BoxSearchResult implements IResult<IPickable> {
		public BoxSearchResult(final IIsectFilter searchFilter, 
				final Box3d tester, final IPickRoot display) {
			d_tester = tester;
			d_objs = new ArrayList<Object>();
			d_searchFilter = searchFilter;
			d_display = display;
			d_result = new BoxCollector(this);
		}

		@Override
		public void mark(final IPickable obj, final Containment ctmt) throws HaltException {
			// Objects wholly inside the box contribute everything through getAll, and any other
			// containment delegates to pickBox with the box test.
			switch (ctmt) {
			case INSIDE:
				obj.getAll(d_result, d_searchFilter);
				break;
			default:
				obj.pickBox(d_result, d_searchFilter, d_tester);
				break;
			}
		}

		private final Box3d d_tester;
		public final List<Object> d_objs;
		private final IIsectFilter d_searchFilter;
		private final IPickRoot d_display;
		private final BoxCollector d_result;
	}

	/**
	 * Orders by type priority, then RayPointProx, then the root's compare; two entries are equal
	 * only when the proximities tie and the object is the same.
	 */
	private static class IsectSorter<T> implements Comparator<IsectInfo> {

		public IsectSorter(final Mode searchMode, final IPickRoot geom) {
			d_searchPriorities = 
				searchMode == Mode.SNAP ? s_snapTypePriorities : s_selTypePriorities;
			d_geometry = geom;
		}

		@Override
		public int compare(final IsectInfo o1, final IsectInfo o2) {
			// Priority tables hold six slots indexed by GeomType ordinal.
			final int prior1 = d_searchPriorities[o1.searchType.ordinal()];
			final int prior2 = d_searchPriorities[o2.searchType.ordinal()];
			if (prior1 == prior2) {
				final int proxCompare = o1.prox.compareTo(o2.prox);
				if (proxCompare == 0) {
					return o1.obj == o2.obj ? 0 : d_geometry.compare(o1.obj, o2.obj);
				} else {
					return proxCompare;
				}
			} else {
				// Subtraction cannot overflow, since priorities are between 0 and 4.
				return prior1 - prior2;
			}
		}

		private final IPickRoot d_geometry;
		private final int[] d_searchPriorities;

		private static final int[] s_snapTypePriorities = new int[6];
		static {
			s_snapTypePriorities[GeomType.VERTEX.ordinal()] = 0;
			s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 0;
			s_snapTypePriorities[GeomType.EDGE.ordinal()] = 1;
			s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()] = 1;
			s_snapTypePriorities[GeomType.FACE.ordinal()] = 2;
			s_snapTypePriorities[GeomType.VOLUME.ordinal()] = 3;
		}

		private static final int[] s_selTypePriorities = new int[6];
		static {
			s_selTypePriorities[GeomType.VERTEX.ordinal()] = 0;
			s_selTypePriorities[GeomType.EDGE.ordinal()] = 1;
			s_selTypePriorities[GeomType.FACE.ordinal()] = 2;
			s_selTypePriorities[GeomType.FACE_EDGE.ordinal()] = 3;
			s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 3;
			s_selTypePriorities[GeomType.VOLUME.ordinal()] = 4;
		}
	}

	/**
	 * Adds visibility rules in front of a caller's filter and delegates everything else to it.
	 */
	private static class VisibilityFilter implements IIsectFilter {
		public VisibilityFilter(final IIsectFilter baseFilter, 
				final IPickRoot geom) {
			d_display = geom;
			d_baseFilter = baseFilter;
		}

		@Override
		public boolean acceptIntersection(final IsectInfo info) throws HaltException {
			// Faces of wireframe objects are rejected here; their edges and vertices were already
			// renamed by IsectCollector.
			if (info.searchType == GeomType.FACE 
					&& d_display.isWireframe(info.obj)) {
				// Faces in wireframe mode are not accepted as intersections
				return false;
			}

			return d_baseFilter.acceptIntersection(info);
		}

		@Override
		public boolean acceptGeomType(final GeomType type) {
			return d_baseFilter.acceptGeomType(type);
		}

		@Override
		public boolean acceptPickObjType(final Class type) {
			return d_baseFilter.acceptPickObjType(type);
		}

		@Override
		public boolean acceptPickObject(final Object obj) {
			if (!d_baseFilter.acceptPickObject(obj)) return false;
			// An object must pass the base filter and be visible according to the root.
			if (!d_display.isVisible(obj)) return false;
			return true;
		}

		private final IPickRoot d_display;
		private final IIsectFilter d_baseFilter;
	}

	/**
	 * Projects p to the screen and takes the depth-0 point there as the near end, then runs a SNAP
	 * ray search from the near end to p that accepts only faces. The first face hit farther than
	 * 1e-6 from p stops the search, and its squared distance to the near end is returned; NaN
	 * means no occluder.
	 */
	public double findOccluderDistSq(final Point3d p) {
		// create a ray terminating at the point 
		final Point3d screen = d_view.worldToScreen(p);

		// now isect it's ray with direction of viewer...
		screen.z = 0.0;
		final Point3d nearP = d_view.screenToWorld(screen);

		final LineSeg3D ray = new LineSeg3D(nearP, p);

		// Now do normal collision logic:
		// treat as filtered snap against model...
		final OccludedPointIsectFilter occlfilter = 
			new OccludedPointIsectFilter(p);
		// The visibility wrap means wireframe faces and invisible objects cannot occlude.
		final IIsectFilter filter = new VisibilityFilter(occlfilter, d_geometry);

		final LineSegRTreeTest test = new LineSegRTreeTest(ray.getP1(), ray.getP2());
		final RaySearchResult result = 
			new RaySearchResult(Mode.SNAP, filter, ray, d_geometry);

		// Determine whether there is anything in the test area.
		d_geometry.find(test, result);

		// see if collision was found..
		if (occlfilter.occluderLoc == null) {
			// NaN signals that no occluder was found.
			return Double.NaN;
		} else {
			// otherwise return distance to nearP
			return occlfilter.occluderLoc.distanceSquared(nearP);
		}
	}

	/**
	 * Accepts only FACE geometry. Any hit more than 1e-6 from the search point is recorded and
	 * ends the search with HaltException, while hits at the point itself are rejected so a surface
	 * does not occlude itself.
	 */
	private static class OccludedPointIsectFilter extends DefaultFilter {
		public OccludedPointIsectFilter(final Point3d searchPoint) {
			super(GeomType.FACE);
			d_searchPoint = searchPoint;
		}

		@Override
		public boolean acceptIntersection(final IsectInfo info) throws HaltException {
			if (info.isectPoint.distance(d_searchPoint) > 1e-6) {
				occluderLoc = info.isectPoint;
				throw HaltException.INSTANCE;
			} else {
				return false;
			}
		}

		private final Point3d d_searchPoint;
		public Point3d occluderLoc = null;
	}

	/**
	 * Drops occluded intersections, relying on the sorted order so that the first face seen is the
	 * front one.
	 */
	private class OcclusionFilter implements IObjectFilter<IsectInfo> {
		public OcclusionFilter() {
			d_occludedCache = new HashMap<Point3d, Boolean>();
		}

		@Override
		public boolean shouldFilter(final IsectInfo o) {
			// filter by ignore parameter
			final IPickRoot geometry = d_geometry;
			// Objects the root excludes from occlusion testing are always kept.
			if (!geometry.testOcclusion(o.obj)) return false;
			if (o.searchType == GeomType.FACE) {
				// The identity check keeps the first face kept if it is asked about again.
				if (d_firstFaceIsect == null || o == d_firstFaceIsect) {
					d_firstFaceIsect = o;
					return false;
				} else {
					// remove all faces beyond the first on.  
					// This is necessary since geometry transparent; 
					// this assumes that we always see the first face
					return true;
				}
			}

			// The cache uses Point3d value equality, so coincident points from different objects
			// share one occlusion search.
			Boolean occluded = d_occludedCache.get(o.isectPoint);
			if (occluded == null) {
				// only the presence of an occluder matters, not its distance
				final double distSq = findOccluderDistSq(o.isectPoint);
				occluded = !Double.isNaN(distSq);
				d_occludedCache.put(o.isectPoint, occluded);
			}

			return occluded;
		}

		private final Map<Point3d, Boolean> d_occludedCache;
		private IsectInfo d_firstFaceIsect = null;
	}

	/**
	 * Accepts all objects and intersections, but not VOLUME geometry.
	 */
	private static final IIsectFilter s_filterNone = new DefaultFilter() {
		@Override
		public boolean acceptGeomType(final GeomType type) {
			return type != GeomType.VOLUME;
		}
	};

	private final IPickRoot d_geometry;
	private boolean d_occlusionFilterEnabled;
	private final View d_view;
}
