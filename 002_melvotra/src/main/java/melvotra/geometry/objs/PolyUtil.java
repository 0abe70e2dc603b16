/*
 * Builds, compares and queries polygons given as one or more loops of points, and holds the
 * picking and point-classification logic that polygon types such as Quad delegate to. The newPoly
 * factories pick the narrowest type for the input: Triangle, Quad, NGon, or GeneralPoly for
 * several loops. The other helpers read any polygon through getNumLoops, getNumPoints and
 * getPoint. Picking first checks which geometry types the filter accepts. It then passes face
 * hits, vertices and edge proximity points to the collector, and face hits rely on getPlane and
 * classify.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

public class PolyUtil {
	
	public static IPolygon newPoly(Point3d[] points) {
		if (points.length==3) {
			return new Triangle(points[0], points[1], points[2]);
		} else if (points.length==4) {
			return new Quad(points[0], points[1], points[2], points[3]);
		} else {
			return new NGon(points);
		}
	}
	
	/**
	 * With zero or one loop offset there is only one loop, so the offsets are ignored and the
	 * point count alone chooses the type.
	 */
	public static IPolygon newPoly(Point3d[] points, int[] loopOffsets) {
		if (loopOffsets.length <= 1) {
			return newPoly(points);
		} else {
			return new GeneralPoly(points, loopOffsets);
		}
	}

	public static IPolygon newPoly(Point3d[][] points) {
		if (points.length == 0) {
			// An empty outer array yields an NGon built with no points, not null.
			return new NGon();
		} else if (points.length == 1) {
			return newPoly(points[0]);			
		} else {
			return new GeneralPoly(points);
		}
	}

	/**
	 * Loops are compared by index, and the points within each loop as a cycle in the same winding
	 * direction. For example, A,B,C matches B,C,A: A is found at index 2 and the walk wraps to
	 * indices 0 and 1. C,B,A does not match. Only the first occurrence of poly1's first point is
	 * tried as a starting point.
	 */
	public static boolean polysEqual(IPolygon poly1, IPolygon poly2) {
		int loopCount = poly1.getNumLoops();
		if (loopCount != poly2.getNumLoops()) {
			return false;
		}
		for (int loopix=0; loopix<loopCount; ++loopix) {
			int count = poly1.getNumPoints(loopix);
			if (count != poly2.getNumPoints(loopix)) {
				return false;
			}
			if (count==0) {
				continue;
			}
			int startIx2 = -1;
			Point3d p1 = poly1.getPoint(loopix, 0);
			for (int m=0; m<count; ++m) {
				if (p1.equals(poly2.getPoint(loopix,m))) {
					startIx2 = m;
					break;
				}
			}
			if (startIx2 == -1) {
				return false;
			}
			// same start point found in poly2, now try to match all around
			// poly1 is just a linear loop; poly2 is circular and may start in the middle
			// of this list of points or need to wrap around
			for (int m=1, n=(startIx2+1)%count; m<count; ++m, n = (n+1)%count) {
				Point3d ppoly1 = poly1.getPoint(loopix, m);
				Point3d ppoly2 = poly2.getPoint(loopix, n);
				if (!ppoly1.equals(ppoly2)) {
					return false;
				}
			}
		}
		return true;
	}

	public static void getBoundary(
			List<ICurve> boundary,
			IPolygon poly) {
		for (int n=0; n<poly.getNumLoops(); ++n) {
			// One extra slot repeats the first vertex, so each PolyLine closes its loop. A
			// triangle loop becomes four points.
			Point3d verts[] = new Point3d[poly.getNumPoints(n)+1];
			for (int o=0; o<verts.length-1; ++o) {
				verts[o] = poly.getPoint(n, o);
			}
			verts[verts.length-1] = verts[0];
			boundary.add(new PolyLine(verts));
		}
	}
	
	// NGon and GeneralPoly keep their loop data in arrays; other types are gathered point by point
	public static Point3d[] getAllVerts(IPolygon poly) {
		if (poly instanceof NGon) {
			// The polygon's own array is returned rather than a new one, so writing to it changes
			// the polygon.
			return ((NGon)poly).points;
		} else if (poly instanceof GeneralPoly) {
			return ((GeneralPoly)poly).points;
		} else {
			int numPoints = 0;
			for (int m=0; m<poly.getNumLoops(); ++m) {
				numPoints += poly.getNumPoints(m);
			}
			int ix = 0;
			Point3d[] points = new Point3d[numPoints];
			for (int m=0; m<poly.getNumLoops(); ++m) {
				int numVerts = poly.getNumPoints(m);
				for (int n=0; n<numVerts; ++n) {
					points[ix++] = poly.getPoint(m,n);
				}
			}
			return points;
		}
	}
	
	// see getAllVerts
	public static Point3d[][] getLoops(IPolygon poly) {
		if (poly instanceof NGon) {
			return new Point3d[][]{((NGon)poly).points};
		} else {
			Point3d[][] loops = new Point3d[poly.getNumLoops()][];
			for (int m=0; m<loops.length; ++m) {
				Point3d[] loop = new Point3d[poly.getNumPoints(m)];
				for (int n=0; n<loop.length; ++n) {
					loop[n] = poly.getPoint(m, n);
				}
				loops[m] = loop;
			}
			return loops;
		}
	}
	
	/** integer offsets where each loop begins in the list of all vertices;
	 * loop m covers positions [offsets[m], offsets[m]+pointCount(m)-1]
	 */
	public static int[] getLoopOffsets(IPolygon poly) {
		int []offsets = new int[poly.getNumLoops()];
		int offset = 0;
		for (int m=0; m<offsets.length; ++m) {
			offsets[m] = offset;
			offset += poly.getNumPoints(m);
		}
		return offsets;
	}

	public static boolean intersectsBox(IPolygon poly, IIsectFilter filter, Box3d box) {
		return true;
	}
	
	/**
	 * Face hits, vertices and edge points are each added only if the filter accepts that geometry
	 * type, in that order.
	 */
	public static void pickPoints(IPolygon poly, IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) throws HaltException {
		if (filter.acceptGeomType(GeomType.FACE)) {
			Point3d isect = getFaceIsect(poly, source, rayBegin, rayEnd, rayDirN);
			if (isect != null) {
				isects.add(source, isect, GeomType.FACE);
			}
		}
		if (filter.acceptGeomType(GeomType.FACE_VERTEX)) {
			getFaceVertices(poly, source, isects);
		}
		if (filter.acceptGeomType(GeomType.FACE_EDGE)) {
			getClosestToEdges(poly, source, isects, rayBegin, rayEnd, rayDirN);
		}
	}
	
	private static void getFaceVertices(IPolygon poly, Object source, IIsectCollector isects) throws HaltException {
		int numLoops = poly.getNumLoops();
		for (int m=0; m<numLoops; ++m) {
			int numVerts = poly.getNumPoints(m);
			for (int n=0; n<numVerts; ++n) {
				Point3d p = poly.getPoint(m, n);
				isects.add(source, p, GeomType.FACE_VERTEX);
			}
		}
	}

	private static void getClosestToEdges(IPolygon poly, Object source, IIsectCollector isects, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) throws HaltException {
		Point3d isect = new Point3d();
		int numLoops = poly.getNumLoops();
		for (int m=0; m<numLoops; ++m) {
			int numVerts = poly.getNumPoints(m);
			if (numVerts != 0) {
				Point3d p1 = poly.getPoint(m, 0);
				// Running n up to numVerts, with n%numVerts, adds the closing edge from the last
				// vertex back to vertex 0.
				for (int n=1; n<=numVerts; ++n) {
					Point3d p2 = poly.getPoint(m, n%numVerts);
					boolean nonParallel = Inter3D.lineLineSegProximity(null, isect, rayBegin, rayDirN, p1, p2);
					if (nonParallel) {
						// isect is a scratch point that is overwritten on every edge, so the
						// collector gets a fresh copy.
						isects.add(source, new Point3d(isect), GeomType.FACE_EDGE);
					}
					p1 = p2;
				}
			}
		}
	}

	private static Point3d getFaceIsect(IPolygon poly, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN) {
		Plane3d plane = getPlane(poly);
		// A polygon whose plane is not valid cannot be hit as a face.
		if (!plane.isValid()) {
			return null;
		}
		Point3d isect = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, plane, 1e-6);
		if (isect==null) {
			return null;
		}
		// The ray-plane hit counts only if classify reports it as positive for this polygon.
		return poly.classify(isect, 1e-6).positive ? isect : null;
	}
	
	public static Plane3d getPlane(IPolygon poly) {
		// An empty polygon gets a fixed plane through the origin with normal +Z.
		if (poly.getNumLoops() == 0 || poly.getNumPoints(0)==0) {
			// plane with no, uh, area, dummy plane
			return new Plane3d(0.0,0.0,1.0,0.0);
		}
		Vector3d normal = poly.getNormal();
		Point3d p = poly.getPoint(0,0);
		return new Plane3d(normal, p);
	}
	
	
	protected static IFace.PointClassify classify(IPolygon poly, Point3d p, double tol) {
		if (poly.getNumLoops() == 0 || poly.getNumPoints(0)==0) {
			return IFace.PointClassify.OUTSIDE;
		}
		// A single triangle loop takes the convex-polygon test with the caller's tol. All other
		// shapes use the general multi-loop test.
		if (poly.getNumLoops() == 1) {
			int numVerts = poly.getNumPoints(0);
			if (numVerts==3) {
				return convert(Inter3D.classifyConvexPolyPoint(tol, p,
						poly.getPoint(0,0),
						poly.getPoint(0,1),
						poly.getPoint(0,2)					
						));
			}
		}
		// classify polygon for generic shape and arbitrary number of loops
		Plane3d plane = new Plane3d(poly.getNormal(), poly.getPoint(0, 0));
		Point3d loops[][] = getLoops(poly);
		return convert(Inter3D.classifySimplePolyPoint(1e-6, p, plane, loops));
	}

	private static IFace.PointClassify convert(Inter3D.PointClassify pc) {
		switch (pc) {
		case INSIDE:
			return IFace.PointClassify.INSIDE;
		case ON_BOUNDARY:
			return IFace.PointClassify.ON_BOUNDARY;
		// Any result other than INSIDE or ON_BOUNDARY is mapped to OUTSIDE.
		default:
			return IFace.PointClassify.OUTSIDE;
		}
	}
}
