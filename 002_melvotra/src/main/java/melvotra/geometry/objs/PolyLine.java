/*
 * An open chain of straight segments, each joining one vertex to the next, with no closing
 * segment. The vertex array is used for the bounding box, for a line mesh of index pairs, and for
 * projection onto the nearest segment. Picking reports every vertex and the ray's near points on
 * each segment, reporting a shared segment end only once.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.HaltException;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.HashPool;

public class PolyLine extends ACurve implements ICurve {
	private static final long serialVersionUID = 1L;
	/**
	 * At least two vertices, checked only by an assertion; the array is kept by reference.
	 */
	public final Point3d[] verts;
	
	public PolyLine(Point3d... verts) {
		this.verts = verts;
		assert verts.length > 1;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		aabb.add(verts);
		return aabb;
	}

	public IDOG getDOG() {
		return IDOG.FREE;
	}

	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	public boolean isShell() {
		return true;
	}

	public ICurve optimize(HashPool<Point3d> pool) {
		boolean modified = false;
		Point3d[] newVerts = new Point3d[verts.length];
		for (int m = 0; m < verts.length; ++m) {
			Point3d ov = verts[m];
			
			Point3d nv = pool.getExisting(ov);
			modified |= nv != ov;
			newVerts[m] = nv;
		}
		
		// Returns this when every pool lookup gives back the same instance.
		return modified ? new PolyLine(newVerts) : this;
	}

	public PolyLine transform(Matrix4d xform, boolean quick) {
		return new PolyLine(GeomUtil.xformVerts(verts, xform));
	}

	public Mesh getSegments(double errorTol) {
		// Two indices per segment; 4 vertices give 3 segments and the indices 0,1,1,2,2,3.
		int[] indices = new int[(verts.length -1) * 2];
		int indexix = 0;
		for (int m = 0; m < verts.length -1;) {
			// m advances here and not in the loop header, so each pass writes m and m + 1.
			indices[indexix++] = m++;
			indices[indexix++] = m;
		}
		
		// The mesh receives this polyline's own vertex array.
		return new Mesh(verts, indices, (byte) 1);
	}
	
	@Override
	public boolean intersectsBox(IIsectFilter filter, Box3d box) {
		return true;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, 
			Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
			ITest<AABox> tester) throws HaltException {
		if (filter.acceptGeomType(GeomType.VERTEX)) {
			// Every vertex is added with no test against the ray.
			for (Point3d p : verts) {
				isects.add(source, p, GeomType.VERTEX);
			}
		}
		
		if (filter.acceptGeomType(GeomType.EDGE)) {
			for (int m = 0; m < verts.length-1; ++m) {
				Point3d p1 = verts[m];
				Point3d p2 = verts[m+1];
				
				// Index 1 of the result is used as the parameter along p1 to p2, where 1 is p2.
				double isect[] = 
						Inter3D.lineSegLineSegProximityT(rayBegin, rayEnd, p1, p2, 1e-6);
			
				if (isect != null) {
					// An exact hit on p2 is reported only for the last segment, because no segment
					// follows it.
					if (isect[1] != 1) {
						isects.add(source, Util3D.linesegPoint(p1, p2, isect[1]), GeomType.EDGE);
					} else if (m < verts.length - 2) {
						//a hit at a segment's end is left to the following segment
						continue;
					} else {
						isects.add(source, Util3D.linesegPoint(p1, p2, isect[1]), GeomType.EDGE);
					}
				}
					
			}
		}
	}

	@Override
	public Point3d project(Point3d p, double tol) {
		Point3d nearestp = null;
		double nearestDistSq = Double.MAX_VALUE;
		
		// Checks each segment in turn; the strict comparison keeps the earliest segment among
		// equally near ones.
		for (int m = 0; m < verts.length-1; ++m) {
			Point3d p1 = verts[m];
			Point3d p2 = verts[m+1];
			Point3d nearp = Inter3D.nearestPointOnLineSeg(p1, p2, p);
			
			double distsq = p.distanceSquared(nearp);
			if (distsq < nearestDistSq) {
				nearestDistSq = distsq;
				nearestp = nearp;
			}
		}
		
		return nearestp;
	}
}
